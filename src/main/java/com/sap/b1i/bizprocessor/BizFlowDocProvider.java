/*
 * Supplies pool factories for document-based atoms and forwards document lookups to the
 * processor's shared document cache. createFactory expects a KeyWithBzStAccessor, reads the pool
 * key, its first string entry as the URI and the accessor from it, and picks the factory kind from
 * the mode fixed at construction.
 */
package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.LRUCachePoolFactoryProvider;
import com.sap.b1i.utilities.LRUCachePoolItemFactory;

import java.util.logging.Level;

class BizFlowDocProvider implements LRUCachePoolFactoryProvider{

	private int		mode = 0;
	private BPLogger	logger;

	BizFlowDocProvider(int mode){
		this.mode = mode;
		logger = new BPLogger();
	}

	BizStoreDocument getDocument(BizStoreURI uri,
						BFProperties props,
						BizStoreAccessor acc,
						boolean passArtificialOnDocMiss)
		throws BizProcException{
		logger.log(Level.FINER, "120", acc);

		return BizProcessor.docCache.getDocument(uri, props, acc, passArtificialOnDocMiss);
	}

	public LRUCachePoolItemFactory createFactory(Object key) throws BizProcException{

		KeyWithBzStAccessor keyInf = (KeyWithBzStAccessor)key;
		logger.log(Level.FINE, "124", key);

		String sKey = keyInf.getKey();
		String uri = keyInf.getString(0);
		BizStoreAccessor acc = keyInf.getAccessor();
		LRUCachePoolItemFactory fact = null;
		// mode selects the factory kind: 0 transform, 1 validate, 2 include
		if (mode == 0){
			fact = new XformAtFactory(sKey, uri, this);
		} else if (mode == 1){
			fact = new ValidateAtFactory(sKey, uri, this);
		} else if (mode == 2){
			fact = new IncludeAtFactory(sKey, uri, acc, this);
		}
		// For a mode other than 0, 1 or 2 no factory is built and null is returned.
		return fact;
	}

}
