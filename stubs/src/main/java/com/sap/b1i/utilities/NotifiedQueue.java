/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * a blocking FIFO queue that can be cancelled.
 */
package com.sap.b1i.utilities;

import java.util.LinkedList;

/**
 * A thread-safe FIFO queue of objects. A waiting get returns when an element arrives or when
 * the queue is cancelled.
 **/
public class NotifiedQueue {

    private final LinkedList<Object> elements = new LinkedList<>();
    private boolean cancelled = false;

    /**
     * Appends the object and wakes a waiting getter.
     **/
    public synchronized void put(final Object obj) {
        elements.addLast(obj);
        notify();
    }

    /**
     * @param wait  whether to wait for an element
     * @return the head of the queue; null if it is empty and wait is false, and with wait
     *         true null as soon as the queue is cancelled
     **/
    public synchronized Object get(final boolean wait) {
        if (wait) {
            while (!cancelled && elements.isEmpty()) {
                try {
                    wait();
                }
                catch (InterruptedException ex) {
                    // Waits on.
                }
            }
            if (cancelled) {
                return null;
            }
        }
        return elements.pollFirst();
    }

    /**
     * Sets the cancel flag and wakes all waiting getters.
     **/
    public synchronized void setCancel(final boolean cancel) {
        cancelled = cancel;
        notifyAll();
    }

    /**
     * Empties the queue and clears the cancel flag.
     **/
    public synchronized void reset() {
        elements.clear();
        cancelled = false;
    }
}
