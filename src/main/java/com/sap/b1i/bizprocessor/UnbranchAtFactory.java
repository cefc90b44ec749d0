package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.LRUCachePoolFactoryProvider;
import com.sap.b1i.utilities.LRUCachePoolItem;
import com.sap.b1i.utilities.LRUCachePoolItemFactory;

/**
 * A pool entry factory vending Unbranch atoms.
 **/
class UnbranchAtFactory extends BizAtFactory implements LRUCachePoolFactoryProvider {

    /**
     * Constructor.
     **/
    UnbranchAtFactory() {

        // All unbranch atoms share the single key "*", since they take no parameters.
        super("unbranch", "*");
        }

    /**
     * Called on getItem and cache miss.
     * Creates a new instance of atom.
     * @param key value of arg ignored
     * @exception Exception an instance.
     * @return a new Unbranch atom.
     **/
    @Override
    public LRUCachePoolItem createItem(final Object key)
        throws Exception {

        UnbranchAtom ret =
            new UnbranchAtom();

        return ret;
        }

    /**
     * Provides the factory for Unbranch atoms.
     * @param key value of arg ignored
     * @return this factory.
     **/
    public LRUCachePoolItemFactory createFactory(final Object key) {

        // The factory serves as its own provider; the key is ignored.
        return this;
        }

}
