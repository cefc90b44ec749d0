package com.sap.b1i.bpc_tools;

import com.sap.b1i.bizprocessor.BizProcMessage;
import com.sap.b1i.bizprocessor.Callable;
import com.sap.b1i.utilities.SAXDocBase;
import com.sap.b1i.utilities.SAXDocRetriever;
import com.sap.b1i.utilities.SAXDocSplitter;
import com.sap.b1i.utilities.XMLHandler;
import com.sap.b1i.utilities.XMLTagAssembler;

import java.sql.Connection;
import java.util.Properties;

/**
 * Splits a payload into chunked row/col elements and assembles such
 * elements back into a single payload.
 */
public class XMLTool implements Callable {

	/**
	 * Created lazily by CTor and reused across calls; isThreadSafe reports false.
	 */
	private XMLHandler xml = null;
	private SAXDocSplitter columns = null;

	public boolean call(Properties inProps, BizProcMessage inMsg,
			Properties outProps, BizProcMessage outMsg, Connection conn,
			String jobID) throws Exception {

		// nothing to do without an input message
		if (inMsg == null)
			return true;

		// target operation chosen already?
		String op = inProps.getProperty("xt.operation");
		if (op == null)
			doDIS(inProps, inMsg, outMsg);
		else {
			if (op.equals("ass"))
				doASS(inProps, inMsg, outMsg);
			else
				doDIS(inProps, inMsg, outMsg);
		}
		return true;
	}

	private void doDIS(Properties inProps, BizProcMessage inMsg,
			BizProcMessage outMsg) throws Exception {
		// a missing or invalid chunk size puts everything into one row
		int chunk = 0;
		String chunkSize = inProps.getProperty("xt.chunksize");
		try {
			// An unparsable or missing value leaves chunk at 0, which puts the whole payload into
			// one row.
			chunk = Integer.parseInt(chunkSize);
		} catch (Throwable th) {
		}
		byte[] inDocB = inMsg.getMSGPayload();
		// The payload is always read as UTF-8.
		String inDocS = new String(inDocB, "UTF-8");
		int ch;
		int rest;
		String curr;
		int i = 0;
		XMLTagAssembler result = new XMLTagAssembler("io", "UTF-8",
				"xmlns=\"urn:com.sap.b1i.bizprocessor:bizatoms\"", inDocB.length * 2);
		result.appendAttribute("pltype", "txt");
		// Chunks count Java chars, not bytes: 10 chars with chunk 4 give rows of 4, 4 and 2. A row
		// that would end inside a surrogate pair takes its second half too. An empty payload gives
		// an io element with no rows.
		while (i < inDocS.length()) {
			ch = chunk;
			rest = inDocS.length() - i;
			if (chunk == 0)
				ch = rest;
			else {
				if (rest < ch)
					ch = rest;
			}
			if (ch < rest && Character.isHighSurrogate(inDocS.charAt(i + ch - 1)))
				ch++;
			curr = inDocS.substring(i, i + ch);
			i += ch;
			XMLTagAssembler row = result.attachTag("row");
			XMLTagAssembler col = row.attachTag("col");
			col.appendContent(curr);
			col.close();
			row.close();
		}
		result.close();
		StringBuffer rStr = result.getResult();
		outMsg.setXMLMSGPayload(rStr.toString().getBytes("UTF-8"));
	}

	private void doASS(Properties inProps, BizProcMessage inMsg,
			BizProcMessage outMsg) throws Exception {
		// create the XML tools on first use
		CTor();
		StringBuffer result = new StringBuffer("");
		SAXDocBase.ResultIterator res;
		SAXDocRetriever.ResultPlusNSList rpnl;
		StringBuffer col;
		String dstStr;
		byte[] dst;
		byte[] msg = inMsg.getMSGPayload();
		// assemble the columns
		columns.process(msg);
		// The col results are appended in the order the iterator returns them, with nothing in
		// between.
		res = columns
				.getXPathExpressionResult("/bfa:io/bfa:row/bfa:col");
		while (res.hasNext()) {
			rpnl = (SAXDocRetriever.ResultPlusNSList) res.next();
			col = rpnl.result;
			result.append(col);
		}
		dstStr = result.toString();
		dst = dstStr.getBytes("UTF-8");
		outMsg.setXMLMSGPayload(dst);
	}

	private void CTor() throws Exception {
		// A non-null xml marks the tools as built; columns is always set right after it.
		if (xml != null)
			return;
		// create the XML tools
		xml = new XMLHandler();
		columns = new SAXDocSplitter(xml, true);
		// The XPath refers to the bizatoms namespace through the bfa prefix bound here. doDIS
		// writes that same namespace as the default, so its output matches.
		columns.setNSList("xmlns:bfa='urn:com.sap.b1i.bizprocessor:bizatoms'");
		columns.addXPathMValuesExpression("/bfa:io/bfa:row/bfa:col");
	}

	public boolean usesJDBC() {
		return false;
	}

	public boolean isThreadSafe() {
		return false;
	}

	public void mustDestroy() {
	}

}
