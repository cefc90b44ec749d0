/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * a timer whose thread carries a name.
 */
package com.sap.b1i.utilities;

import java.util.Timer;

/**
 * A java.util.Timer that remembers the name of its thread.
 **/
public class NamedTimer extends Timer {

    private final String name;

    /**
     * @param name      name of the timer thread
     * @param isDaemon  whether the timer thread is a daemon thread
     **/
    public NamedTimer(final String name, final boolean isDaemon) {
        super(name, isDaemon);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
