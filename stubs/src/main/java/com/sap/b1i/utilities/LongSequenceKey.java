/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * a source of increasing numbers.
 */
package com.sap.b1i.utilities;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A thread-safe counter; each instance counts from 1.
 **/
public class LongSequenceKey {

    private final AtomicLong last = new AtomicLong();

    /**
     * @return the next number of this instance
     **/
    public long getLongSequenceKey() {
        return last.incrementAndGet();
    }
}
