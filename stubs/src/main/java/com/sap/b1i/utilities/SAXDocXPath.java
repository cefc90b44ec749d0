/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * evaluation of XPath expressions over a document, giving markup or values.
 */
package com.sap.b1i.utilities;

/**
 * Like SAXDocSplitter with one kind of result for all expressions, chosen at construction.
 **/
public class SAXDocXPath extends SAXDocRetriever {

    private final boolean values;

    /**
     * @param handler the XML handler.
     * @param flag    no effect.
     * @param values  true: expressions give string values; false: markup.
     * @throws UtilException declared for the callers.
     **/
    public SAXDocXPath(final XMLHandler handler, final boolean flag, final boolean values) throws UtilException {
        super(handler);
        this.values = values;
    }

    public void addXPathExpression(final String xp) {
        add(xp, values);
    }
}
