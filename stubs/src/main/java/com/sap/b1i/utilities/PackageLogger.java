/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * the loggers of a package with their message bundle.
 */
package com.sap.b1i.utilities;

import java.util.logging.Logger;

/**
 * Hands out java.util.logging loggers with a message bundle.
 **/
public class PackageLogger {

    /**
     * @param loggerName  name of the logger
     * @param bundleName  base name of its resource bundle; the keys logged are looked up there,
     *                    and a key without a text is printed as it is
     * @return the logger; without the bundle if that cannot be found
     **/
    public static Logger getLogger(final String loggerName, final String bundleName) {
        try {
            return Logger.getLogger(loggerName, bundleName);
        }
        catch (RuntimeException ex) {
            // A missing bundle (or another bundle set before) leaves the logger as it is.
            return Logger.getLogger(loggerName);
        }
    }

    /**
     * Attaches the current thread to the logging unit of a job. The records of
     * java.util.logging already carry the id of their thread, so nothing more is kept here.
     * @param unitKey  the job's key, may be null
     **/
    public static void addThreadToLoggingUnit(final String unitKey) {
    }
}
