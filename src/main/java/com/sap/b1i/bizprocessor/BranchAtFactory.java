package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.LRUCachePoolItem;

/**
*	Factory for BranchAtoms. 
*/
class BranchAtFactory extends BizAtFactory {

	/**
	* constructor
	*/
	BranchAtFactory(String key) {
		super("branch", key);
	}

	/**
	* Creates a new BranchAtom from the key. The key holds the XPath expressions,
	* followed by the namespace list and the triggerAlways flag ("true" or anything else).
	*/
	@Override
	public LRUCachePoolItem createItem(Object key) throws Exception {
		MultiStringKey keyInf = (MultiStringKey) key;
		int size = keyInf.getSize();
		// The last two strings are the namespace list and the flag; a key of 4 strings yields 2
		// expressions, and fewer than 2 strings fails.
		String[] XPExprList = new String[size-2];
		for(int i=0;i<size-2;i++)XPExprList[i] = keyInf.getString(i);
		String nsList = keyInf.getString(size-2);
		String tAlways = keyInf.getString(size-1);
		boolean triggerAlways = false;
		// Only the exact text "true" sets the flag.
		if(tAlways.equals("true"))triggerAlways = true;
		
		String sKey = keyInf.getKey();
		BranchAtom ret = new BranchAtom(sKey, XPExprList, nsList, triggerAlways);
		return ret;
	}

}
