/*
 * Builds a CallAtFactory from a key holding a flow name, an atom name, a disable expression and a
 * pass-through flag. It looks up the flow's configuration through the include-atom pool and takes
 * the named atom definition from it.
 */
package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.LRUCachePoolFactoryProvider;
import com.sap.b1i.utilities.LRUCachePoolItemFactory;

class CallAtFactProvider implements LRUCachePoolFactoryProvider {
	public LRUCachePoolItemFactory createFactory(Object key) throws Exception {
		KeyWithBzStAccessor keyInf = (KeyWithBzStAccessor)key;
		String sKey = keyInf.getKey();
		String bfName = keyInf.getString(0);
		String atName = keyInf.getString(1);
		String bfxpDisable = keyInf.getString(2);
		String passThrough = keyInf.getString(3);
		// Only a case-insensitive "true" gives true; null or any other text gives false.
		Boolean pt = new Boolean(passThrough);
		KeyWithBzStAccessor search = new KeyWithBzStAccessor(keyInf.getAccessor());
		search.addString(bfName);
		IncludeAtFactory bizFlow = (IncludeAtFactory)BizProcessor.includeAtPool.getFactory(search);
		search.invalidateAccessor();
		BizFlowConfiguration currConf = bizFlow.getConfiguration();
		// If the flow has no configuration, no factory is produced.
		if (currConf == null) return null;
		AtomDefn defn = currConf.getAtomDefn(atName);
		CallAtFactory fact = new CallAtFactory(sKey, defn, bfxpDisable, pt);
		return fact;
	}
}
