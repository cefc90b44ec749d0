/*
 * Transforms an incoming message by one of three routes: a stylesheet compiled from the store at
 * construction, an XPath that pulls a stylesheet out of each input message, or a group of scripts;
 * with none of these set, the input is handed on unchanged. process() stores the accessor and
 * properties in fields and runs run() through BigStackExecutor. run() writes gDataOut or records a
 * Throwable in occuredTh, which process() then rethrows. loadDocument resolves included documents
 * through the factory and works only while acc is set, which is during compilation or processing.
 * Callers go addInput, process, getOutput, then reset.
 */
package com.sap.b1i.bizprocessor;

import com.sap.b1i.dblayer.DBLayer;
import com.sap.b1i.utilities.BigStackExecutor;
import com.sap.b1i.utilities.PackageLogger;
import com.sap.b1i.utilities.UtilException;
import com.sap.b1i.utilities.XMLHandler;
import com.sap.b1i.utilities.XMLHandlerSupplier;
import com.sap.b1i.utilities.XMLTagAssembler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

/**
 * Implements XMLHandlerSupplier so the XML handler can call back into loadDocument and handleCmd,
 * and Runnable so the transformation body can be handed to BigStackExecutor.
 */
public class XformAtom extends BizAtom implements XMLHandlerSupplier, Runnable {
	private XMLHandler xmlHdl = null;
	private XMLHandler.DocumentManipulator gDocManipulator1 = null;
	private XMLHandler.DocumentManipulator gDocManipulator2 = null;
	private BizProcMessage gDataIn = null;
	private BizProcMessage gDataOut = null;
	/**
	 * Volatile because it is set in process() and read by run(), which may execute on another
	 * thread; it is non-null only during CTor and process().
	 */
	private volatile BizStoreAccessor acc = null;
	private BFProperties props = null;
	private XformAtFactory fac = null;
	private int stackSize = 0; // calc big stack with this size. 0 means: no new thread!!
	private boolean reportError = false;
	private boolean passThrough = false;
	private boolean isInlined = false;
	/**
	 * Carries a failure out of run(), which cannot throw checked exceptions, back to process().
	 */
	private volatile Throwable occuredTh = null;
	private String stylesheetName = "";
	private CPHandler cph = new CPHandler();
	/**
	 * True only while CTor compiles the stylesheet; loadDocument then decodes every loaded
	 * document with cph.
	 */
	private boolean inInit = false;
	/**
	 * Stylesheet names handed to Scriptor.initialize; it grows as loadDocument fetches further
	 * .xsl documents.
	 */
	private Vector<String> embeddingXSL = new Vector<String>();
	/**
	 * A non-null value selects script mode in run() instead of a transformation.
	 */
	private String[] scripts = null;
	private GlobalMessageLevelScriptObjectProvider[] scrProviders = null;

	private static final String PLTC_NS = "{urn:com.sap.b1i.bizprocessor:pltdefinition}";

	/**
	 * Leaves both xmlHdl and scripts null, so process() simply forwards the input message; new
	 * Boolean(...) yields true only for "true" in any case, and null gives false.
	 */
	XformAtom(String key, String passThrough, XformAtFactory fac) throws BizProcException
	{
		super(AtomDefn.XFORM, key);
		this.passThrough = new Boolean(passThrough).booleanValue();
		this.fac = fac;
	}

	XformAtom(String key, BizProcMessage xformRule, int XSLProfile, String stackSize, String reportError, String passThrough, BizStoreAccessor acc, XformAtFactory fac) throws BizProcException
	{
		super(AtomDefn.XFORM, key);
		byte[] xformB = xformRule.getMSGPayload();
		this.stylesheetName = xformRule.getURI();
		// Drops the first nine characters of the URI; a URI shorter than that throws
		// StringIndexOutOfBoundsException.
		this.embeddingXSL.add(this.stylesheetName.substring(9));
		xformB = cph.handle(xformB);
		CTor(xformB, XSLProfile, stackSize, reportError, passThrough, acc, fac);
	}

	XformAtom(String key, String xp_inlined, String nsList, int XSLProfile, String stackSize, String reportError, String passThrough, BizStoreAccessor acc, XformAtFactory fac) throws BizProcException
	{
		super(AtomDefn.XFORM, key);
		if (nsList == null) nsList = "";
		// The generated stylesheet only copies the nodes selected by xp_inlined; execXslt applies
		// it to each input and compiles the result as the real stylesheet.
		byte[] xformB = mkInlinedRuleExtractor(xp_inlined, nsList);
		this.isInlined = true;
		CTor(xformB, XSLProfile, stackSize, reportError, passThrough, acc, fac);
		// Assigned after CTor, so the compile inside CTor still sees the field's initial value.
		this.stylesheetName = "inlined:"+xp_inlined;
	}

	XformAtom(String key, String[] scripts, String stackSize, String passThrough, BizStoreAccessor acc, XformAtFactory fac) throws BizProcException
	{
		super(AtomDefn.XFORM, key);
		// A non-numeric stackSize leaves the field at 0.
		try { this.stackSize = Integer.parseInt(stackSize); } catch (NumberFormatException ex) {}
		this.passThrough = new Boolean(passThrough).booleanValue();
		this.acc = acc;
		this.fac = fac;
		this.scripts = scripts;
		this.scrProviders = BizProcessor.setGlobalMessageLevelScriptObjects(null);
	}

	private void CTor(byte[] xformRule, int XSLProfile, String stackSize, String reportError, String passThrough, BizStoreAccessor acc, XformAtFactory fac) throws BizProcException
	{
		try { this.stackSize = Integer.parseInt(stackSize); } catch (NumberFormatException ex) {}
		this.reportError = new Boolean(reportError).booleanValue();
		this.passThrough = new Boolean(passThrough).booleanValue();
		try {
			// acc and inInit are set only for the compile so includes can be loaded; the finally
			// block clears acc, so later loadDocument calls outside process() throw IOException.
			this.inInit = true;
			this.acc = acc;
			this.fac = fac;
			this.xmlHdl = new XMLHandler(this, XSLProfile);
			this.gDocManipulator1 = this.xmlHdl.getDocumentManipulator(false, xformRule, stylesheetName);
			this.gDocManipulator1.earlyInit();
		} catch (UtilException ex) {
			throw new BizProcException(ex);
		} finally {
			this.inInit = false;
			this.acc = null;
		}
	}

	/**
	 * nsList is inserted verbatim into the xsl:stylesheet start tag, so it must hold attribute
	 * text such as namespace declarations; xp_inlined is inserted unescaped inside a double-quoted
	 * select attribute.
	 */
	private byte[] mkInlinedRuleExtractor(String xp_inlined, String nsList)
	{
		StringBuffer rule = new StringBuffer();
		rule.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		rule.append("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" ");
		rule.append(nsList);
		rule.append("><xsl:template match=\"/\"><xsl:copy-of select=\"");
		rule.append(xp_inlined);
		rule.append("\"/></xsl:template></xsl:stylesheet>");
		try {
			String ret = rule.toString();
			return ret.getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			return null;
		}
	}

	// ->public interface XMLHandlerSupplier
	boolean allowReuse()
	{
		// A null handler (pass-through or script mode) allows reuse.
		if (xmlHdl == null) return true;
		if (xmlHdl.getEffectiveProfile() == 2)
			return false;     // javax transformations are never thread save
		else
			return true;
	}

	int getEffectiveProfile()
	{
		// With no handler, reports profile 2, the same value that makes allowReuse return false.
		if (xmlHdl == null) return 2;
		return xmlHdl.getEffectiveProfile();
	}

	public byte[] loadDocument(String uri, String base, StringBuffer nuri) throws IOException
	{
		// Fails whenever no accessor is attached, that is outside construction and processing.
		if (acc == null) throw new IOException();
		if (base == null) base = "";
		BizStoreURI buri = null;
		try {
			String effUri = uri;
			// An empty uri refers to the base document itself; effUri then equals base, so the
			// loaded bytes are decoded below.
			if (uri.length() == 0) effUri = base;
			buri = fac.mkAcceptableURI(effUri, base, nuri);
			if (uri.endsWith(".xsl")) {
				String cUri = buri.getUnifiedURI(true);
				embeddingXSL.add(cUri);
			}
			byte[] ret = fac.loadDocument(buri, props, acc, true);
			boolean doDecode = false;
			if (inInit) doDecode = true;
			if (effUri.equals(base)) doDecode = true;
			if (doDecode) ret = cph.handle(ret);
			return ret;
		} catch (BizProcException ex) {
			// The interface allows only IOException, so the BizProcException is attached as its
			// cause.
			IOException ex2 = new IOException();
			ex2.initCause(ex);
			throw ex2;
		}
	}

	/**
	 * "logging" and "warning" are logged and return true; "softex" and "hardex" throw a
	 * BizProcException whose boolean is later read back by mkErrOutput via retryRecommended. Other
	 * commands go to BizProcessor.commands, or return false if none is registered.
	 */
	public boolean handleCmd(String command, String arguments) throws Throwable
	{
		if (command.equals("logging")) {
			logger.log(Level.INFO, arguments);
			return true;
		} else if (command.equals("warning")) {
			logger.log(Level.WARNING, arguments);
			return true;
		} else if (command.equals("softex")) {
			BizProcException ex = new BizProcException(arguments, true);
			throw ex;
		} else if (command.equals("hardex")) {
			BizProcException ex = new BizProcException(arguments, false);
			throw ex;
		} else {
			InternalCommandProvider prov = BizProcessor.commands;
			if (prov !=null) {
				return prov.handleCmd(command, arguments);
			}
			return false;
		}
	}
	// <-public interface XMLHandlerSupplier

	// ->class BizAtom
	void addInput(BizProcMessage data, String index, BizStoreAccessor acc) throws BizProcException
	{
		// Only the last input is kept; the index is ignored.
		this.gDataIn = data;
	}

	BizProcMessage getOutput(int index, BizStoreAccessor acc) throws BizProcException
	{
		try {
			// Needs a preceding process(); the result is wrapped together with the original input
			// through OutputAtom.mkResultDoc under the "xform" tag.
			if (passThrough) {
				// if passThrough is wanted, embed the xslt resultMessage into the original message
				final byte[] outMsgI = gDataOut.getMSGPayload();
				final byte[] outMsgO = OutputAtom.mkResultDoc(gDataIn.getMSGPayload(), outMsgI, "xform");
				gDataOut.setMsgPayload(outMsgO, gDataOut.getPayloadType());
			}
		} catch(Throwable th) {
			throw new BizProcException(th);
		}
		return gDataOut;
	}

	void process(BizStoreAccessor acc, BFProperties props, boolean isProtected) throws BizProcException
	{
		try {
			setProtected(isProtected);
			this.occuredTh = null;
			this.acc = acc;
			this.props = props;
			// Output is the very same input object, not a copy.
			if (xmlHdl == null && this.scripts == null) {
				// this is the XformAtom case with no input transformation at all.
				gDataOut = gDataIn;
				return;
			} else {
				if (scripts == null) {
					logger.log(Level.CONFIG, "141", stylesheetName);
				} else {
					if (logger.isLoggable(Level.CONFIG)) {
						StringBuffer sGrp = new StringBuffer();
						for (int i=0; i<scripts.length; i++) {
							sGrp.append(scripts[i]);
							sGrp.append(" ");
						}
						logger.log(Level.CONFIG, "164", sGrp.toString());
					}
				}
				// Runs run() with the configured stack size; since run() swallows everything, a
				// recorded Throwable is rethrown here so the catch blocks below handle it.
				BigStackExecutor.execute(this, stackSize);
				if (this.occuredTh != null) {
					throw occuredTh;
				}
			}
		} catch(BizProcException ex) {
			// With reportError set, the failure becomes an error document as output instead of an
			// exception; the script constructor never sets it, so scripts always throw.
			if (!reportError) throw ex;
			gDataOut = mkErrOutput(ex);
			return;
		} catch (Throwable th) {
			if (!reportError) throw new BizProcException(th);
			gDataOut = mkErrOutput(th);
			return;
		} finally {
			// Runs on every path, including the early pass-through return, so no accessor or
			// properties outlive the call.
			super.process();
			this.acc = null;
			this.props = null;
			this.occuredTh = null;
		}
	}
	// <-class BizAtom

	// ->public interface Runnable
	public void run()
	{
		if (scripts == null) {
			// Xslt Transformation case
			execXslt();
		} else {
			// script execution case
			execScript();
		}
	}
	// <-public interface Runnable

	private void execXslt()
	{
		try {
			String luKey = acc.getJobID();
			// The executing thread may be new, so it joins the job's logging unit before any work
			// logs.
			if (luKey != null) PackageLogger.addThreadToLoggingUnit(luKey);
			String[] embeddingXSLs = new String[0];
			embeddingXSLs = embeddingXSL.toArray(embeddingXSLs);
			Scriptor.initialize(this.acc, embeddingXSLs);
			// Inlined mode first extracts a stylesheet from the input with the wrapper, then
			// compiles and applies it to the same input.
			if (isInlined) {
				byte[] currSheet = gDocManipulator1.transformDocument2Array(gDataIn.getMSGPayload());
				gDocManipulator2 = xmlHdl.getDocumentManipulator(false, currSheet, "");
				setBFProperties(gDocManipulator2);
				performPayloadXform(gDocManipulator2);
			} else {
				setBFProperties(gDocManipulator1);
				performPayloadXform(gDocManipulator1);
			}
		} catch (Throwable th) {
			this.occuredTh = th;
		} finally {
			Scriptor.cleanup();
			// The per-message stylesheet is discarded so the next message compiles its own.
			this.gDocManipulator2 = null;
		}
	}

	private void execScript()
	{
		Vector<MessageLevelScriptObject> msgLevelScriptObjects = new Vector<MessageLevelScriptObject>();
		String scgName = null;
		try {
			String luKey = acc.getJobID();
			if (luKey != null) PackageLogger.addThreadToLoggingUnit(luKey);
			Scriptor scriptor = Scriptor.getScriptor();
			String[] embeddingXSLs = new String[0];
			Scriptor.ScriptGroup scg = scriptor.getScriptGroup(scripts, embeddingXSLs, acc);
			Scriptor.ScriptExecutor sce = scg.getScriptExecutor();
			// put all properties of current message into local Property object ...
			Properties inPropsJ = new Properties();
			// Copies the message properties into a plain Properties object for the scripts and
			// providers.
			String[] inPropNames = props.enumProperties(1);
			for(int i=0; i<inPropNames.length; i++) {
				inPropsJ.setProperty(inPropNames[i], props.getProperty(inPropNames[i]));
			}
			// create Scriptobject and put it into scriptor
			final ScriptIO scriptIO = new ScriptIO(inPropsJ, gDataIn, acc);
			sce.putObject("scriptIO", scriptIO);
			// put global Scriptobjects into scriptor
			GlobalMessageLevelScriptObjectProvider[] providers = BizProcessor.setGlobalMessageLevelScriptObjects(null);
			scgName = scg.toString();
			for (int i=0; i<providers.length; i++) {
				GlobalMessageLevelScriptObjectProvider curr = providers[i];
				String varName = curr.provideGlobalVarName(inPropsJ);
				MessageLevelScriptObject varValue = curr.provideMessageLevelScriptObject(inPropsJ, scgName);
				msgLevelScriptObjects.add(varValue);
				sce.putObject(varName, varValue);
			}
			sce.executeScript();
			gDataOut = scriptIO.getConvertedOutMessage();
		} catch (Throwable th) {
			this.occuredTh = th;
		} finally {
			// release script objects
			if (scgName != null) {
				int len = msgLevelScriptObjects.size();
				for(int i=0; i<len; i++) {
					MessageLevelScriptObject curr = msgLevelScriptObjects.get(i);
					curr.release();
				}
			}
		}
	}

	private void performPayloadXform(XMLHandler.DocumentManipulator curr) throws UtilException, BMException
	{
		byte[] doc = curr.transformDocument2Array(gDataIn.getMSGPayload());
		// An empty transformation result yields a message built with the no-argument constructor
		// rather than an empty payload.
		if (doc.length == 0) {
			gDataOut = new BizProcMessage();
		} else {
			gDataOut = new BizProcMessage(doc);
		}

		// The stylesheet's doctype-system output property carries a property string; when it is
		// non-empty, it becomes the output message's properties.
		String propListS = curr.getOutputProperty("doctype-system");
		if (propListS != null && propListS.length() > 0) {
			BFProperties propList = new BFProperties(propListS);
			gDataOut.setBFProperties(propList);
		}
	}

	private BizProcMessage mkErrOutput(Throwable th) throws BMException
	{
		// Only a UtilException whose cause is a BizProcException recommending retry counts as
		// soft; any other Throwable, including a BizProcException passed in directly, is reported
		// as hard.
		boolean softEx = false;
		if (th instanceof UtilException) {
			Throwable cause = th.getCause();
			if (cause != null && cause instanceof BizProcException) {
				softEx = ((BizProcException)cause).retryRecommended();
			}
		}
		final byte[] oDoc = gDataIn.getMSGPayload();
		// Builds bfa:xform holding the original input in bfa:in_doc and a bfa:exception element
		// with type and userdef attributes plus message, usermsg and innermsg children; the buffer
		// size is the input length plus 1000.
		final XMLTagAssembler xml = new XMLTagAssembler("bfa:xform", "UTF-8", "xmlns:bfa=\"urn:com.sap.b1i.bizprocessor:bizatoms\" schemaversion=\"1.0\"", oDoc.length+1000);
		final XMLTagAssembler doc = xml.attachTag("bfa:in_doc");
		doc.appendDocument(oDoc, true);
		doc.close();
		final XMLTagAssembler exc = xml.attachTag("bfa:exception");
		exc.appendAttribute("type", softEx == true ? "soft":"hard");
		String userDefMsg = BizProcException.extractUserDefMessage(th);
		String innerMsg = BizProcException.extractInnerMessage(th);
		exc.appendAttribute("userdef", (userDefMsg == null) ? "false" : "true");
		XMLTagAssembler msg = exc.attachTag("bfa:message");
		msg.appendContent(th.toString());
		msg.close();
		XMLTagAssembler usr = exc.attachTag("bfa:usermsg");
		if (userDefMsg != null) usr.appendContent(userDefMsg);
		usr.close();
		XMLTagAssembler inner = exc.attachTag("bfa:innermsg");
		if (innerMsg != null) inner.appendContent(innerMsg);
		inner.close();
		exc.close();
		xml.close();
		return new BizProcMessage(xml.getResult(), "xml");
	}

	private void setBFProperties(XMLHandler.DocumentManipulator curr) throws UtilException
	{
		// Clearing first keeps parameters from a previous message from leaking into this one.
		curr.clearParameters();

		synchronized (props) {
			String[] propList = props.enumProperties(1);
			for (int i = 0; i < propList.length; i++) {
				String currProp = propList[i];
				// A leading dash is dropped from the parameter name, so "-x" sets parameter x,
				// while the value is still read under the original name below.
				if (currProp.startsWith("-")) currProp = currProp.substring(1);
				// The bpc.connection parameter receives the accessor's JDBC Connection object
				// instead of the property's string value.
				if (currProp.equals("bpc.connection")) {
					DBLayer.DBConnection dbConn = acc.getConnection();
					Connection conn = dbConn.getConnection();
					curr.setParameter(currProp, conn);
				} else {
					curr.setParameter(currProp, props.getProperty(propList[i]));
				}
			}
		}
	}

	void reset()
	{
		// Drops only the message references; the compiled stylesheet and settings stay for reuse.
		gDataIn = null;
		gDataOut = null;
	}

}
