/*
 * Wraps the package logger with a per-instance protected mode. In protected mode, message-number
 * logging passes only WARNING, SEVERE and the numbers in allowProtected, and plain-text logging
 * passes only WARNING and SEVERE. The underlying Logger is static and shared by all instances.
 */
package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.PackageLogger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger wrapper; in protected mode only warnings, severe messages and the
 * message numbers listed in allowProtected are logged.
 */
public class BPLogger {

    /**
     * Checked with String.contains, a plain substring test against this space-separated list.
     */
    private final String allowProtected = "040 054 093 094"
            + " 133 142 143";
    /**
     * volatile so that a change made by setProtected on one thread is seen by logging calls on
     * others.
     */
    private volatile boolean isProtected = false;
    public final static Logger logger = PackageLogger.getLogger("com.sap.b1i.bizprocessor", "BPMessages");

    BPLogger() {
    }

    BPLogger(boolean isProtected) {
        this.isProtected = isProtected;
    }

    void setProtected(boolean isProtected) {
        this.isProtected = isProtected;
    }

    boolean isProtected() {
        return isProtected;
    }

    /**
     * Levels are compared by identity, so only the standard Level.WARNING and Level.SEVERE
     * constants count as always allowed.
     */
    void log(Level level, String msgNo, Object arg) {
        if (isProtected) {
            if (!((level == Level.WARNING)
                    || (level == Level.SEVERE)
                    || allowProtected.contains(msgNo))) {
                return;
            }
        }
        logger.log(level, msgNo, arg);
    }

    void log(Level level, String arg) {
        if (isProtected) {
            if ((level == Level.WARNING)
                    || (level == Level.SEVERE)) {
            } else {
                return;
            }
        }
        logger.log(level, arg);
    }

    /**
     * Not filtered by protected mode.
     */
    void warning(String arg0) {
        logger.warning(arg0);
    }

    boolean isLoggable(Level level) {
        if (isProtected) {
            // allowProtected is a non-empty constant, so in protected mode this returns the
            // underlying logger's answer and the level test below is not reached.
            if (allowProtected.length() != 0) {
                return logger.isLoggable(level);
            }
            if ((level == Level.WARNING) || (level == Level.SEVERE)) {
            } else {
                return false;
            }
        }
        return logger.isLoggable(level);
    }
}
