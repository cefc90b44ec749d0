package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.EncodingDeterminator;
import com.sap.b1i.utilities.SAXDocBase;
import com.sap.b1i.utilities.SAXDocRetriever;
import com.sap.b1i.utilities.SAXDocXPath;
import com.sap.b1i.utilities.UtilException;
import com.sap.b1i.utilities.XMLHandler;

import java.util.Vector;

/**
*	This class realizes a branch bizatom. For every configured XPath expression with a
* non-empty result, the result is wrapped into an XML message and sent to the respective
* output port. The last output port receives the original message if no expression
* produced a result or if triggerAlways is set.
*/
class BranchAtom extends BizAtom {
	private BizProcMessage	gDataIn = null;
	private Vector					gDataOut = null;
	private String[]				XPathExpr;
	private String					nsList;
	private XMLHandler			xmlHndl;
	private SAXDocXPath			sDoc;
	private boolean				triggerAlways;

	/**
	*	CTor. Creates a new instance of this bizatom.
	*/
	BranchAtom(String key, String[] XPathExpr, String nsList, boolean triggerAlways) throws BizProcException {
		super(AtomDefn.BRANCH, key);
		this.XPathExpr = XPathExpr;
		this.nsList = nsList;
		this.triggerAlways = triggerAlways;

		// the following instances will be around for the whole lifetime of the bizatom object
		xmlHndl = new XMLHandler();
		try {
			// One XPath document is created per atom and reused across process calls, with the
			// expressions registered once.
			sDoc = new SAXDocXPath(xmlHndl, true, false);
		} catch(UtilException e) {
			throw new BizProcException(e);
		}
		sDoc.setNSList(nsList);
		for(int i=0;i<XPathExpr.length;i++) {
			sDoc.addXPathExpression(XPathExpr[i]);
		}
	}

	/**
	* stores the dataset in a private member.
	*/
	@Override
	void addInput(BizProcMessage data, String index, BizStoreAccessor acc) throws BizProcException {
		gDataIn = data;
	}

	/**
	* returns the document associated with the given port.
	*/
	@Override
	BizProcMessage getOutput(int index, BizStoreAccessor acc) throws BizProcException {
		// Port i holds the result of expression i; the last port, at XPathExpr.length, holds the
		// original message or null.
		try {
			BizProcMessage ret = (BizProcMessage) gDataOut.elementAt(index);
			return ret;
		}
		catch(ArrayIndexOutOfBoundsException ex) {
			throw new BizProcException(ex);
		}
	}

	/**
	* Looks for the values of the various XPath expressions, and copies the expressions result to the
	* respective branches, if not empty.
	*/
	@Override
	void process(BizStoreAccessor acc, boolean isProtected) throws BizProcException {
		// A fresh Vector stops outputs from a previous call from leaking into this one.
		gDataOut = new Vector(); // create a new Vector for every process call
		boolean hasValidOutput = false;
		try {
			setProtected(isProtected);
			byte[] inFile = gDataIn.getMSGPayload();
			// The input's encoding is written into the XML declaration of every branch output.
			EncodingDeterminator enc = new EncodingDeterminator(inFile);
			sDoc.process(inFile);
			for(int i=0;i<XPathExpr.length;i++) {
				StringBuffer doc = null;
				boolean hasContent = false;
				SAXDocBase.ResultIterator res = sDoc.getXPathExpressionResult(XPathExpr[i]);
				// Only the first result of each expression is used.
				if(res.hasNext()) {
					SAXDocRetriever.ResultPlusNSList rpnl = (SAXDocRetriever.ResultPlusNSList) res.next();
					doc = rpnl.result;
					if(doc.length() > 0) {
						hasContent = true;
					}
				}

				if(hasContent) {
					gDataOut.add(new BizProcMessage(mkXMLMsg(doc, enc.getEncoding()), "xml"));
					hasValidOutput = true;
				}
				else gDataOut.add(null);
			}

			// With two expressions where only the second matches and triggerAlways is false, the
			// output is [null, msg, null].
			if(hasValidOutput && (triggerAlways == false)) {
				gDataOut.add(null);
			}
			else {
				gDataOut.add(gDataIn);
			}
		}
		catch(UtilException e) {
			throw new BizProcException(e);
		}
		finally {
			// Runs on success and on error.
			super.process(); // do this in any case, also on error
		}
	}

	/**
	*	Reset for re-use. Removes the references to some big objects such as the input and output datasets.
	*/
	@Override
	void reset() {
		// only set some references to null to free the storage.
		gDataIn = null;
		gDataOut = null;
	}

	private StringBuffer mkXMLMsg(StringBuffer markup, String encoding) {
		StringBuffer ret = new StringBuffer(markup.length() + 100);
		ret.append("<?xml version=\"1.0\" encoding=\"");
		ret.append(encoding);
		ret.append("\"?>");
		ret.append(markup.toString());
		return ret;
	}
}
