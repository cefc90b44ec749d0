/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * the checked exception of the utility classes.
 */
package com.sap.b1i.utilities;

/**
 * The checked exception thrown by the utility classes.
 **/
public class UtilException extends Exception {

    private static final long serialVersionUID = 1L;

    public UtilException(final String message) {
        super(message);
    }

    public UtilException(final Throwable cause) {
        super(cause);
    }

    public UtilException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
