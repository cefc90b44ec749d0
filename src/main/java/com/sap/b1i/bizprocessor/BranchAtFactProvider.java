package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.LRUCachePoolFactoryProvider;
import com.sap.b1i.utilities.LRUCachePoolItemFactory;

/**
*	Factory Provider for the BranchAtom. 
*/
class BranchAtFactProvider implements LRUCachePoolFactoryProvider {

	/**
	*	Method to create a factory (for cache items).
	*	@param key is expected to be a valid MultiStringKey
	*	@throws ClassCastException in case of faulty input key
	*/
	public LRUCachePoolItemFactory createFactory(Object key) {
		// Any non-MultiStringKey fails here with ClassCastException; the factory receives only the
		// joined key string.
		MultiStringKey keyInf = (MultiStringKey) key;
		String sKey = keyInf.getKey();
		
		return new BranchAtFactory(sKey);
	}

}
