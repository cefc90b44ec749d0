package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.ExpandEntities;
import com.sap.b1i.utilities.XMLTagAssembler;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Level;

class OutputAtom extends BizAtom {
   private Object[] out = null;
   private boolean isOuterOne = false;
   private boolean doConvert = true;
   private BFPropDef[] outProps;
   private boolean[] converted = null; // conversion bit list
   /**
    * Keyed by the index string, so iteration follows string order. For example, "10" comes before
    * "2", and the output index follows that order.
    */
   private TreeMap dataMap = new TreeMap(); // input documents
   private Object[] bpS = null;
   /**
    * Uses the same ordering as dataMap. getBpStack(i) matches getOutput(i) only when both maps are
    * filled with the same index strings.
    */
   private TreeMap bpStMap = new TreeMap(); // processing stacks
   private int count = 0;
   /**
    * True while the atom accepts input and before process has completed; reset sets it true again.
    * While it is true, the getters return 0 or null.
    */
   private boolean ready = true;
   private BFExprGroup allDocGrp;
   private BFExprGroup firstDocGrp;
   
   /** Class Constructor */
	OutputAtom(String sKey, BFPropDef[] outProps, String nsList) throws BizProcException {
		super(AtomDefn.OUTPUT, sKey);
		this.outProps = outProps;
		
		// split up expression into parts for first document and all documents
		for (int i = 0; i < outProps.length; i++) {
			BFPropDef curr = outProps[i];
			// Expressions flagged 1 are evaluated on the first document only. All other flags
			// apply to every document.
			if (curr.flag == 1) {
            if (firstDocGrp == null) {
               firstDocGrp = new BFExprGroup(0);
               firstDocGrp.setNSList(nsList);
            }
            firstDocGrp.attachBFExpr(curr);
			} else {
            if (allDocGrp == null) {
               allDocGrp = new BFExprGroup(0);
               allDocGrp.setNSList(nsList);
            }
            allDocGrp.attachBFExpr(curr);
			}
			
		}
   }


	void addInput(BizProcMessage data, String index, BizStoreAccessor acc) throws BizProcException {
        // Input arriving after process is dropped until reset.
        if (!ready) return;
		dataMap.put(index, data);
	}

	void addBpStack(BPStack bpStack, String index) {
        if (!ready) return;
		bpStMap.put(index, bpStack); 
	}
	
	
	void setInputDocumentCount(int count) {
        if (!ready) return;
		this.count = count;
	}

   /**
    * cumulate all incoming documents according to the properties and their "flag"
    * attribute (single or not single) 
    * @param acc messaging accessor 
    * @param propsI properties at atom input
    * @param outerOne can indicate whether the atom belongs to "non-nested" bizflow
    * @param convert convert (for non-xml payloads) instruction
    * @param isProtected whether the atom runs in protected mode
    */
	void process(BizStoreAccessor acc, BFProperties propsI, boolean outerOne, boolean convert, boolean isProtected) throws BizProcException {
		isOuterOne = outerOne;
		doConvert = convert;
		try {
			setProtected(isProtected);
			if (firstDocGrp != null || allDocGrp != null) {
				//the output atom contains at least one expression

				BFProperties propsF = new BFProperties(logger.isProtected()); // collect all result properties that apply to first document only
				// "First" means the smallest index string in dataMap.
				boolean first = true;
			
				Collection col = dataMap.values();
				Iterator it = col.iterator();
				while (it.hasNext()) {
					BizProcMessage curr = (BizProcMessage)it.next();
					byte[] currDoc = curr.getMSGPayload();
					BFProperties propsO = new BFProperties(logger.isProtected()); // contains separate copy to be filled
					if (first) {
						// first time we only collect singles
						if (firstDocGrp != null) {
							// propsF is filled once and then copied into the properties of every
							// document.
							firstDocGrp.evaluate(currDoc, propsI, propsF); // accumulate "single document" expressions
						}
						first = false;
					}
					if (allDocGrp != null) { // i.e. there were some "multiple" expressions
						allDocGrp.evaluate(currDoc, propsI, propsO); // evaluate "multiple document" expressions
					}
					// Copy order into propsO: results of the all-document expressions, then
					// first-document results, then the message's own properties.
					propsF.copyTo(propsO, 0, false);  // copy "first" properties
					
					BFProperties msgProps = curr.setBFProperties(null); // query properties
					msgProps.copyTo(propsO, 0, false);
					// this is the handling of the Wildcard "*"
					String propList = propsO.getProperty("*");// wild card for "all document" properties
					if (propList != null) {
						logger.log(Level.CONFIG, "106", propList);
						propsO.delProperty("*");
						propsO.setProperties(propList, false);
					}
					// The outer flow attaches properties to the message. A nested flow serializes
					// them into the payload instead.
					if (isOuterOne) {
						curr.setBFProperties(propsO);
					}
					else {
			            injectProcessingInstruction(curr, propsO);
					}
				}
			}
		}
		finally {
			// Runs even when processing throws, so the atom counts as filled and rejects further
			// input until reset.
			super.process();
			ready = false; // atom is filled now
		}        
	}

    /**
     * inject result properties as processing instruction into the message payload
     * @param msg
     * @param props 
     */
    private void injectProcessingInstruction(BizProcMessage msg, BFProperties props) throws BizProcException {
        byte[] currDoc = msg.getMSGPayload();
        String inStr = null;
        try {
           inStr = new String(currDoc, "UTF-8"); 
           int ind1 = inStr.indexOf('>');
           if (ind1 != -1) {
              // Only a leading declaration ending in "?>" at the first '>' is stripped. For
              // example, "<?xml ...?><a/>" becomes "<a/>".
              if (inStr.charAt(ind1 - 1) == '?') {
                 // input doc starts with processing instruction
                 int ind2 = inStr.indexOf('<', ind1 + 1);
                 if (ind2 != -1) {
                    inStr = inStr.substring(ind2); // remove processing instruction
                 }
                 else {
                    inStr = inStr.substring(ind1 + 1); // no xml body, only remove processing instruction                     
                 }
              }
           }
           String propList = props.getProperties(false,0);
           StringBuffer res = new StringBuffer(inStr.length() + propList.length() + 100);
           // A fresh UTF-8 declaration and the property-list instruction are prepended, and the
           // result is re-encoded as UTF-8.
           res.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
           res.append("<?bpc.propertylist.out ");
           res.append(ExpandEntities.expandEntities(propList));
           res.append("?>");
           res.append(inStr);
          
           byte[] resB = res.toString().getBytes("UTF-8");
           msg.setXMLMSGPayload(resB);
        }
       catch(UnsupportedEncodingException ex) {
           throw new BizProcException(ex);
      }

	}
   
   int getCardinality() {
        // method is supported in several stages of atom life
        if (ready) { // atom is not yet filled or already reset
            return 0;
        }
        else {
		    return dataMap.size();
        }
	}
   
   String getPlType(int index) {
      BizProcMessage outMsg = prepareOutput(index);
      if (outMsg == null) return null;
      String plType = outMsg.getProperty("bpm.pltype");
      return plType;
   }

   private BizProcMessage prepareOutput(int index) {
        if (ready) {
            // is not yet filled or already reset
            return null;
        }
		// The array snapshot is built on first use and kept until reset. index must be below
		// getCardinality().
		if (out == null) {
			Collection co = dataMap.values();
			out = co.toArray();
		}   

      BizProcMessage outMsg = (BizProcMessage)out[index];
      
      return outMsg;
   }
   
	BizProcMessage getOutput(int index, BizStoreAccessor acc, boolean passThrough, BizProcMessage inMsg) throws BizProcException {

      BizProcMessage outMsg = prepareOutput(index);
      if (outMsg == null) return null;

      if (passThrough) {
         try {
            byte[] inDoc = inMsg.getMSGPayload();
            // Wrapping a message that has already been converted is rejected with error 147.
            if (converted != null && converted[index]) {
               // the related output message is already converted
               throw new BizProcException(147);
            }
            byte[] outDoc = outMsg.getMSGPayload();
            // The input and output payloads are wrapped in an "include" container. The output
            // message's properties move to the new message.
            byte[] result = mkResultDoc(inDoc, outDoc, "include");
            BizProcMessage outMsg2 = new BizProcMessage(result);
            outMsg2.setBFProperties(outMsg.setBFProperties(null));
            outMsg = outMsg2;
         }
         catch(Throwable th) {
            throw new BizProcException(th);
            
         }
      }
      if (isOuterOne) {
         if (doConvert)  {
            // Sized lazily to the number of inputs, one flag per output index.
            if (converted == null) {
               // not yet initialized
               int size = dataMap.size();
               converted = new boolean[size];
               for (int i = 0; i < size; i++) {
                  converted[i] = false;
               }
            }
            // Conversion happens at most once per index. Later calls return the already converted
            // message.
            if (!converted[index]) {
               // make the output a message!
               String plType = outMsg.getProperty("bpm.pltype");
					if ( plType == null ) {
						// A missing payload type defaults to xml.
						plType = "xml";
					}
               try {
                  outMsg.convert2PayloadType(plType, acc);
               }
					catch (BMException e) {
                  throw new BizProcException(e);
               }
					
					converted[index] = true;
            }         
         }
      }
      return outMsg;

   }
   

    /**
     * wraps input and output document into a container document
     * with in_doc and out_doc elements
     */
    static byte[] mkResultDoc(byte[] inMsg, byte[] outMsg, String tag) throws Exception {
        int lenIn = 0;
        if (inMsg != null) {
            lenIn = inMsg.length;
        }
        int lenOut = 0;
        if (outMsg != null) {
            lenOut = outMsg.length;
        }

        // Only an initial capacity estimate. A null document counts as length 0.
        int len = lenIn + lenOut + 200; // 200 is an appr heuristic value for xml markup and some spare
        XMLTagAssembler root = new XMLTagAssembler("bfa:" + tag, "UTF-8", "xmlns:bfa=\"urn:com.sap.b1i.bizprocessor:bizatoms\"", len);
        root.appendAttribute("schemaversion", "1.0");
        XMLTagAssembler in_doc = root.attachTag("bfa:in_doc");
        in_doc.appendDocument(inMsg, true);
        in_doc.close();
        XMLTagAssembler out_doc = root.attachTag("bfa:out_doc");
        out_doc.appendDocument(outMsg, true);
        out_doc.close();
        root.close(); 
        String resStr = root.getResult().toString();
        byte[] resByte = resStr.getBytes("UTF-8");
        return resByte;
   }
   
	BPStack getBpStack(int index) {
        if (ready) {
            // is not yet filled or already reset
            return null;
        }
		if (bpS == null) {
			Collection co = bpStMap.values();
			bpS = co.toArray();
		}
		return (BPStack)bpS[index];
	}
	
	void reset() {
		dataMap.clear();
		bpStMap.clear();
		out = null;
		converted = null;
		bpS = null; 
		count = 0;
		ready = true;
		isOuterOne = false;
		doConvert = true;
	}

	boolean hasMCOnInput() { // always multi-container
		return true;
	}
	// always multi-container on output
	boolean hasMCOnOutput() {
		return true;
	}

}
