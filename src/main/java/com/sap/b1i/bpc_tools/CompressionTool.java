package com.sap.b1i.bpc_tools;

import com.sap.b1i.bizprocessor.BizProcMessage;
import com.sap.b1i.bizprocessor.Callable;
import com.sap.b1i.utilities.Base64;

import java.sql.Connection;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Compresses (gzips) and uncompresses (ungzips) the payload with base 64
 * encoding.
 */
public class CompressionTool implements Callable {

	private Base64 b64 = new Base64();

	public boolean call(Properties inProps, BizProcMessage inMsg,
			Properties outProps, BizProcMessage outMsg, Connection conn,
			String jobID) throws Exception {

		// nothing to do without an input message
		if (inMsg == null)
			return true;

		// "uzip" uncompresses, anything else compresses
		String op = inProps.getProperty("ct.operation");
		// A missing or unrecognised "ct.operation" compresses; only the exact, case-sensitive
		// value "uzip" uncompresses.
		if (op == null)
			doGZIP(inProps, inMsg, outMsg);
		else {
			if (op.equals("uzip"))
				doUZIP(inProps, inMsg, outMsg);
			else
				doGZIP(inProps, inMsg, outMsg);
		}
		return true;
	}

	private void doGZIP(Properties inProps, BizProcMessage inMsg,
			BizProcMessage outMsg) throws Exception {
		// push the configuration down the call chain
		Enumeration en = inProps.propertyNames();
		String curr;
		while (en.hasMoreElements()) {
			curr = (String) en.nextElement();
			// Only keys with the "gz." prefix are copied onto the message, so the gzip conversion
			// sees its own settings and none of the other step properties.
			if (curr.startsWith("gz."))
				inMsg.setProperty(curr, inProps.getProperty(curr));
		}
		// run the compression
		inMsg.convert2PayloadType("gz", null);
		// do the b64 operation
		StringBuffer base = b64.encode(inMsg.getMSGPayload());
		// Base64 text is plain ASCII, so ISO-8859-1 turns each character into exactly one byte.
		byte[] base2 = base.toString().getBytes("ISO-8859-1");
		outMsg.setMsgPayload(base2, "b64");
		outMsg.convert2PayloadType("xml", null);
	}

	private void doUZIP(Properties inProps, BizProcMessage inMsg,
			BizProcMessage outMsg) throws Exception {
		// decode b64
		inMsg.convert2PayloadType("b64", null);
		byte[] decoded = b64.decode(inMsg.getTextualPayload(null, "ISO-8859-1"));
		// The decoded bytes are labelled "gz", so the later conversion to xml does the
		// decompression, and the "gz." settings must be set on outMsg before that call.
		outMsg.setMsgPayload(decoded, "gz");
		// push the configuration down the call chain
		Enumeration en = inProps.propertyNames();
		String curr;
		while (en.hasMoreElements()) {
			curr = (String) en.nextElement();
			if (curr.startsWith("gz."))
				outMsg.setProperty(curr, inProps.getProperty(curr));
		}
		// run the decompression
		outMsg.convert2PayloadType("xml", null);
	}

	public boolean usesJDBC() {
		return false;
	}

	public boolean isThreadSafe() {
		return true;
	}

	public void mustDestroy() {
	}

}
