/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * measures the memory that can still be allocated.
 */
package com.sap.b1i.utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds out how much memory the JVM can still hand out.
 **/
public class MemGrabber {

    /**
     * Allocates blocks of 1 MB until the memory is exhausted and then releases them.
     * @param gc  whether to run the garbage collector afterwards
     * @return the number of megabytes allocated
     **/
    public static int exhaust(final boolean gc) {
        List<byte[]> blocks = new ArrayList<>();
        int megs = 0;
        try {
            while (true) {
                blocks.add(new byte[1024 * 1024]);
                megs++;
            }
        }
        catch (OutOfMemoryError err) {
            blocks = null;
        }
        if (gc) {
            System.gc();
        }
        return megs;
    }
}
