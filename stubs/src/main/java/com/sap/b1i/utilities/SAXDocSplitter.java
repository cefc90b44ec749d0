/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * extraction of subtrees and values from a document by XPath.
 */
package com.sap.b1i.utilities;

/**
 * Register expressions (after setNSList), then per document: process(bytes) and
 * getXPathExpressionResult(expression). "Expression" and "tree expression" give markup, "value"
 * expressions give string values (see SAXDocRetriever). The boolean flags have no effect: results
 * always carry the namespaces in scope.
 **/
public class SAXDocSplitter extends SAXDocRetriever {

    /**
     * @param handler the XML handler.
     * @param flag    no effect.
     * @throws UtilException declared for the callers.
     **/
    public SAXDocSplitter(final XMLHandler handler, final boolean flag) throws UtilException {
        super(handler);
    }

    public void addXPathExpression(final String xp) {
        add(xp, false);
    }

    public void addXPathExpression(final String xp, final boolean flag) {
        add(xp, false);
    }

    public void addXPathTreeExpression(final String xp) {
        add(xp, false);
    }

    public void addXPathTreeExpression(final String xp, final boolean flag) {
        add(xp, false);
    }

    public void addXPathSValueExpression(final String xp) {
        add(xp, true);
    }

    public void addXPathMValuesExpression(final String xp) {
        add(xp, true);
    }

    public void addXPathMValuesExpression(final String xp, final boolean flag) {
        add(xp, true);
    }
}
