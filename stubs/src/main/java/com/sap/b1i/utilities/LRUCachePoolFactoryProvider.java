/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * the provider an LRUCachePool gets the factory of a new entry from.
 */
package com.sap.b1i.utilities;

/**
 * Vends the factory of each new pool entry.
 **/
public interface LRUCachePoolFactoryProvider {

    /**
     * Creates the factory for a new entry.
     * @param key the key object of the caller.
     * @return the factory, or null if the key cannot be served.
     * @throws Exception on any error.
     **/
    LRUCachePoolItemFactory createFactory(Object key) throws Exception;
}
