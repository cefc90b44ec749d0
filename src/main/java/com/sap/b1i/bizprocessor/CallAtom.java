/*
 * Bizflow atom that evaluates XPath expressions on its input message to pick a Callable class name
 * and a disable flag, and can also extract a payload subtree. It then runs the pooled Callable and
 * emits an XML result document. addInput stores the input, process does the work and sets the
 * output, getOutput returns it, and reset clears both between uses. The constructor prepares the
 * expression group and, when a payload expression is given, the document splitter that process
 * relies on.
 */
package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.SAXDocBase;
import com.sap.b1i.utilities.SAXDocRetriever;
import com.sap.b1i.utilities.SAXDocSplitter;
import com.sap.b1i.utilities.UtilException;
import com.sap.b1i.utilities.XMLHandler;
import com.sap.b1i.utilities.XMLTagAssembler;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Level;

class CallAtom extends BizAtom {

	private String bfxpClassName;
	private String bfxpPayload;
	private String bfxpDisable;
	private boolean passThrough;
	private SAXDocSplitter sDoc = null;
	private BFExprGroup sGrp;
	private BizProcMessage gDataIn = null;
	private BizProcMessage gDataOut = null;

	CallAtom(String key, // remember pool key of this atom
			String bfxpClassName, // XPATH for class name (used by callables)
			String bfxpPayload, // XPATH for class payload (used by callables)
			String bfxpDisable, // XPATH for disabling callables
			boolean passThrough, String nsList) throws BizProcException {
		super(AtomDefn.CALL, key);
		this.bfxpClassName = bfxpClassName;
		this.bfxpPayload = bfxpPayload;
		this.bfxpDisable = bfxpDisable;
		this.passThrough = passThrough;
		try {
			// With an empty payload expression sDoc stays null, so process passes no inbound
			// message to the callable and the inbound payload element stays empty.
			if (bfxpPayload.length() > 0) {
				sDoc = new SAXDocSplitter(new XMLHandler(), false);
				sDoc.setNSList(nsList);
				sDoc.addXPathTreeExpression(bfxpPayload);
			}
			// Both expressions are registered here, and process later fetches their results from
			// the group by these same strings.
			sGrp = new BFExprGroup(1);
			sGrp.setNSList(nsList);
			sGrp.attachAnonymousBFExpr(bfxpClassName);
			sGrp.attachAnonymousBFExpr(bfxpDisable);
		} catch (UtilException ex) {
			throw new BizProcException(ex);
		}
	}

	/**
	 * Index and accessor are ignored; the atom keeps only the latest input.
	 */
	void addInput(BizProcMessage data, String index, BizStoreAccessor acc) throws BizProcException {
		gDataIn = data;
	}

	BizProcMessage getOutput(int index, BizStoreAccessor acc) throws BizProcException {
		return gDataOut;
	}

	void process(
		BizStoreAccessor acc, 
		BizProcessor bpc,
		BFProperties inProps, 
		BFProperties srcProps, 
		String jobID, 
		boolean isProtected, 
		String initiator
	) throws BizProcException {
		CallAtomClassInstance currInst = null;
		try {
			setProtected(isProtected);
			if (logger.isLoggable(Level.CONFIG)) logger.log(Level.CONFIG, "026", inProps.toString());
			byte[] inDocB = gDataIn.getMSGPayload();
			// One evaluation fills the results of both the class-name and the disable expression.
			sGrp.evaluate(inDocB, srcProps, null);
			BFExprGroup.BFExpression currEx = sGrp.getBFExpr(bfxpClassName);
			String[] retVal = currEx.getResults();
			// Having no class-name match is an error (code 28); having no disable match leaves the
			// call enabled.
			if (retVal.length < 1) throw new BizProcException(28);
			String className = retVal[0];
			boolean disabled = false;
			currEx = sGrp.getBFExpr(bfxpDisable);
			retVal = currEx.getResults();
			if (retVal.length >= 1) {
				// Only the first result counts, and only a case-insensitive "true" disables the
				// call.
				Boolean disabledB = new Boolean(retVal[0]);
				disabled = disabledB.booleanValue();
			}
			BizProcMessageWithBSA iMsg = null;
			byte[] inB = null;
			if (sDoc != null) {
				sDoc.process(inDocB);
				SAXDocBase.ResultIterator res = sDoc.getXPathExpressionResult(bfxpPayload);
				// Only the first payload match is used; without a match, iMsg and inB stay null.
				if (res.hasNext()) {
					SAXDocRetriever.ResultPlusNSList rpnl = (SAXDocRetriever.ResultPlusNSList) res.next();
					StringBuffer payload = rpnl.result;
					// for payload we MUST have an XML header!!!
					payload = mkXMLMsg(payload, "UTF-8");
					inB = payload.toString().getBytes("UTF-8");
					iMsg = new BizProcMessageWithBSA(inB, acc, bpc);
					iMsg.setInitiator(initiator);
				}
			}
			Properties oProps = new Properties();
			BizProcMessage oMsg = new BizProcMessage();
			// When the call is disabled the callable is skipped, but a result document is still
			// built from the untouched output message and properties.
			if (disabled == false) {
				MultiStringKey key = new MultiStringKey();
				key.addString(className);
				// Callable instances are pooled by class name; the instance taken here is handed
				// back in the finally block.
				currInst = (CallAtomClassInstance) BizProcessor.callAtClassPool.getItem(key, false, false);
				if (currInst == null) {
					BizProcException ex = new BizProcException(27);
					ex.addInformation("className", className);
					throw ex;
				}
				// actually call our baby...
				currInst.execute(inProps, iMsg, oProps, oMsg, acc, jobID);
			}
			// call complete, make result doc (inDoc and outDoc
			// ALWAYS in UTF-8 encoding!!!)
			byte[] ret = mkResultDoc(className, inDocB, inB, inProps, oMsg.getPayloadType().equals("nil") ? null
					: oMsg.getUtf8XmlPayload(acc), oProps);
			gDataOut = new BizProcMessage(ret);
		} catch (Throwable th) { // fatal error/exception ...
			throw new BizProcException(th);
		} finally {
			if (currInst != null) currInst.releaseItem();
			super.process();
		}
	}

	/**
	 * Clears both messages so a reused atom does not hand out the data of a previous run.
	 */
	void reset() {
		gDataIn = null;
		gDataOut = null;
	}

	private StringBuffer mkXMLMsg(StringBuffer markup, String encoding) {
		// The extra 100 characters cover the declaration prefix plus the encoding name.
		StringBuffer ret = new StringBuffer(markup.length() + 100);
		ret.append("<?xml version=\"1.0\" encoding=\"");
		ret.append(encoding);
		ret.append("\"?>");
		ret.append(markup.toString());
		return ret;
	}

	private byte[] mkResultDoc(String className, byte[] inMsg, byte[] plIn, BFProperties propsI, byte[] plOut,
			Properties propsO) throws Exception {
		int lenIn = 0;
		if (plIn != null) lenIn = plIn.length;
		int lenOut = 0;
		if (plOut != null) lenOut = plOut.length;
		// Buffer size estimate: the input length, both payloads, 150 per output property and 200
		// overhead. For example, a 1000-byte input, a 300-byte inbound payload, no outbound
		// payload and 2 properties give 1000+300+0+300+200=1800.
		int len = inMsg.length + lenIn + lenOut + (propsO.size() * 150) + 200;
		XMLTagAssembler root = new XMLTagAssembler("bfa:call", "UTF-8", "xmlns:bfa=\"urn:com.sap.b1i.bizprocessor:bizatoms\"", len);
		root.appendAttribute("classname", className);
		root.appendAttribute("schemaversion", "1.0");
		// The input document is copied only when pass-through is set; the inbound and outbound
		// elements are always written, even when empty.
		if (this.passThrough) attachInDoc(root, inMsg);
		attachInbound(root, plIn, propsI);
		attachOutbound(root, plOut, propsO);
		root.close();
		String resStr = root.getResult().toString();
		byte[] resByte = resStr.getBytes("UTF-8");
		return resByte;
	}

	private void attachInDoc(XMLTagAssembler dest, byte[] inDoc) throws Exception { // is
																					// UTF-8
		String inDocStr = new String(inDoc, "UTF-8");
		XMLTagAssembler in_doc = dest.attachTag("bfa:in_doc");
		in_doc.appendTag(inDocStr);
		in_doc.close();
	}

	private void attachInbound(XMLTagAssembler dest, byte[] msg, BFProperties props) throws Exception { // is
																										// UTF-8
		XMLTagAssembler inbound = dest.attachTag("bfa:inbound");
		XMLTagAssembler payload = inbound.attachTag("bfa:payload");
		if (msg != null) {
			String inDocStr = new String(msg, "UTF-8");
			payload.appendTag(inDocStr);
		}
		payload.close();
		XMLTagAssembler propList = inbound.attachTag("bfa:propertylist");
		// Inbound properties keep the order that enumProperties returns.
		String[] prpNames = props.enumProperties(0);
		for (int i = 0; i < prpNames.length; i++) {
			XMLTagAssembler currProp = propList.attachTag("bfa:property");
			currProp.appendAttribute("name", prpNames[i]);
			currProp.appendAttribute("value", props.getProperty(prpNames[i]));
			currProp.close();
		}
		propList.close();
		inbound.close();
	}

	private void attachOutbound(XMLTagAssembler dest, byte[] msg, Properties props) throws Exception { // is
																										// UTF-8
		XMLTagAssembler outbound = dest.attachTag("bfa:outbound");
		XMLTagAssembler payload = outbound.attachTag("bfa:payload");
		if (msg != null) {
			String outDocStr = new String(msg, "UTF-8");
			payload.appendTag(outDocStr);
		}
		payload.close();
		XMLTagAssembler propList = outbound.attachTag("bfa:propertylist");
		// Sorting by name makes the outbound property order independent of the hash ordering of
		// Properties.
		TreeSet sortedNames = new TreeSet();
		Enumeration en = props.propertyNames();
		while (en.hasMoreElements()) {
			String currName = (String) en.nextElement();
			sortedNames.add(currName);
		}
		Iterator it = sortedNames.iterator();
		while (it.hasNext()) {
			String currName = (String) it.next();
			XMLTagAssembler currProp = propList.attachTag("bfa:property");
			currProp.appendAttribute("name", currName);
			currProp.appendAttribute("value", props.getProperty(currName));
			currProp.close();
		}
		propList.close();
		outbound.close();
	}
}
