package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.LRUCachePool;
import com.sap.b1i.utilities.LRUCachePoolItem;

import java.util.logging.Level;
import java.util.logging.Logger;

/** 
 * MultiDocFactory can be used as base class for
 * "multi document" atoms
 * multi document atoms produce one (resulting) document
 * and are based on several input documents
 * <br><br>
 * MultiDocFactory will help multi document atom factory classes by 
 * loading input documents.
 * The factory also tracks all input documents for a result
 * document and registers the tracking info in the dependency tracker.
 */
abstract class MultiDocFactory extends BizAtFactory {
   /**
    * Written only while holding this factory's monitor, in switchOffDepRecording; volatile so
    * that mkAcceptableURI, which reads it without the monitor, sees the switch. Once it is false
    * it never becomes true again.
    */
   private volatile boolean recordDependencies = true; // may be switched off
   /**
    * Set in afterCreate. loadDocument (while recording) and mustDestroy dereference it, so both
    * must run after afterCreate.
    */
   private NotifiedURIPool pool = null;
   private BizFlowDocProvider provider; // can provide documents
   private String docURI; // uri of the result document
   private static Logger logger = BPLogger.logger;

   /** 
    * Default constructor
    * @param kind specialized factory type identifier
    * @param key as unique creator "selector"
    * @param docURI unique ID of the resulting document
    * @param provider to provide input documents
    */
   MultiDocFactory(String kind, String key, String docURI, BizFlowDocProvider provider) {
      super(kind, key);
      this.provider = provider;
      this.docURI = docURI;
      logger.log(Level.FINE, "125", this);
   }
   
   /**
    * generates a String representation of an instance
    * @return the internal content of an instance
    */
   public String toString() {
      StringBuffer ret = new StringBuffer("(MultiDocFactory\n");
      ret.append("docURI: "); ret.append(docURI); ret.append("\n");
      ret.append(super.toString());
      ret.append("\nMultiDocFactory");
      return ret.toString();
   }
   
   /**
    * switch off recording of dependencies
    */
   synchronized void switchOffDepRecording() {
      recordDependencies = false;
   }
   
   /**
    * convert the specified URI into a unified URI while dependencies are recorded,
    * into a canonical URI otherwise
    * @param uri input URI
    * @param crsURI base URI
    * @param nuri receives the resulting URI string
    * @return converted URI
    */  
   BizStoreURI mkAcceptableURI(String uri, String crsURI, StringBuffer nuri) throws BizProcException {
      // While dependencies are recorded, only unified URIs are accepted, because loadDocument
      // tracks inputs by their unified form. After recording is switched off, a canonical URI is
      // enough.
      return mkURI(uri, crsURI, nuri, recordDependencies);
   }         
   
   /**
    * convert the specified URI into a unified URI
    * @param uri input URI
    * @param crsURI base URI
    * @param nuri receives the resulting URI string
    * @return converted URI
    */  
   BizStoreURI mkUnifiedURI(String uri, String crsURI, StringBuffer nuri) throws BizProcException {
      return mkURI(uri, crsURI, nuri, true);
   }         
   
   
   /**
    * convert the specified URI into a unified or canonical URI
    * @param uri input URI
    * @param crsURI base URI
    * @param nuri receives the resulting URI string
    * @param unified whether unified behavior is wanted
    * @return converted URI
    */  
   private BizStoreURI mkURI(String uri, String crsURI, StringBuffer nuri, boolean unified) throws BizProcException {
      BizStoreURI uUri = new BizStoreURI(uri, crsURI);
      String sUri;
      // A non-unified URI fails with error 17, and the offending URI is attached to the exception.
      if (unified) {
         if (!uUri.isUnifiedURI()) {
            BizProcException ex = new BizProcException(17);
            ex.addInformation("uri", uUri.toString());
            throw ex;
         }
         sUri = uUri.getUnifiedURI(false); 
      }
      else {
         sUri = uUri.getCanonicalURI(false); 
      }
      // The result is appended, so the caller should pass an empty buffer to get the URI alone.
      nuri.append(sUri);
      return uUri;
   }
   
   /**
    * provide/retrieve a document for inclusion
    * @param uniqueUri unique URI of document to be provided
    * @param props document properties
    * @param acc current BizStore accessor
    * @param passArtificialOnDocMiss whether to return null 
    *        (false) or a artificial document (true) on doesn't exist
    * @return document payload
    */
   byte[] loadDocument( 
                       BizStoreURI uniqueUri, 
                       BFProperties props, 
                       BizStoreAccessor acc,
                       boolean passArtificialOnDocMiss) 
   throws BizProcException 
   {
      return loadDocument(uniqueUri, props, acc, passArtificialOnDocMiss, null);
   }
   
   /**
    * provide/retrieve a document for inclusion
    * @param uniqueUri unique URI of document to be provided
    * @param props document properties
    * @param acc current BizStore accessor
    * @param passArtificialOnDocMiss whether to return null 
    *        (false) or a artificial document (true) on doesn't exist
    * @param cnvProps property list for conversion/normalization
    * @return document payload
    */
   byte[] loadDocument(
                     BizStoreURI uniqueUri, 
                     BFProperties props, 
                     BizStoreAccessor acc,
                     boolean passArtificialOnDocMiss, 
                     String cnvProps) 
   throws BizProcException 
   {
      logger.log(Level.FINER, "037", uniqueUri);
      BizStoreDocument doc = provider.getDocument(uniqueUri, props, acc, passArtificialOnDocMiss);
      // A missing document is returned as null and no dependency is recorded for it. When
      // passArtificialOnDocMiss is true, the provider may return an artificial document instead.
      if (doc == null) return null; // document does not exist
      BizProcMessage pl;
      if (cnvProps != null) {
         pl =doc.getPayload(cnvProps, acc);
      }
      else {
         pl = doc.getPayload();
      }
      // The payload is loaded outside the lock. Only the dependency bookkeeping and the read of
      // recordDependencies are serialized with switchOffDepRecording.
      synchronized(this) {
         if (recordDependencies) {
            // store dependency info in internal dependency tracker
            if (!uniqueUri.isUnifiedURI()) {
               BizProcException ex = new BizProcException(17);
               ex.addInformation("uri", uniqueUri.toString());
               throw ex;
            }
            String sUri = uniqueUri.getUnifiedURI(true);
            // Registers the result document as depending on this input.
            // NotifiedURIPool.OnDocChange looks up these entries to invalidate the result when the
            // input changes.
            pool.getTracker().addDependencyFor(docURI, sUri);
         }
      }
      return pl.getMSGPayload();
   }
   
   /**
    * remembers the embedding pool
    */
   public void afterCreate(LRUCachePool embedder) {
      super.afterCreate(embedder);
      // The embedding pool must be a NotifiedURIPool; any other pool type throws
      // ClassCastException.
      pool = (NotifiedURIPool)embedder;
   }
   
   //----------------------
   // Implementation
   //----------------------

   public synchronized LRUCachePoolItem createItem(Object key) throws Exception {
      // Keys for this pool must be KeyWithBzStAccessor instances.
      KeyWithBzStAccessor keyInf = (KeyWithBzStAccessor)key;
      return createAtom(keyInf);
   }
   
   /**
    * creation zone for internal object instance
    * @param keyInf unique identifier
    */
   abstract LRUCachePoolItem createAtom(KeyWithBzStAccessor keyInf) throws BizProcException;

   /**
    * eliminate factory
    */ 
   public synchronized void mustDestroy() {
      // Drops every dependency of the result document before the base class tears the factory
      // down.
      pool.getTracker().deleteDependenciesFor(docURI);
      super.mustDestroy();
   }
}
