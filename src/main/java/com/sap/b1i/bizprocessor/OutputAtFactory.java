/*
 * Creates output atoms that share one set of property definitions and one namespace list.
 * afterCreate must run first to hand over the embedding pool. createItem records each atom's
 * document as depending on itself in that pool's tracker, and mustDestroy removes those
 * dependencies.
 */
package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.LRUCachePool;
import com.sap.b1i.utilities.LRUCachePoolItem;

class OutputAtFactory extends BizAtFactory {
      private BFPropDef[] outProps;
      private String nsList;
      private NotifiedURIPool pool = null;
      private String docURI;

	   OutputAtFactory(String key, BFPropDef[] outProps, String nsList) {
         super("output", key);
         this.outProps = outProps;
         this.nsList = nsList;
	   }
	   
   
   //----------------------
   // Implementation
   //----------------------

	public LRUCachePoolItem createItem(Object key) throws Exception {
      KeyWithBzStAccessor keyInf = (KeyWithBzStAccessor)key;
      try {
         String sKey = keyInf.getKey();
         // Each call overwrites docURI, so mustDestroy removes dependencies only for the most
         // recently created item's URI.
         docURI = keyInf.getString(0); // get part of the ID
         OutputAtom ret = new OutputAtom(sKey, this.outProps, this.nsList);
         pool.getTracker().addDependencyFor(docURI, docURI);
         return ret;
      }
      catch(BizProcException ex) {
         throw new Exception(ex);
      }
	}
   
   public void afterCreate(LRUCachePool embedder) {
      super.afterCreate(embedder);
      pool = (NotifiedURIPool)embedder;
   }
   
   /**
    * eliminate factory
    */ 
   public synchronized void mustDestroy() {
      pool.getTracker().deleteDependenciesFor(docURI);
   }
}
