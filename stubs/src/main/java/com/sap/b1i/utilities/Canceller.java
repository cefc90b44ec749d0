/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * cancellation of a running task after a grace period.
 */
package com.sap.b1i.utilities;

/**
 * Marks a task as busy or idle and lets another thread ask it to cancel. The task polls
 * {@link #shouldCancel()}, which becomes true once the grace period of a cancel request has
 * passed.
 **/
public class Canceller {

    private boolean busy = false;

    /**
     * Time in ms from which the task should cancel; 0 = no request.
     **/
    private long cancelAt = 0;
    private boolean activeCancellation = false;

    public Canceller() {
    }

    public synchronized boolean isBusy() {
        return busy;
    }

    /**
     * Starts a run; clears earlier cancel requests.
     **/
    public synchronized void setBusy() {
        busy = true;
        cancelAt = 0;
        activeCancellation = false;
    }

    /**
     * Ends the run and wakes synchronous cancellers.
     **/
    public synchronized void setIdle() {
        busy = false;
        cancelAt = 0;
        notifyAll();
    }

    /**
     * @return true once a cancel request's grace period has passed
     **/
    public synchronized boolean shouldCancel() {
        if (busy && cancelAt != 0 && System.currentTimeMillis() >= cancelAt) {
            activeCancellation = true;
        }
        return activeCancellation;
    }

    /**
     * Asks the running task to cancel.
     * @param synchronous         whether to wait until the task is idle
     * @param gracePeriodSeconds  time the task may still run
     * @return false if no task runs, true otherwise
     **/
    public synchronized boolean cancel(final boolean synchronous, final int gracePeriodSeconds) {
        if (!busy) {
            return false;
        }
        cancelAt = System.currentTimeMillis() + gracePeriodSeconds * 1000L;
        while (synchronous && busy) {
            try {
                wait();
            }
            catch (InterruptedException ex) {
                // Waits on.
            }
        }
        return true;
    }

    /**
     * @return whether the last run was told to cancel by shouldCancel
     **/
    public synchronized boolean wasActiveCancellation() {
        return activeCancellation;
    }
}
