/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * a background task that can be stopped.
 */
package com.sap.b1i.utilities;

/**
 * A background task that stops when asked to, for a clean end of the process.
 **/
public interface Daemonize {

    /**
     * Stops the task.
     **/
    void daemonize();

    String getTaskName();
}
