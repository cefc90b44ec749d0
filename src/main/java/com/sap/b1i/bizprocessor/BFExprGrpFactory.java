package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.LRUCachePool;
import com.sap.b1i.utilities.LRUCachePoolFactoryProvider;
import com.sap.b1i.utilities.LRUCachePoolItem;
import com.sap.b1i.utilities.LRUCachePoolItemFactory;

import java.util.logging.Level;

/**
 * Factory for BF-expression groups
 *
 */
class BFExprGrpFactory implements LRUCachePoolItemFactory, LRUCachePoolFactoryProvider {

    /**
     * Null until the pool calls afterCreate().
     */
    private LRUCachePool embedder = null;
    private BPLogger logger;

    /**
     * Constructor with flag whether for protected use ...
     * 
     * @param isProtected <code>true</code> if for protected use
     */
    BFExprGrpFactory(boolean isProtected) {

        logger = new BPLogger(isProtected);
    }

    /**
     * Get pool from factory.
     * 
     * @return Linked pool (<code>null</code> if not yet linked)
     */
    LRUCachePool getPool() {

	return embedder;
    }

    /**
     * Notification after creation. Link factory and pool.
     * 
     * @param embedder Calling pool
     */
    public void afterCreate(LRUCachePool embedder) {

	this.embedder = embedder;

    }

    /**
     * Factory method for derived pool-items.
     * 
     * @param key Key of the pool item to be created
     */
    public LRUCachePoolItem createItem(Object key) throws Exception {

	// Only ValuedStringKey keys are supported. Any other key type fails with a ClassCastException.
	ValuedStringKey vsKey = (ValuedStringKey) key;
	// Create object
	return new BFExprGrpItem(vsKey, logger.isProtected());
    }

    /**
     * Factory method for derived pool-factories.
     * 
     * @param key Key to be handled by the factory
     */
    public LRUCachePoolItemFactory createFactory(Object key) {

	logger.log(Level.FINE, "086");
	// One factory instance serves every key, so it returns itself.
	return this;
    }
    
    /**
     * Notification that factory as well as corresponding pool will not be used anymore ...
     */
    public void mustDestroy() {
	
        logger.log(Level.FINE, "087");	
    }
    
    /**
     * Return diagnostic information
     *
     * @return string with diagnostic information
     */
    public String toString() {

        StringBuffer ret = new StringBuffer("(BFExprGrpFactory\n");
	ret.append("\nBFExprGrpFactory)");
        return ret.toString();
    }
}
