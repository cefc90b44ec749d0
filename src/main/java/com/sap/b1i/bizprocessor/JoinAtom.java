/*
 * Merges several input messages into one XML document under a bfa:join root. addInput stores each
 * payload under its index string, and process appends them in the map's order and keeps the result
 * as the output. reset discards both, so the atom can take a new set.
 */
package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.XMLHandler;
import com.sap.b1i.utilities.XMLTagAssembler;

import java.util.Iterator;
import java.util.TreeMap;

/** Join atom.
 */
class JoinAtom extends BizAtom {

  private BizProcMessage      gDataOut = null;
  private TreeMap gtreeMap = null;
  private XMLHandler xmlHndl = null;
  private XMLHandler.DocumentManipulator gDocManipulator = null;
  /** Create new JoinAtom.
  */
  JoinAtom() throws BizProcException {
	super(AtomDefn.JOIN, "*");
	xmlHndl = new XMLHandler();
	gDocManipulator = xmlHndl.getDocumentManipulator(false);
  }

  /*- Inputs'n'outputs -------------------------------------------------*/
  BizProcMessage getOutput(int index, BizStoreAccessor acc) throws BizProcException  {
	  return gDataOut;
  }
  boolean hasMCOnInput() {
    return true;
  }
  void addInput(BizProcMessage data, String index, BizStoreAccessor acc)
	   throws BizProcException {
		if (gtreeMap == null)
			gtreeMap = new TreeMap();
		gtreeMap.put(index,data.getMSGPayload());
  }
  void process(BizStoreAccessor acc, boolean isProtected) 
	throws BizProcException {
	try {
		setProtected(isProtected);
		XMLTagAssembler xmlT = new XMLTagAssembler("bfa:join","UTF-8",
						"xmlns:bfa="+'"'+"urn:com.sap.b1i.bizprocessor:bizatoms"+'"'+" schemaversion="+'"'+"1.0"+'"',10000);
		byte[] tmpDoc;
		// Documents are taken in string order of their indexes, so indexes "1", "2" and "10" are
		// joined in the order 1, 10, 2.
		Iterator docItr = gtreeMap.values().iterator();  
		while(docItr.hasNext()) {
			tmpDoc = (byte[]) docItr.next();
			// Any document the assembler rejects stops the join with an exception, and no output
			// is set.
			if(!xmlT.appendDocument(tmpDoc,true))
				throw new BizProcException("");
		}
		StringBuffer res = xmlT.getResult();	
		gDataOut = new BizProcMessage(res,"xml");
	}
	finally {
		super.process();
	}
  }
  /*- misc -------------------------------------------------------------*/

  
  void reset() {
	gDataOut = null;
	gtreeMap = null;
  }
  void setInputDocumentCount(int num){}
}
