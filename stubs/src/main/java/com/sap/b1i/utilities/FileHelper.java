/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * whole-file reading and writing.
 */
package com.sap.b1i.utilities;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads and writes whole files without checked exceptions.
 **/
public class FileHelper {

    /**
     * @return the file's bytes, null if it does not exist or cannot be read
     **/
    public static byte[] readFile(final String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Creates or overwrites the file; a failure is reported on stdout.
     **/
    public static void writeFile(final String path, final byte[] data) {
        try {
            Files.write(Paths.get(path), data);
        }
        catch (Exception ex) {
            System.out.println("Cannot write file " + path + ": " + ex);
        }
    }
}
