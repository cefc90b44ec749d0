/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * the callbacks an XMLHandler uses to load referenced documents and to hand on stylesheet commands.
 */
package com.sap.b1i.utilities;

import java.io.IOException;

/**
 * Implemented by the users of an XMLHandler (XformAtom, ValidateAtom).
 **/
public interface XMLHandlerSupplier {

    /**
     * Loads a document referenced by a stylesheet (xsl:include, xsl:import, document()) or by a
     * schema (schemaLocation).
     * @param uri  the reference as written; "" means the referring document itself.
     * @param base the base URI of the referring document.
     * @param nuri empty buffer the supplier appends the resolved URI to; it becomes the system id
     *             of the loaded document.
     * @return the document bytes, or null if not found.
     * @throws IOException if the document cannot be loaded.
     **/
    byte[] loadDocument(String uri, String base, StringBuffer nuri) throws IOException;

    /**
     * Handles a command sent by a stylesheet through XMLHandler.handleCmd.
     * @param command   the command name.
     * @param arguments its arguments.
     * @return whether the command was handled.
     * @throws Throwable aborts the transformation.
     **/
    boolean handleCmd(String command, String arguments) throws Throwable;
}
