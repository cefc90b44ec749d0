/*
 * Base for pool item factories identified by a kind and a key: subclasses build the pooled items
 * in createItem, the pool hands itself over through afterCreate so that getPool can return it
 * later, and both lifecycle callbacks log the kind and key at FINE level.
 */
package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.LRUCachePool;
import com.sap.b1i.utilities.LRUCachePoolItem;
import com.sap.b1i.utilities.LRUCachePoolItemFactory;

import java.util.logging.Level;

abstract class BizAtFactory implements LRUCachePoolItemFactory{

	private String          kind;
	private String          key;
    /**
     * Stays null until afterCreate runs, so getPool returns null before that call.
     */
    private LRUCachePool    embedder = null;
    private BPLogger		logger = new BPLogger();

    BizAtFactory(String kind, String key){
        this.kind = kind;
        this.key = key;
    }

    LRUCachePool getPool(){ return embedder; }

    public abstract LRUCachePoolItem createItem(Object key) throws Exception;

	public void afterCreate(LRUCachePool embedder){
		this.embedder = embedder;
		if (logger.isLoggable(Level.FINE)){
			logger.log(Level.FINE, "034", new Object[]{ kind, key });
		}
    }

    public void mustDestroy(){
        if (logger.isLoggable(Level.FINE)){
            logger.log(Level.FINE, "035", new Object[]{ kind, key });
		}
    }

    public String toString(){
        StringBuffer ret = new StringBuffer("(BizAtFactory\nkind: ");
        ret.append(kind);
        ret.append("\nkey: ");
        ret.append(key);
        ret.append("\nBizAtFactory)");
        return ret.toString();
    }

	String getKey(){ return key; }

}// end class
