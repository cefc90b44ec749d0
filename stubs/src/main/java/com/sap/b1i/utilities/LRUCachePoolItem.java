/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * an instance handed out by an LRUCachePool.
 */
package com.sap.b1i.utilities;

/**
 * An instance kept in an LRUCachePool.
 **/
public interface LRUCachePoolItem {

    /**
     * Asked before the instance is handed out again.
     * @return false if the pool has to destroy it instead.
     **/
    boolean checkUsability();

    /**
     * Called once after creation, before the instance is handed out.
     * @param embedder the pool holding the instance.
     **/
    void afterCreate(LRUCachePool embedder);

    /**
     * The instance leaves the pool for good and is not used anymore.
     **/
    void mustDestroy();
}
