/*
 * Pool factory that creates CallAtom instances from one atom definition and registers each created
 * atom's document URI with the embedding pool's dependency tracker, removing it again on destroy.
 * afterCreate must run before createItem, because createItem reads the pool that afterCreate
 * stores.
 */
package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.LRUCachePool;
import com.sap.b1i.utilities.LRUCachePoolItem;

class CallAtFactory extends BizAtFactory {
	private NotifiedURIPool pool = null;
	private String docURI;
	private AtomDefn defn; // intendedFallback[0] holds the class name,
							// intendedFallback[1] the payload
	private String bfxpDisable;
	private boolean passThrough;

	CallAtFactory(String key, AtomDefn defn, String bfxpDisable, boolean passThrough) throws BizProcException {
		super("call", key);
		this.defn = defn;
		this.bfxpDisable = bfxpDisable;
		this.passThrough = passThrough;
	}

	public LRUCachePoolItem createItem(Object key) throws Exception {
		KeyWithBzStAccessor keyInf = (KeyWithBzStAccessor) key;
		try {
			String sKey = keyInf.getKey();
			// Overwritten for every created item, so mustDestroy only clears the dependencies for
			// the URI of the most recently created atom.
			this.docURI = keyInf.getString(0);

			CallAtom ret = new CallAtom(sKey, defn.intendedFallback[0].bfxp_default, // class-name
					defn.intendedFallback[1].bfxp_default, // payload
					bfxpDisable, passThrough, defn.nsList);
			pool.getTracker().addDependencyFor(docURI, docURI);
			return ret;
		} catch (BizProcException ex) {
			throw new Exception(ex);
		}
	}

	public void afterCreate(LRUCachePool embedder) {
		super.afterCreate(embedder);
		pool = (NotifiedURIPool) embedder;
	}

	public synchronized void mustDestroy() {
		pool.getTracker().deleteDependenciesFor(this.docURI);
	}
}
