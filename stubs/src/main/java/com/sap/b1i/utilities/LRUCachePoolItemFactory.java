/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * the factory an LRUCachePool entry creates its instances with.
 */
package com.sap.b1i.utilities;

/**
 * Creates the instances of one pool entry.
 **/
public interface LRUCachePoolItemFactory {

    /**
     * Creates a new instance.
     * @param key the key object of the caller of getItem.
     * @return the instance, or null if none can be created.
     * @throws Exception on any error.
     **/
    LRUCachePoolItem createItem(Object key) throws Exception;

    /**
     * Called once after the factory was created, before any other call.
     * @param embedder the pool holding the factory.
     **/
    void afterCreate(LRUCachePool embedder);

    /**
     * The entry of the factory is removed from the pool; the factory is not used anymore.
     **/
    void mustDestroy();
}
