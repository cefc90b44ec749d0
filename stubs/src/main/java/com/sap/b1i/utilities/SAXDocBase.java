/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * the base of the XPath retrievers, holding the result iterator.
 */
package com.sap.b1i.utilities;

import java.util.List;

/**
 * Base of SAXDocRetriever; see there.
 **/
public abstract class SAXDocBase {

    /**
     * Iterates over the results of one XPath expression for the last processed document.
     **/
    public static class ResultIterator {

        private final List<?> results;
        private int pos = 0;

        ResultIterator(final List<?> results) {
            this.results = results;
        }

        /**
         * @return the total number of results.
         **/
        public int getElemCount() {
            return results.size();
        }

        public boolean hasNext() {
            return pos < results.size();
        }

        /**
         * @return the next result (a SAXDocRetriever.ResultPlusNSList), or null when exhausted.
         **/
        public Object next() {
            return pos < results.size() ? results.get(pos++) : null;
        }
    }
}
