package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.LRUCachePoolFactoryProvider;
import com.sap.b1i.utilities.LRUCachePoolItemFactory;

/**
 * Private class which handles access to cache underlying the fact
 * that such a cache exists.
 * This is an implementation of the LRUCachePoolFactoryProvider interface.
 *
 **/
class SplitAtFactProvider implements LRUCachePoolFactoryProvider {

    /**
     * Provides an PoolItemFactory to the underlying pool.
     * @param key instance of this class passed in 'getItem'.
     *
     * @return the factory instance.
     **/
    public LRUCachePoolItemFactory createFactory(final Object key) {

        // The key must be a MultiStringKey, or the cast throws ClassCastException. Each key string
        // gets its own factory.
        MultiStringKey keyInf = (MultiStringKey)key;
        String sKey = keyInf.getKey();
        return new SplitAtFactory(sKey);
        }
}
