package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.LRUCachePool;
import com.sap.b1i.utilities.LRUCachePoolItem;

import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Factory for IncludeAtoms.
 * 
 */
class IncludeAtFactory extends MultiDocFactory {
	
	private boolean isEmpty      =    false;
	/**
	 * Stays null for "(-)" and when the document could not be loaded; createAtom uses this to tell
	 * those cases apart.
	 */
	private BizFlowConfiguration bfConfig = null; // != null if no eclipsed
	private NotifiedURIPool nfuPool = null;
	private String uri = null;
	
	private CPHandler cph = new CPHandler();
	private boolean isProtected = false;
	private BPLogger logger = new BPLogger();
	
  /** Create new IncludeAtFactory with given URI and Accessor.
  @param key This string is used by BizAtomFactory to create the appropriate 
         MultiStringKey used to find factories.
  @param uri Identfies the document for which the BizFlowConfiguration has to be created.
         <BR>If uri denotes an <CODE>(-)</CODE>, only empty (pass through) atom created.
         <BR>In other case an atom is created with empty biz-configurration.
  @param acc The BizStoreAccessor to be used for loading the document.
  @throws BizProcException If something goes wrong.
  */
	IncludeAtFactory(String key, 
									 String uri,
	                 BizStoreAccessor acc,
	                 BizFlowDocProvider provider) throws BizProcException {
	  super("include", key, uri, provider);
	  this.uri = uri;
	  switchOffDepRecording();
    logger.log(Level.FINER,"120",acc);
	  // "(-)" builds a pass-through factory without loading any document.
	  if (uri.equals("(-)")) {
	    isEmpty = true;
      return;
	  }
    
	  ValidateAtom val = null;
    try {
			StringBuffer nuri = new StringBuffer("");
      BizStoreURI buri = mkUnifiedURI(uri, "", nuri);
		  byte[] bizflow = loadDocument(buri,null,acc,false);
		  // A missing document is not an error here; bfConfig stays null and createAtom later
		  // returns null.
		  if (bizflow == null) return;
			
			// ### Check here for encrypted BizFlow configuration file...
			bizflow = cph.handle(bizflow);
			isProtected = cph.lastWasProtected();
			logger.setProtected(isProtected);
			
		  BizProcMessage bfMsg = new BizProcMessage(bizflow);
		  bfMsg.setURI(nuri.toString());
  		// validate
			KeyWithBzStAccessor search = 
				new KeyWithBzStAccessor(acc);
			search.addString("/com.sap.b1i.system/xsd/bizflow.xsd");
		  val = (ValidateAtom) BizProcessor.
		                    validateAtPool.getItem(search,false,false);
		  // Detaches the accessor from the pool key once the lookup is done.
		  search.invalidateAccessor();
		  // No validator means the schema could not be obtained, reported as error 126.
		  if (val == null) {
        BizProcException ex =
          new BizProcException(126);
        ex.addInformation("BizFlow-schema",
                          "/com.sap.b1i.system/xsd/bizflow.xsd");
        throw ex;
      }
      val.addInput(bfMsg, "0", acc);
      val.process(acc,"not",isProtected);
      if (!val.wasValid()) {
        BizProcException ex =
          new BizProcException(107);
        ex.addInformation("BizFlow-URI",
                          uri);
        ex.addInformation("validation-error",
                          val.getValidateResult());
        throw ex;
    	}
    	// Check flow...
		  Document doc = bfMsg.getXMLDOMPayload(acc);
    	Element elem = doc.getDocumentElement();
    	bfConfig = new BizFlowConfiguration(uri,elem,isProtected);
      logger.log(Level.FINER,"046",bfConfig);
		} catch (BizProcException ex) {
		  throw ex;
		} catch (Throwable th) {
			throw new BizProcException(th);
		} finally {
		  // The validator goes back to the pool on every path, including failures.
		  if (val != null) val.releaseItem();
		}
	}
	
	public void afterCreate(LRUCachePool embedder) {
		super.afterCreate(embedder);
		nfuPool = (NotifiedURIPool) embedder;
		if (bfConfig != null) {
		  // The URI is recorded as depending on itself only when a configuration was loaded, so a
		  // change to that document concerns this entry.
		  nfuPool.getTracker().addDependencyFor(uri, uri);
    }
    
  }
	
	BizFlowConfiguration getConfiguration() {
	  return bfConfig;
	}
	
  /** create BizAtom using configuration read (could be empty).
      @param key Contains the key and, as second string, the pass-through flag.*/
  LRUCachePoolItem createAtom(KeyWithBzStAccessor key) throws BizProcException {
    // Null when the load failed; "(-)" factories still build empty atoms.
    if ((bfConfig == null) && (!isEmpty)) return null;
    logger.log(Level.FINE,"120",key);
    String sKey  = key.getKey();
    String passThroughS = key.getString(1);
    boolean passThrough = false;
    // Only the exact string "true" enables pass-through.
    if (passThroughS.equals("true")) passThrough = true;
    if (isEmpty) return new IncludeAtom(sKey,passThrough);
		IncludeAtom ret = 
		  new IncludeAtom(sKey, bfConfig,isProtected,passThrough);
		return ret;
  }
}
