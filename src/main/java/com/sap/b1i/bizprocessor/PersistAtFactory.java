package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.LRUCachePool;
import com.sap.b1i.utilities.LRUCachePoolItem;

import org.w3c.dom.Node;

/**
 * The Atom factory keeps the Atom configuration description and builds the 
 * concrete Atom instances.
 * 
 */
class PersistAtFactory extends BizAtFactory {
	private PersistAtFactProvider provider;
	private PersistAtomConfiguration psConfig;
	private NotifiedURIPool pool = null;
	private String docURI;
	private boolean passThrough;
	
	/**
	 * constructor
	 * 
	 * @param key a String key
	 * @param atNode a DOM node that holds the atom definition
	 * @throws BizProcException thrown in case of an error
	 */
	PersistAtFactory(String key, Node atNode, boolean passThrough, PersistAtFactProvider provider) throws BizProcException  {
		super("persist",key);
		this.provider = provider;
		this.passThrough = passThrough;
		// Parsed once per factory and shared by every atom it creates.
		this.psConfig = new PersistAtomConfiguration(atNode);
	}

	public LRUCachePoolItem createItem(Object key) throws Exception {
	 KeyWithBzStAccessor keyInf = (KeyWithBzStAccessor)key;
	 try
	 {
	  String sKey     = keyInf.getKey();
	  // docURI holds the URI of the most recently created item; mustDestroy uses it.
	  docURI = keyInf.getString(0);
	  BizStoreAccessor acc = keyInf.getAccessor();
	  PersistAtom  ret = new PersistAtom(sKey,psConfig,passThrough,acc);
	  // register the document dependency in the tracker of the NotifiedURIPool
	  pool.getTracker().addDependencyFor(docURI,docURI);
	  return ret;
	 }
	 catch (BizProcException ex) { throw new Exception(ex); }
	}

	// add the pool reference
	public void afterCreate(LRUCachePool embedder) {
	 super.afterCreate(embedder);
	 // The embedder must be a NotifiedURIPool, otherwise this cast throws ClassCastException.
	 pool = (NotifiedURIPool)embedder;
	}
	
	// remove the reference from the tracker
	public synchronized void mustDestroy() {
	 pool.getTracker().deleteDependenciesFor(docURI);
	}
}
