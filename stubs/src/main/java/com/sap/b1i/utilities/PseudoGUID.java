/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * unique ids for database keys and job ids.
 */
package com.sap.b1i.utilities;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Unique ids. A pseudo GUID has 32 upper-case hexadecimal characters: 12 of the time in ms,
 * 8 of a counter of this process, and 12 of a random number drawn once per process. Its first
 * 28 characters alone are unique, and within a process the ids increase.
 **/
public class PseudoGUID {

    private static final String NODE =
        String.format("%012X", new SecureRandom().nextLong() & 0xFFFFFFFFFFFFL);

    private static long lastTime = 0;
    private static int counter = 0;

    private static final AtomicLong SEQUENCE = new AtomicLong();

    /**
     * @return a new id, unique across processes and time
     **/
    public static synchronized String getPseudoGUIDSequenceKey() {
        // The time never goes back, so the ids of this process increase.
        lastTime = Math.max(lastTime, System.currentTimeMillis());
        counter++;
        return String.format("%012X%08X", lastTime, counter) + NODE;
    }

    /**
     * @return a new id, unique within this process
     **/
    public static String getSequenceKey() {
        return String.valueOf(SEQUENCE.incrementAndGet());
    }
}
