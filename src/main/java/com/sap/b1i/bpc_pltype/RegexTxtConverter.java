/*
 * Converts a plain-text payload into XML by applying a tree of regular-expression tag definitions
 * loaded from a rule document. afterCreate fetches that document, derives Pattern flags, position
 * dumping and a stack size from its root element's attributes, builds the TagDefinition tree and
 * registers the properties with a shared invalidator. convertXXX2XML decodes the payload bytes and
 * hands them to the root definition. The root runs the recursive matching through
 * BigStackExecutor, and the payload bytes are replaced by the UTF-8 XML result. Converting back to
 * text is not supported and throws.
 */
package com.sap.b1i.bpc_pltype;

import com.sap.b1i.bizprocessor.BizProcException;
import com.sap.b1i.bizprocessor.BizProcMessage;
import com.sap.b1i.bizprocessor.BizStoreAccessor;
import com.sap.b1i.bizprocessor.BizStoreURI;
import com.sap.b1i.bizprocessor.DocChangeNotification;
import com.sap.b1i.bizprocessor.PLTProperties;
import com.sap.b1i.bizprocessor.PayloadTypeConverter;
import com.sap.b1i.bizprocessor.SingleBzStAccessOperation;
import com.sap.b1i.utilities.BigStackExecutor;
import com.sap.b1i.utilities.PackageLogger;
import com.sap.b1i.utilities.XMLTagAssembler;

import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RegexTxtConverter implements PayloadTypeConverter {

	private String ruleDoc = null;
	private TagDefinition root = null;
	private String schemaName = null;
	/**
	 * Static, so a single invalidator serves every converter instance; its constructor registers
	 * it for document-change notifications when the class is initialised.
	 */
	private static Invalidator inval = new Invalidator();
	
	private static class Invalidator implements DocChangeNotification {
		
		/**
		 * Maps a rule document URL with the suffix "(unified)" to the PLTProperties that must be
		 * invalidated when that document changes.
		 */
		private TreeMap rules = new TreeMap();
		
		private Invalidator() {
		  try {
			// A failed registration is swallowed, so the invalidator exists but never receives
			// change notices.
			BizStoreAccessor.registerDocChangeNotification("com.sap.b1i.bpc_pltype.RegexTxtConverter$Invalidator", this);
		  } catch(BizProcException ex) {
			  ;
		  }
		}
		
		public synchronized void OnDocChange(String[] docURLs) {
			// An empty array means every registered rule document is invalidated; toArray
			// allocates a correctly sized array because the given one has length zero.
			if(docURLs.length == 0) {
			  Set keys = this.rules.keySet();
			  docURLs = (String[]) keys.toArray(docURLs);
			}
			for(int i = 0; i < docURLs.length; i++) {
				PLTProperties curr = (PLTProperties) this.rules.get(docURLs[i]);
				// Only URLs that exactly equal a registered key, suffix included, are found; the
				// entry is removed after invalidation so it is not invalidated again.
				if(curr != null) {
		 	  	  	curr.invalidateKey();
		 	  	  	this.rules.remove(docURLs[i]);
				}
			}
		}
		
		private synchronized void registerRuleDoc(String ruleDoc, PLTProperties props) {
			this.rules.put(ruleDoc + "(unified)", props);
		}
		
	}
	
	/**
	 * One node of the rule tree, built recursively from tagDefinition elements; it is also the
	 * Runnable that BigStackExecutor runs.
	 */
	private class TagDefinition implements Runnable {
			
		  final String tagName;
	 	  final String regex;
	 	  final String alias;
	 	  /**
	 	   * True unless matchSplit is "S": match mode emits each regex match, split mode emits the
	 	   * text between matches.
	 	   */
	 	  final boolean match;
	 	  /**
	 	   * Parsed from the index attribute, or -1 when it is missing or not a number; it is
	 	   * one-based and only filters output in split mode.
	 	   */
	 	  final int index;
	 	  private int flags;
	 	  private int stackSize;
	 	  private boolean dumpPos;
	 	  
	 	  /**
	 	   * Compiled lazily on the first evalCurrent call and reused afterwards.
	 	   */
	 	  private Pattern pat = null;
	 	  
	 	  private Vector childs = new Vector();
	 	  
	 	  // Thread transfer data for BigStackExecutor
	 	  private volatile String luKey_t = null;
	 	  /**
	 	   * These fields carry process() arguments to run() on the executor's thread; volatile
	 	   * makes the writes visible there.
	 	   */
	 	  private volatile String inData_t = null; 
	 	  private volatile XMLTagAssembler result_t = null;
	 	  private volatile boolean asCData_t = false;
	 	  
	 	  private class ChunkPos {
	 		
	 		  final String chunk;
	 		  final int pos;
	 		  
	 		  private ChunkPos(String chunk, int pos) {
	 			this.chunk = chunk;
	 			this.pos = pos;
	 		  }
	 		  
	 	  }
	 		
	 	  /**
	 	   * Every child receives the same flags, dumpPos and stack size as its parent; an empty
	 	   * tagName raises error 133.
	 	   */
	 	  private TagDefinition(Element curr, int flags, boolean dumpPos, int stackSize) throws Exception {
	 		this.flags = flags;
	 		this.stackSize = stackSize;
	 		this.dumpPos = dumpPos;
	 		this.tagName = curr.getAttribute("tagName");
	 		this.regex = curr.getAttribute("regex");
	 		if(this.tagName.length() == 0)
	 			 RegexTxtConverter.this.throwEx(133);
	 		boolean msb = true;
	 		String ms = curr.getAttribute("matchSplit");
	 		if(ms.equals("S"))
	 			msb = false;
	 		this.match = msb;
	 		String tmp = curr.getAttribute("alias");
	 		if(tmp.equals(""))
	 			tmp = null;
	 		this.alias = tmp;
	 		tmp = curr.getAttribute("index");
	 		int ind;
	 		try {
	 		  ind = Integer.parseInt(tmp);
	 		} catch(NumberFormatException ex) { ind = -1; }
	 		this.index = ind;
	 		NodeList subDefs = curr.getChildNodes();
	 		int len = subDefs.getLength();
  		    for(int i = 0; i < len; i++) {
   			  Node node = subDefs.item(i);
  			  if(node.getNodeType() == Node.ELEMENT_NODE) {
   			    // Only element children named tagDefinition in the pltdefinition namespace become
   			    // children; other nodes are ignored.
   			    if(node.getLocalName().equals("tagDefinition")) {
   			      String nsUri = node.getNamespaceURI();
   			      if(nsUri != null && nsUri.equals("urn:com.sap.b1i.bizprocessor:pltdefinition")) {
   				    Element el = (Element) node;
   					TagDefinition newDef = new TagDefinition(el, flags, dumpPos, stackSize);
   				    this.childs.add(newDef);
   			      }
   			    }
   			  }
  			}
	 	  }
	 	  
	 	  private TagDefinition[] getChilds() {
	 		TagDefinition[] ret = new TagDefinition[0];
	 		ret = ((TagDefinition[]) this.childs.toArray(ret));
	 		return ret;
	 	  }
	 	  
	 	  private ChunkPos[] evalCurrent(ChunkPos inData) {
	 		ChunkPos[] chunks;
	 		if(this.regex.length() == 0) {
	 		  chunks = new ChunkPos[1];
	 		  chunks[0] = inData;
	 		} else {
	 		  if(pat == null)
	 		    this.pat = Pattern.compile(this.regex, this.flags);
	 		  String str = null;
	 		  int cPos = 0;
	 		  int sPos = 0;
	 		  Vector res = new Vector();
	 		  Matcher ma = pat.matcher(inData.chunk);
	 		  while (ma.find()) {
	 		    if(this.match) {
	 		  	  cPos = ma.start();
	 		  	  str = ma.group();
	 		    } else {
	 		      int ePos = ma.start();
	 		      str = inData.chunk.substring(sPos, ePos);
	 		      cPos = sPos;
	 		      sPos = ma.end();
	 		    }
	 		    ChunkPos curr = new ChunkPos(str, cPos+inData.pos);
	 		    res.add(curr);
	 		  }
	 		  // The trailing text is added even when empty, so n separators give n+1 pieces and no
	 		  // match gives the whole chunk.
	 		  if(!this.match) {
	 		    str = inData.chunk.substring(sPos);
	 		    ChunkPos curr = new ChunkPos(str, sPos+inData.pos);
	 		    res.add(curr);
	 		  }
	 		  chunks = new ChunkPos[0];
	 		  chunks = (ChunkPos[]) res.toArray(chunks);
	 		}
	 		return chunks;
	 	  }
	 	  
	 	  private void processCurrent(ChunkPos inData, XMLTagAssembler in, boolean asCData) {
	 		ChunkPos[] inChunks = evalCurrent(inData);
	 		boolean hasChilds = false;
	 		if(this.childs.size() > 0)
	 			hasChilds = true;
	 		for(int i = 0; i < inChunks.length; i++) {
	 			// Match mode tags every chunk; split mode tags all pieces when index is 0 or less,
	 			// otherwise only piece index-1, so index 2 on ["a","b"] emits only "b".
	 			if(this.match || this.index <= 0 || i == this.index-1) {
	 			  XMLTagAssembler dest = in.attachTag(this.tagName);
	 			  if(this.dumpPos)
	 			    dest.appendAttribute("charPos", ""+inChunks[i].pos);
	 			  if(this.alias != null)
	 				dest.appendAttribute("alias", this.alias);
	 			  // Leaves write the chunk text; a definition with children passes the chunk to
	 			  // each child, which applies its own regex to it.
	 			  if(!hasChilds) {
	 				if(asCData)
	 				  dest.appendCDataBlock(inChunks[i].chunk);
	 				else
	 				  dest.appendContent(inChunks[i].chunk);
	 			  } else 
	 				processChilds(inChunks[i], dest, asCData);
	 		  	  // Closing must follow the content or child tags, since those are attached inside
	 		  	  // dest.
	 		  	  dest.close();
	 			}
	 		}
	 	  }
	 	  
	 	  private void processChilds(ChunkPos inData, XMLTagAssembler in, boolean asCData) {
	 		TagDefinition[] childs = this.getChilds();
	 	 	for(int i = 0; i < childs.length; i++) 
	 	 	  childs[i].processCurrent(inData, in, asCData);
	 	  }
	 	  
	 	  /**
	 	   * Synchronized because the transfer fields belong to the instance, so one tree runs a
	 	   * single conversion at a time; the buffer is presized to twice the input length.
	 	   */
	 	  private synchronized XMLTagAssembler process(String inData, boolean asCData, String schemaName, String luKey) throws Exception {
	 		try {
	 		  this.luKey_t = luKey;	// make available to run() 
	 		  this.inData_t = inData;
	 		  this.asCData_t = asCData;
	 		  this.result_t = new XMLTagAssembler("bfa:io", "UTF-8", "xmlns:bfa=\"urn:com.sap.b1i.bizprocessor:bizatoms\"", inData.length() * 2); 
	 		  this.result_t.appendAttribute("pltype", "rgx");
	 		  if(schemaName != null)
	 		    this.result_t.appendAttribute("schemaName", schemaName);
	 		  int stS = this.stackSize;
	 		  // stackSize is 0 when the attribute is absent or unparseable, so that case also
	 		  // passes -2.
	 		  if(stS <= 0)
	 			stS = -2;
	 		  try {
	 			BigStackExecutor.execute(this, stS);	// runs run() with the requested stack size
	 		  } catch(Throwable th) {
	 			// Any Throwable from the execution is rethrown as a plain Exception with the same
	 			// message text and stack trace.
	 			Exception ex = new Exception(th.toString());
	 			ex.setStackTrace(th.getStackTrace());
	 			throw ex;
	 		  }
	 		  this.result_t.close();
	 		  return this.result_t;
	 		} finally {
	 		  // Clearing in finally releases the input and result even when processing fails.
	 		  this.inData_t = null;
	 		  this.result_t = null;
	 		  this.asCData_t = false;
	 		}
	 	  }

	 	  /**
	 	   * Processes the data handed over by process(), attaching the
	 	   * executing thread to the logging unit if a key is given.
	 	   */
	 	  public void run() {
	 		if(this.luKey_t != null)
	 	      PackageLogger.addThreadToLoggingUnit(this.luKey_t); 
	 		// The root chunk starts at offset 0, so charPos values are offsets into the whole
	 		// decoded input.
	 		ChunkPos startChunk = new ChunkPos(this.inData_t, 0);
	 		processCurrent(startChunk, this.result_t, this.asCData_t);
		  }
	 	  
	}
	
    public void afterCreate(PLTProperties props) throws Exception {
      this.ruleDoc = props.getValue("bpm.ruledoc");
      // With an empty rule document root stays null, and every later convertXXX2XML fails with
      // error 148.
      if(this.ruleDoc.length() > 0) {
        BizStoreURI bsu = new BizStoreURI(this.ruleDoc);
        BizStoreAccessor acc = props.getAccessor();
        if(acc == null)
     	  throw new BizProcException(131);
        SingleBzStAccessOperation aOp = new SingleBzStAccessOperation(bsu.getDataset(), bsu.getGroup(), 
        		"SEL", "unified", "true", bsu.getDocument(), 1, true); 
        acc.execSingleOp(aOp);
        // Error 132 is raised when the store returns no document for the rule URI.
        if(aOp.getPayloadCount() == 0)
          this.throwEx(132); 
        byte[] rDoc = aOp.getPayloadDoc(0);
        BizProcMessage rmsg = new BizProcMessage(rDoc);
        Document doc = rmsg.getXMLDOMPayload(acc);
    	Element elNode = doc.getDocumentElement();
        this.schemaName = elNode.getAttribute("schemaName");
        int flags = 0;
        boolean dumpPos = false;
        String sFlag = elNode.getAttribute("dumpPos");	
        if(sFlag.equals("true"))
        	dumpPos = true;
        sFlag = elNode.getAttribute("CANON_EQ");
        if(sFlag.equals("true"))
        	flags |= Pattern.CANON_EQ;
        sFlag = elNode.getAttribute("CASE_INSENSITIVE");
        if(sFlag.equals("true"))
        	flags |= Pattern.CASE_INSENSITIVE;
        sFlag = elNode.getAttribute("COMMENTS");
        if(sFlag.equals("true"))
          flags |= Pattern.COMMENTS;
        sFlag = elNode.getAttribute("DOTALL");
        // DOTALL is set when the attribute is absent, since the empty string is not "false".
        if(!sFlag.equals("false"))
	       flags |= Pattern.DOTALL;		// on unless explicitly disabled
        sFlag = elNode.getAttribute("MULTILINE");
        if(sFlag.equals("true"))
          flags |= Pattern.MULTILINE;
        sFlag = elNode.getAttribute("UNICODE_CASE");
        if(sFlag.equals("true"))
        	flags |= Pattern.UNICODE_CASE;
        sFlag = elNode.getAttribute("UNIX_LINES");
        if(sFlag.equals("true"))
        	flags |= Pattern.UNIX_LINES;
        int stackSize = 0;
        String stack = elNode.getAttribute("stackSize");
        if(stack.length() > 0) {
        	try {
        		stackSize = Integer.parseInt(stack);
        	} catch(NumberFormatException ex){ ; }
        }
        // The rule document's root element is itself the root definition, so it needs its own
        // tagName and may carry a regex.
        this.root = new TagDefinition(elNode, flags, dumpPos, stackSize);
        // Registering the properties lets a change to this rule document invalidate them through
        // the shared invalidator.
        RegexTxtConverter.inval.registerRuleDoc(this.ruleDoc, props);
      }
    }
        
    /**
     * Attaches the rule document URL to the exception so errors identify which configuration
     * failed.
     */
    private void throwEx(int nr) throws Exception {
      BizProcException ex = new BizProcException(nr);
      ex.addInformation("bpm.ruleDoc", this.ruleDoc);
      throw ex;
    }
    
    public void mustDestroy() {
    }
    
    public String getMIMEType() {
  	  return "text/plain";
    }
                
    public String abbrevNChars() {
      return "rgx";
    }
    
    /**
     * The rule document URL is the only configuration key read in afterCreate.
     */
    public String[] getConfigKeys() {
      String[] ret = new String[1];
      ret[0] = "bpm.ruledoc";
      return ret;
    }
    
    /**
     * CDATA output is used only when bpm.cdata is exactly "true"; the encoding defaults to
     * ISO-8859-1, and the job ID, when an accessor exists, attaches the worker thread to that
     * logging unit.
     */
    public synchronized void convertXXX2XML(ContentWrapper payload) throws Exception {
      
      boolean asCData = false;
      String asCDataStr = payload.msgProps.getProperty("bpm.cdata");
      if(asCDataStr == null)
        asCData = false;
      else if(asCDataStr.equals("true"))
     	asCData = true;
      else 
        asCData = false;
      
      String srcEnc = payload.msgProps.getProperty("bpm.encoding");
      if(srcEnc == null)
     	srcEnc = "ISO-8859-1";
      String inData = new String(payload.MSGpayload, srcEnc);
      String luKey = null;
      if(payload.acc != null)
        luKey = payload.acc.getJobID();
      if(this.root == null)
    	throw new BizProcException(148);
      XMLTagAssembler result = this.root.process(inData, asCData, this.schemaName, luKey);
      String resStr = result.getResult().toString();
      byte[] retB = resStr.getBytes("UTF-8");
      payload.MSGpayload = retB;    
    }
    
    /**
     * The reverse direction is unsupported and always fails with error 130.
     */
    public synchronized String convertXML2XXX(ContentWrapper payload) throws Exception {
      throw new BizProcException(130);
    }
    
}
