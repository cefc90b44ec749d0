/*
 * Replacement of the missing archive com.sap.b1i.coordservice, written from the project's calls:
 * the checked exception of the coordination service.
 */
package com.sap.b1i.coordservice;

/**
 * The checked exception thrown by the coordination service.
 **/
public class CoordServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public CoordServiceException(final String message) {
        super(message);
    }
}
