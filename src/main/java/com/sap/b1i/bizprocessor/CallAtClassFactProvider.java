package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.LRUCachePoolFactoryProvider;
import com.sap.b1i.utilities.LRUCachePoolItemFactory;

/**
*	Factory Provider for the CallAtClass instances. The class name is taken from the
* first string of the key.
*/
class CallAtClassFactProvider implements LRUCachePoolFactoryProvider {

	/**
	*	Method to create a factory (for cache items).
	*	@param key is expected to be a valid MultiStringKey
	*	@throws ClassCastException in case of faulty input key
	*/
	public LRUCachePoolItemFactory createFactory(Object key) {
		// Only the first string selects the class; the other strings of the key are not used here.
		MultiStringKey keyInf = (MultiStringKey) key;
		String className = keyInf.getString(0);
		
		return new CallAtClassFactory(className);
	}

}
