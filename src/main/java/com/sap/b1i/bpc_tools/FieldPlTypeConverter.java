/*
 * Converts a message payload between XML and the payload type named in fpltc.pltype, in the
 * direction named by fpltc.operation. The call method gets a store accessor from the input message
 * and passes it to every conversion. The two paths out of XML go through doXML2, which converts
 * the input message itself; XML2XXX then base64-encodes the result, and XML2TXT embeds it as text
 * in an io element. The two paths into XML produce bytes that do2XML sets on the output message
 * and converts to XML.
 */
package com.sap.b1i.bpc_tools;

import com.sap.b1i.bizprocessor.BizProcMessage;
import com.sap.b1i.bizprocessor.BizProcMessageWithBSA;
import com.sap.b1i.bizprocessor.BizStoreAccessor;
import com.sap.b1i.bizprocessor.Callable;
import com.sap.b1i.utilities.Base64;
import com.sap.b1i.utilities.ExpandEntities;

import java.sql.Connection;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Converts the field payload type into xml or some others.
 */
public class FieldPlTypeConverter implements Callable {

	private Base64 b64 = new Base64();

	public boolean call(Properties inProps, BizProcMessage inMsg,
			Properties outProps, BizProcMessage outMsg, Connection conn,
			String jobID) throws Exception {

		// nothing to do without an input message
		if (inMsg == null)
			return true;

		// get the fields accessor
		BizProcMessageWithBSA bpmbsa = (BizProcMessageWithBSA) inMsg;
		// The cast throws ClassCastException when the input message is not a
		// BizProcMessageWithBSA.
		BizStoreAccessor acc = bpmbsa.getAccessor();

		// validate config
		String pltype = inProps.getProperty("fpltc.pltype");
		// A missing or empty fpltc.pltype ends the call without touching outMsg.
		if (pltype == null)
			return true;
		if (pltype.length() == 0)
			return true;
		// unknown or missing operations default to XML2XXX
		String op = inProps.getProperty("fpltc.operation");
		if (op == null)
			doXML2XXX(inProps, inMsg, outMsg, pltype, acc);
		else {
			// Operation names match case-sensitively, so "xml2txt" falls through to XML2XXX.
			if (op.equals("XXX2XML"))
				doXXX2XML(inProps, inMsg, outMsg, pltype, acc);
			else if (op.equals("XML2XXX"))
				doXML2XXX(inProps, inMsg, outMsg, pltype, acc);
			else if (op.equals("TXT2XML"))
				doTXT2XML(inProps, inMsg, outMsg, pltype, acc);
			else if (op.equals("XML2TXT"))
				doXML2TXT(inProps, inMsg, outMsg, pltype, acc);
			else
				doXML2XXX(inProps, inMsg, outMsg, pltype, acc);
		}
		return true;
	}
	
	private void doXML2TXT(Properties inProps, BizProcMessage inMsg,
			BizProcMessage outMsg, String pltype, BizStoreAccessor acc)
			throws Exception {
		byte[] outData = doXML2(inProps, inMsg, pltype, acc);
		String utf8Data = new String(outData, "UTF-8");
		StringBuffer result = new StringBuffer(
				"<?xml version='1.0' encoding='UTF-8'?><bfa:io xmlns:bfa=\"");
		result.append("urn:com.sap.b1i.bizprocessor:bizatoms");
		result.append("\" pltype=\"");
		result.append(pltype);
		result.append("\">");
		// Expanding entities lets the converted text sit as character content of the io element.
		result.append(ExpandEntities.expandEntities(utf8Data));
		result.append("</bfa:io>");
		outMsg.setXMLMSGPayload(result.toString().getBytes("UTF-8"));
	}
	
	private void doXML2XXX(Properties inProps, BizProcMessage inMsg,
			BizProcMessage outMsg, String pltype, BizStoreAccessor acc)
			throws Exception {
		byte[] outData = doXML2(inProps, inMsg, pltype, acc);
		// do the b64 operation
		StringBuffer base = b64.encode(outData);
		// Every base64 character is ASCII, so ISO-8859-1 gives exactly one byte per character.
		byte[] base2 = base.toString().getBytes("ISO-8859-1");
		outMsg.setMsgPayload(base2, "b64");
		outMsg.convert2PayloadType("xml", acc);
	}

	private byte[] doXML2(Properties inProps, BizProcMessage inMsg,
			String pltype, BizStoreAccessor acc) throws Exception {
		// push the configuration down the call chain
		Enumeration en = inProps.propertyNames();
		String curr;
		while (en.hasMoreElements()) {
			curr = (String) en.nextElement();
			// Only properties outside this tool's own "fpltc." namespace are copied down to the
			// conversion.
			if (!curr.startsWith("fpltc."))
				inMsg.setProperty(curr, inProps.getProperty(curr));
		}
		// convert into the target payload type
		inMsg.convert2PayloadType(pltype, acc);
		return inMsg.getMSGPayload();
	}

	private void doTXT2XML(Properties inProps, BizProcMessage inMsg,
			BizProcMessage outMsg, String pltype, BizStoreAccessor acc) throws Exception {
		// Setting the encoding before the txt conversion makes the text bytes UTF-8.
		inMsg.setProperty("bpm.encoding", "UTF-8");
		inMsg.convert2PayloadType("txt", acc);
		byte[] inB = inMsg.getMSGPayload();
		do2XML(inProps, inB, outMsg, pltype, acc);
	}

	private void doXXX2XML(Properties inProps, BizProcMessage inMsg,
			BizProcMessage outMsg, String pltype, BizStoreAccessor acc) throws Exception {
		// decode b64
		inMsg.convert2PayloadType("b64", acc);
		// The payload is first brought to b64 type so its text can be read as ISO-8859-1 and
		// decoded to raw bytes.
		byte[] decoded = b64.decode(inMsg.getTextualPayload(acc, "ISO-8859-1"));
		do2XML(inProps, decoded, outMsg, pltype, acc);
	}

	private void do2XML(Properties inProps, byte[] inData, BizProcMessage outMsg,
			String pltype, BizStoreAccessor acc) throws Exception {
		// The output message is labelled with pltype before the copied properties and the XML
		// conversion are applied to it.
		outMsg.setMsgPayload(inData, pltype);
		// push the configuration down the call chain
		Enumeration en = inProps.propertyNames();
		String curr;
		while (en.hasMoreElements()) {
			curr = (String) en.nextElement();
			if (!curr.startsWith("fpltc."))
				outMsg.setProperty(curr, inProps.getProperty(curr));
		}
		// convert into xml
		outMsg.convert2PayloadType("xml", true, acc);
	}

	public boolean usesJDBC() {
		return true;
	}

	public boolean isThreadSafe() {
		return true;
	}

	public void mustDestroy() {
	}

}
