package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.LRUCachePool;
import com.sap.b1i.utilities.LRUCachePoolFactoryProvider;
import com.sap.b1i.utilities.LRUCachePoolItem;

/**
 * A pool of items with string keys.
 **/
class StringKeyedPool extends LRUCachePool {

    /**
     * Constructor
     * @param name         name of pool used in logging
     * @param sureItems    number of items guaranteed to exist.
     * @param maxItems     max entries in the pool
     * @param sureInst     number of instance contents of an item gauranteed
     *                     to exist.
     * @param maxInst      max number of instance type contents of an item.
     * @param provider     the factory provider vending the items & bound instances.
     **/
    StringKeyedPool(
        final String name,
        final int sureItems,
        final int maxItems,
        final int sureInst,
        final int maxInst,
        final LRUCachePoolFactoryProvider provider) {

        // The item key is passed through to the base pool; all size limits come from the caller.
        super(name,
            false,
            0,
            sureItems,
            maxItems,
            sureInst,
            maxInst,
            provider);
    }

    /**
     * Access to the pool.
     * @param key  unique key identifying the object. Must not be 'null'.
     * @return the pool item for the key.
     * @throws BizProcException on any error occurred during access
     **/
    LRUCachePoolItem getItem(final String key)
        throws BizProcException {

        try {

            // Every Throwable, including Errors, is wrapped into a BizProcException.
            return this.getItem(key, false, false);
        }
        catch (Throwable ex) {

            throw new BizProcException(ex);
        }
    }
}
