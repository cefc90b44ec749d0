/*
 * Turns a bizflow or bizflow2 definition element into a graph of AtomDefn objects that are linked
 * by path-id strings. The graph is held in three lookups: atoms by name, the one consumer of each
 * in-path, and the set of all produced out-paths. The constructor works in a fixed order: it
 * parses the URI, checks the header, hooks a start atom and any input validation atom, and reads
 * every atom. It then verifies that each in-path has a producer and that at most one out-path
 * dangles, and hooks the output atom on that dangling path. A path string is a four-digit id plus
 * a letter: b is a plain hand-over, while a and c mark the segments before and after an inserted
 * validation atom. The runtime walks the graph from get1stAtomDefn by passing each out-path to
 * getNextAtomDefn, and every definition error leaves through throwEx as a BizFlowException that
 * carries the flow name.
 */
package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.FileHelper;
import com.sap.b1i.utilities.MyDOM;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * Parses a BizFlow definition into atom definitions (AtomDefn) which are
 * linked to each other by their in- and out-paths.
 */
class BizFlowConfiguration {
	// file informations
	private String      uri;         // query-URI
	/**
	 * Text between the first and second slash of the URI, for example "ds" for "/ds/grp/x"; for
	 * "/ds" it is also "ds".
	 */
	private String      dataset;     // extracted from URI: "/ds-name/..."
	/**
	 * Stays empty unless a slash follows the group, so "/ds/grp/x" gives "grp" but "/ds/grp" gives
	 * "".
	 */
	private String      group = "";  // extracted from URI: "/ds-name/group-name/..."
	/**
	 * Read before any check, so every exception and log entry built by throwEx and log can carry
	 * it.
	 */
	private String      name;        // taken from the bizflow tag
	// errXsl-Attributes we must buffer ...
	private String      errXsl          = "";  // com.sap.b1i.bizprocessor:bfdefinition#bfxp_errXsl
	private String      errXslNsList    = ""; // com.sap.b1i.bizprocessor:bfdefinition#nslist
	/**
	 * evalAtoms restores this default whenever the bizatoms element leaves XSLprofile empty.
	 */
	private String      errXslProfile   = "sapxml";  // com.sap.b1i.bizprocessor:bfdefinition#XSLprofile
	/**
	 * Both property arrays are built by evalProperties, which returns an empty array rather than
	 * null for a missing propertylist; toString iterates them without checks.
	 */
	private BFPropDef[] bfPropertiesIn  = null;
	private BFPropDef[] bfPropertiesOut = null;
	// atom-stack informations
	private String      nsList;         // current nslist Attribute
	/**
	 * Set only by hookInputAtom and returned by get1stAtomDefn as the entry of the graph.
	 */
	private AtomDefn    startAtom       = null;
	/**
	 * -1 means no dangling out-path has been found yet; check4Consistency stores the id of the
	 * single out-path that no atom consumes, for example 7 for "0007b", and bpc.output is hooked
	 * on it.
	 */
	private int         exitID          = -1;  // to detect final paths
	/**
	 * Id source for the nested model: getPaths raises it for each out-path and reads its current
	 * value for an in-path, so an atom's input is the output of the atom read just before it.
	 */
	private int         pathCounter     = 0;
	/**
	 * TreeMap from atom name to AtomDefn; hookInAtom rejects duplicate names, and toString lists
	 * the atoms sorted by name.
	 */
	private TreeMap     atomNames       = new TreeMap();
	/**
	 * Maps each in-path string to the one atom that consumes it; getNextAtomDefn walks the flow
	 * through this map.
	 */
	private TreeMap     inPathMap       = new TreeMap();
	/**
	 * Every out-path string produced by any atom; hookInAtom allows each one only once.
	 */
	private TreeSet     outPathSet      = new TreeSet();
	private BPLogger   logger;
	private static final Level LOGLEVEL = Level.FINER;

	// construct & analyze BizFlow definition
	BizFlowConfiguration(String uri, Element bfDefn, boolean isProtected) throws BizProcException 
	{
		// Created first because log and isLoggable are used throughout the parsing below.
		logger = new BPLogger(isProtected);
		this.uri = uri;

		// URI-Detail Analysis
		dataset = uri.substring("/".length());
		// After the leading character is dropped, the text up to the next slash is the dataset,
		// and the text between that slash and a further one is the group: "/ds/grp/x" gives "ds"
		// and "grp", and "/ds/grp" gives "ds" and an empty group.
		int nextSlash = dataset.indexOf('/');
		if (nextSlash != -1) {
			String remainder = dataset.substring(nextSlash + "/".length());
			dataset = dataset.substring(0, nextSlash);
			nextSlash = remainder.indexOf('/');
			if (nextSlash != -1) {
				group = remainder.substring(0, nextSlash);
			}
		}

		// BizFlow Header-Definition
		name = bfDefn.getAttribute("name");
		
		// pre-check
		String active = bfDefn.getAttribute("active");
		if (active == null) {
			throwEx(87, null, null);
		}

		// Only the exact text "true" passes; an absent attribute arrives from DOM as an empty
		// string and ends in error 87 as well.
		if (active.equals("true") == false) {
			throwEx(87, null, null);
		}
		
		String schemaVersion = bfDefn.getAttribute("schemaversion");
		if (schemaVersion == null) {
			throwEx(88, "schemaversion", "(missing)");
		}

		// Only schema version "1.0" is accepted, and the value found is attached to the exception.
		if (schemaVersion.equals("1.0") == false) {
			throwEx(88, "schemaversion", schemaVersion);
		}
		
		// logging info
		log("039", "");

		// BizFlow "interface" Definition
		Node ifNode = MyDOM.get1stElementByTagNameNS(bfDefn, "urn:com.sap.b1i.bizprocessor:bfdefinition", "interface");
		// The interface element is required because inbound and outbound are both looked up inside
		// it.
		if (ifNode == null) {
			throwEx(89, "element", "interface");
		}
		
		// nsList
		nsList = MyDOM.getAttributeVal(ifNode, "nslist");
		if (nsList == null) {
			nsList = "";
		}
		
		// logging info
		log("041", nsList);

		// BizFlow inbound Definition
		Node inbound = MyDOM.get1stElementByTagNameNS((Element) ifNode, "urn:com.sap.b1i.bizprocessor:bfdefinition", "inbound");
		if (inbound == null) {
			throwEx(89, "element", "inbound");
		}

		// BizFlow input Properties
		Node bfpINode = MyDOM.get1stElementByTagNameNS((Element) inbound, "urn:com.sap.b1i.bizprocessor:bfdefinition", "propertylist");
		// A missing propertylist gives a null node, which evalProperties turns into an empty
		// array.
		bfPropertiesIn = evalProperties((Element) bfpINode);
	
		// Input Validation
		Node input_vp = MyDOM.get1stElementByTagNameNS((Element) inbound, "urn:com.sap.b1i.bizprocessor:bfdefinition", "validation_point");
		// The input atom is hooked before its validation atom, and its out-path depends on whether
		// the point is active: with an active point it is "0000a", which the atom
		// "bpc.input_vp_0000" carries on to "0000b"; without one it is "0000b" directly.
		if (input_vp != null) {
			hookInputAtom(isVPActive(input_vp));                           // set input path to -10000 if active
			evalValidationPoint(input_vp, "bpc.input", "0000", false, nsList);
		}
		else {
			hookInputAtom(false);
		}
		// BizFlow Atoms Definition
		evalAtoms(bfDefn);

		// check the BF-Definition on simple logical errors ...
		check4Consistency();

		// BizFlow outbound Definition
		Node outbound = MyDOM.get1stElementByTagNameNS((Element) ifNode, "urn:com.sap.b1i.bizprocessor:bfdefinition", "outbound");
		// Outbound is read only after check4Consistency, so exitID already names the single
		// dangling out-path, and bpc.output plus its validation atom stay outside that check.
		if (outbound == null) {
			throwEx(89, "element", "outbound");
		}

		// BizFlow output Properties
		Node bfpONode = MyDOM.get1stElementByTagNameNS((Element) outbound, "urn:com.sap.b1i.bizprocessor:bfdefinition", "propertylist");
		bfPropertiesOut = evalProperties((Element) bfpONode);
		
		// Output Validation
		Node output_vp = MyDOM.get1stElementByTagNameNS((Element) outbound, "urn:com.sap.b1i.bizprocessor:bfdefinition", "validation_point");
		// The output validation atom is created first, and its return value decides the output
		// atom's in-path. With exitID 7 and an active point, the validation atom maps "0007b" to
		// "0007c" and bpc.output consumes "0007c"; otherwise bpc.output consumes "0007b". A "nil"
		// valdebugonly adds nothing and returns false.
		if (output_vp != null) {
			boolean isActive = evalValidationPoint(output_vp, "bpc.output", toIdStr(exitID), true, nsList); 
			hookOutputAtom(isActive, exitID);
		}
		else {
			hookOutputAtom(false, exitID);
		}
	}

	private void evalAtoms(Element bfDefn) throws BizProcException
	{
		// The bizatoms element is mandatory; besides the atoms, it carries the error-XSL settings
		// buffered below.
		Node atNode = MyDOM.get1stElementByTagNameNS(bfDefn, "urn:com.sap.b1i.bizprocessor:bfdefinition", "bizatoms");
		if (atNode == null) {
			throwEx(89, "element", "bizatoms");
		}
		
		// buffer the error-xslt
		errXsl          = ((Element)atNode).getAttribute("bfxp_errXsl");
		errXslProfile   = ((Element)atNode).getAttribute("XSLprofile");
		errXslNsList    = ((Element)atNode).getAttribute("nslist");
		// Only the profile gets a default; errXsl and errXslNsList stay empty strings when absent.
		if (errXslProfile.length() == 0) {
			errXslProfile = "sapxml";
		}

		// The local name of the root element picks the path rules: bizflow reads explicit id
		// attributes, while bizflow2 derives ids from document order via pathCounter; any other
		// root is rejected.
		String bfKind = bfDefn.getLocalName();       // the distinction into bizflow/bizflow2
		if (bfKind.equals("bizflow")) {              // classic model
			evalFlow(atNode, true);
			return;
		}
		if (bfKind.equals("bizflow2")) {             // nested model
			evalFlow(atNode, false);
			return;
		}
		throwEx(89, "element", "bizflow(2)");
	}

	private void evalFlow(Node atNode, boolean classic) throws BizProcException
	{
		// Only direct element children are visited, and text or comment nodes are skipped. The
		// nested model depends on this document order, because each atom's in-path there is the
		// previous atom's out-path.
		NodeList bfAtoms = atNode.getChildNodes();
		int len = bfAtoms.getLength();
		for (int i=0; i<len; i++) {
			Node currN = bfAtoms.item(i);
			if (currN.getNodeType() == Node.ELEMENT_NODE) {
				addAtom((Element)currN, classic);
			}
		}
	}

	private void addAtom(Element atNode, boolean classic) throws BizProcException
	{
		// An element with an unknown local name matches none of the tests below and is ignored
		// without an error.
		String atType = atNode.getLocalName();

		// check for active attribute; skip atoms explicitly set inactive
		String active = atNode.getAttribute("active");
		// Only the explicit value "false" disables an atom. A disabled atom hooks no paths, so the
		// paths of its neighbours must still fit together, or check4Consistency fails.
		if (active != null && active.equals("false")) {
			if (isLoggable()) {
				String atName = atNode.getAttribute("name");
				if (atName == null) atName = "???";
				log("144", atName);
			}
			return;
		}

		if (atType.equals("xform")) {
			addXform(atNode, classic);
			return;
		}
		if (atType.equals("split")) {
			addSplit(atNode, classic);
			return;
		}
		if (atType.equals("join")) {
			addJoin(atNode, classic);
			return;
		}
		// A plain branch is always parsed with the classic path rules, even inside bizflow2, and
		// needs an explicit unbranch element. branch_unbranch always uses the nested rules and
		// creates its own unbranch.
		if (atType.equals("branch")) {
			addBranch(atNode, true);
			return;
		}
		if (atType.equals("branch_unbranch")) {      // branch with nested blocks and implicit unbranch
			addBranch(atNode, false);
			return;
		}
		if (atType.equals("unbranch")) {
			addUnbranch(atNode);
			return;
		}
		if (atType.equals("include")) {
			addInclude(atNode, classic);
			return;
		}
		if (atType.equals("persist")) {
			addPersist(atNode, classic);
			return;
		}
		if (atType.equals("call")) {
			addCall(atNode, classic);
			return;
		}
	}
	
	// add xform atom (XSLT rule, inlined rule or scripts)
	private void addXform(Element atNode, boolean classic) throws BizProcException
	{
		String atName = atNode.getAttribute("name");
		if (atName == null) {
			throwEx(89, "attribute", "name");
		}

		String nsList = atNode.getAttribute("nslist");
		if (nsList == null) {
			nsList = "";
		}
		
		// Mode 0 reads the single in-path and mode 1 the single out-path, and each must yield
		// exactly one id. In the classic model they come from the inpath and outpath children; in
		// the nested model they come from pathCounter.
		int[] inIds = getPaths(atNode, atName, 0, classic, nsList);
		if (inIds.length != 1) {
			throwEx(93, "atName", atName);
		}
		int[] outIds = getPaths(atNode, atName, 1, classic, nsList);
		if (outIds.length != 1) {
			throwEx(93, "atName", atName);
		}
		// A negative id from getPaths marks an active validation point; toIdStr then gives suffix
		// c on the in side and a on the out side.
		String[] inpaths  = new String[1];
		inpaths[0]  = toIdStr(inIds[0], true);
		String[] outpaths = new String[1];
		outpaths[0] = toIdStr(outIds[0], false);
		//
		// profile/scriptLang, stackSize, reporterror, xp_inlined, passThrough are passed as flags
		Node rule = MyDOM.get1stElementByTagNameNS(atNode, "urn:com.sap.b1i.bizprocessor:bfdefinition", "rule");  // mandatory!
		// The rule element is required. Its optional attribute becomes the AtomDefn optional flag
		// via new Boolean, which is true only for the text "true", ignoring case.
		if (rule == null) {
			throwEx(94, "atName", atName);
		}
		String optional = ((Element)rule).getAttribute("optional");
		if (optional == null) {
			throwEx(89, "attribute", "optional");
		}
		String XSLprofile = ((Element)rule).getAttribute("XSLprofile");
		if (XSLprofile == null) {
			XSLprofile = "";
		}
		// Absent attributes arrive as empty strings, so each one falls back to a default: profile
		// "sapxml", stackSize "0", reporterror "false", passThrough "false".
		if (XSLprofile.length()==0) {
			XSLprofile = "sapxml";
		}
		String stackSize = ((Element)rule).getAttribute("stackSize");
		if (stackSize == null) {
			stackSize = "";
		}
		if (stackSize.length()==0) {
			stackSize = "0";
		}
		String reporterror = ((Element)rule).getAttribute("reporterror");
		if (reporterror == null) {
			reporterror = "";
		}
		if (reporterror.length()==0) {
			reporterror = "false";
		}
		String passThrough = ((Element)rule).getAttribute("passThrough");
		if (passThrough == null) {
			passThrough = "";
		}
		if (passThrough.length()==0) {
			passThrough = "false";
		}
		//
		BFPropDef[] hrefIF = null;  // intended/fallback or script references
		// The rule sources have a precedence: a non-empty inlined xp_rule wins and leaves hrefIF
		// null; otherwise a scripting element supplies script references; otherwise intended and
		// fallback hrefs are required.
		String xp_inlined = "";
		Node inlined = MyDOM.get1stElementByTagNameNS2((Element) rule, "urn:com.sap.b1i.bizprocessor:bfdefinition", "inlined");  
		if (inlined != null) {
			String xpRule = ((Element)inlined).getAttribute("xp_rule");
			if (xpRule != null) {
				xp_inlined = xpRule;
			}
		}		
		String scriptLang = null;  
		if (xp_inlined.equals("")) { // scripting ignored in case of inlined  
			Node scripting = MyDOM.get1stElementByTagNameNS2((Element) rule, "urn:com.sap.b1i.bizprocessor:bfdefinition", "scripting");
			if (scripting != null) {
				scriptLang = ((Element)scripting).getAttribute("scriptLang");
				if (scriptLang == null) {
					throwEx(89, "attribute", "scriptLang");
				}
				// An empty scriptLang defaults to "javascript", and the language then takes the
				// place of the XSL profile in flag slot 0.
				if (scriptLang.length()==0) {
					scriptLang = "javascript";
				}
				hrefIF = evalScripts((Element) scripting);
			}
			else {
				hrefIF = evalIntendedFallback((Element) rule);
			}
		}
		//
		String[] xFlags = new String[5];    // profile or script language, stackSize, reporterror, inlined rule, passThrough
		// Slot 0 holds the script language when a scripting element was read and the XSL profile
		// otherwise, so the two never appear together.
		if (scriptLang == null) {
			xFlags[0] = XSLprofile;
		}
		else {
			xFlags[0] = scriptLang;
		}
		xFlags[1] = stackSize;
		xFlags[2] = reporterror;
		xFlags[3] = xp_inlined;
		xFlags[4] = passThrough;
		
		Node propertyList = MyDOM.get1stElementByTagNameNS((Element) rule, "urn:com.sap.b1i.bizprocessor:bfdefinition", "propertylist");  // optional
		BFPropDef[] properties;
		// Without a propertylist the atom gets an empty array, never null.
		if (propertyList == null) {
			properties = new BFPropDef[0];
		}
		else {
			properties = evalProperties((Element) propertyList);
		}
		AtomDefn xf = new AtomDefn(uri, AtomDefn.XFORM, atName, inpaths, outpaths, 
					xFlags, properties, atNode, nsList, hrefIF, new Boolean(optional));
		// hookInAtom registers the name and paths and throws on any duplicate, so it comes last,
		// after all parsing has succeeded.
		hookInAtom(xf);                                // adapts model ...
	}
	
	// add split
	private void addSplit(Element atNode, boolean classic) throws BizProcException
	{
		String atName = atNode.getAttribute("name");
		if (atName == null) {
			throwEx(89, "attribute", "name");
		}
		String nsList = atNode.getAttribute("nslist");
		if (nsList == null) {
			nsList = "";
		}
		
		int[] inIds = getPaths(atNode, atName, 0, classic, nsList);
		if (inIds.length != 1) {
			throwEx(93, "atName", atName);
		}
		// Mode 2 reads the out-path from outpath_xp in the classic model. In the nested model it
		// still takes a fresh pathCounter id but looks for validation_point_out.
		int[] outIds = getPaths(atNode, atName, 2, classic, nsList);
		if (outIds.length != 1) {
			throwEx(93, "atName", atName);
		}
		String[] inpaths  = new String[1];
		inpaths[0]  = toIdStr(inIds[0], true);
		String[] outpaths = new String[1];
		outpaths[0] = toIdStr(outIds[0], false);
		//
		// two XPaths; first for out-document extraction, second for common part
		String[] xps      = getXPaths(atNode, classic, "outdoc_extract");
		if (xps.length != 1) {
			throwEx(95, "atName", atName);
		}
		String[] xpaths    = new String[2];
		xpaths[0] = xps[0]; 
		// 
		if (classic) {
			xpaths[1] = ""; // the 2nd XPath is only for new model significant
		}
		else {
			// A nested split may carry common_part XPaths; only the first is used, and an empty
			// string marks that none was given.
			String[] cmn      = getXPaths(atNode, classic, "common_part");
			if (cmn.length == 0) {
				xpaths[1] = "";   // empty string for no common part set
			}
			else {
				xpaths[1] = cmn[0];
			}
		}
		// Both XPaths travel in the flag slot of AtomDefn, with extraction first and the common
		// part second.
		AtomDefn xf = new AtomDefn(uri, AtomDefn.SPLIT, atName, inpaths, outpaths, xpaths, null, atNode, nsList, null, false);
		hookInAtom(xf);                                // adapts model ...
	}
	
	// add join; delegates call
	private void addJoin(Element atNode, boolean classic) throws BizProcException
	{
		// Join shares the plain one-in, one-out parsing with persist; no flags are set because the
		// atom type is not PERSIST.
		addSimple1To1(atNode, AtomDefn.JOIN, classic);
	}
	
	// add branch; in the nested model the matching unbranch atom is created here as well
	private void addBranch(Element atNode, boolean classic) throws BizProcException
	{
		String atName = atNode.getAttribute("name");
		if (atName == null) {
			throwEx(89, "attribute", "name");
		}
		
		String nsList = atNode.getAttribute("nslist");
		if (nsList == null) {
			nsList = "";
		}
		
		// In both models a branch has exactly one in-path; in the nested model it reuses the
		// current pathCounter value.
		int[] inIds = getPaths(atNode, atName, 0, classic, nsList);
		if (inIds.length != 1) {
			throwEx(99, "atName", atName);
		}
		String[] inpaths  = new String[1];
		inpaths[0] = toIdStr(inIds[0], true);

		String[] outpaths = null;
		// A classic branch gets one out-path per outpath_xp element, followed by the single
		// otherwise out-path at the end; two conditions therefore give three out-paths with
		// otherwise last.
		if (classic) {
			int[] outIds = getPaths(atNode, atName, 4, classic, nsList);
			int[] otherwise = getPaths(atNode, atName, 3, classic, nsList);
			if (otherwise.length != 1) {
				throwEx(97, "atName", atName);
			}
			outpaths = new String[outIds.length + 1];
			for (int i = 0; i<outIds.length; i++) {
				outpaths[i] = toIdStr(outIds[i], false);
			}
			outpaths[outIds.length] = toIdStr(otherwise[0], false);
		}
		else {
			// branching begin ...
			NodeList paths = MyDOM.getElementsByTagNameNS(atNode, "urn:com.sap.b1i.bizprocessor:bfdefinition", "path");
			int len = paths.getLength();
			String ubName = mkUbName(atName);                // create unbranch-Name
			// One slot more than the path blocks, for the otherwise block; that slot is filled
			// even when the definition has no otherwise.
			int[] ubIds = new int[len + 1];                  // ubId-Array to build unbranch-node
			int[] outIds = new int[len + 1];                 // simple beginbranch Out-Ids; will be buffered as outpaths
			
			for (int i=0; i<len; i++) {
				Node currN = paths.item(i);
				int[] blockIds = evalBranchBlock(currN, atName, 4, nsList);     // eval path-content
				outIds[i] = blockIds[0];
				ubIds[i] = blockIds[1];
			}
			
			Node currN = MyDOM.get1stElementByTagNameNS2(atNode, "urn:com.sap.b1i.bizprocessor:bfdefinition", "otherwise");
			if (currN != null) {
				int[] blockIds = evalBranchBlock(currN, atName, 3, nsList);   // eval otherwise-content
				outIds[len] = blockIds[0];
				ubIds[len] = blockIds[1];
			}
			else {
				// Without otherwise, the branch output and the unbranch input share one fresh id.
				// Both are written with suffix b, so the fall-through goes straight from branch to
				// unbranch.
				outIds[len] = ++pathCounter;                 // no otherwise: an empty block's own path
				ubIds[len] = pathCounter;
			}
			outpaths  = new String[outIds.length];
			for (int i = 0; i<outIds.length; i++) {
				outpaths[i] = toIdStr(outIds[i], false);    // branch outputs =outpaths
			}
			// model unbranch ...
			String[] ubpaths= new String[ubIds.length];
			for (int i = 0; i<ubIds.length; i++) {
				ubpaths[i] = toIdStr(ubIds[i], true);      // unbranch inputs =inpaths
			}
			// The unbranch output takes the next pathCounter id, so atoms after the
			// branch_unbranch element chain onto the generated unbranch, not onto the branch.
			int[] ubOut = getPaths(atNode, ubName, 1, classic, nsList);           // unbranch output
			if (ubOut.length != 1) {
				throwEx(99, "atName", ubName);
			}
			String[] ubOutP = new String[1];
			ubOutP[0] = toIdStr(ubOut[0], false);
			// The generated unbranch has no element of its own, hence the null node and empty
			// nslist. It is hooked before the branch atom, under the name from mkUbName.
			AtomDefn xf = new AtomDefn(uri, AtomDefn.UNBRANCH, ubName, ubpaths, ubOutP, null, null, null, "", null, false);
			hookInAtom(xf);                                // adapts model ...
		}
		// create branch node
		String[] xpaths = getXPaths(atNode, classic, "path");
		// triggerAlways stays false unless an otherwise element has exactly "true"; it goes into
		// the same constructor argument that other atoms use for optional.
		boolean triggerAlways = false;
		Node oth = MyDOM.get1stElementByTagNameNS2(atNode, "urn:com.sap.b1i.bizprocessor:bfdefinition", "otherwise");
		if (oth != null) {
			String ta = ((Element)oth).getAttribute("triggerAlways");
			if ((ta != null) && (ta.equals("true"))) {
				triggerAlways = true;
			}
		}
		AtomDefn bx = new AtomDefn(uri, AtomDefn.BRANCH, atName, inpaths, outpaths, xpaths, null, atNode, nsList, null, triggerAlways);
		hookInAtom(bx);
	}
	
	/**
	 * Appends "_End" to derive the generated unbranch name, so branch "b1" pairs with "b1_End"; an
	 * atom already named that way makes hookInAtom throw.
	 */
	private String mkUbName(String atName)
	{
		return atName+"_End";
	}
	
	/**
	 * Returns two ids for one nested branch block: [0] is the branch out-path that opens the
	 * block, and [1] is the id the block ends on, used as an unbranch input. Mode is 4 for path
	 * blocks and 3 for otherwise.
	 */
	private int[] evalBranchBlock(Node atNode, String atName, int mode, String nsList) throws BizProcException
	{
		// only called for the nested model
		// branch output
		int[] ids = getPaths((Element)atNode, atName, mode, false, nsList);           // branch output
		if (ids.length != 1) {
			throwEx(99, "atName", atName);
		}
		int[] ret = new int[2];                                     // first result is beginBranch atom-out-id
		ret[0] = ids[0];
		
		// The nested atoms are chained in between, so pathCounter grows here; with no nested
		// atoms, [1] equals [0].
		evalFlow(atNode, false);                        // evaluate the atoms nested in this block
		
		// Negating the mode turns 4 into -4 and 3 into -3. That takes no new id, reads
		// validation_point_out on the block element, and treats the result as an in-path of the
		// unbranch.
		int[] ids2 = getPaths((Element)atNode, mkUbName(atName), mode * -1, false, nsList);   // unbranch input
		ret[1] = ids2[0];
		return ret;
	}
	
	// add n:1 unbranch
	private void addUnbranch(Element atNode) throws BizProcException
	{
		// Only reached for an explicit unbranch element, which is always parsed with classic path
		// rules and an empty namespace list.
		String atName = atNode.getAttribute("name");
		if (atName == null) {
			throwEx(89, "attribute", "name");
		}
		// inbranch input(s)
		int[] inIds = getPaths(atNode, atName, -4, true, "");
		
		// otherwise
		int[] otherwise = getPaths(atNode, atName, -3, true, "");
		// Inputs are the inpath elements (mode -4) followed by exactly one otherwise path (mode
		// -3). This keeps otherwise last, as a classic branch lists its out-paths.
		if (otherwise.length != 1) {
			throwEx(98, "atName", atName);
		}
		
		// output
		int[] outIds = getPaths(atNode, atName, 1, true, "");
		if (outIds.length != 1) {
			throwEx(99, "atName", atName);
		}
		
		// create inpaths and outpaths (of one AtomDefn)
		String[] inpaths = new String[inIds.length + 1];
		for (int i=0; i<inIds.length; i++) {
			inpaths[i] = toIdStr(inIds[i], true);
		}
		inpaths[inIds.length] = toIdStr(otherwise[0], true);
		
		String[] outpaths = new String[1];
		outpaths[0] = toIdStr(outIds[0], false);
		
		AtomDefn xf = new AtomDefn(uri, AtomDefn.UNBRANCH, atName, inpaths, outpaths, null, null, atNode, "", null, false);	
		hookInAtom(xf);                                // adapts model ...
	}
	
	// add include of a subflow
	private void addInclude(Element atNode, boolean classic) throws BizProcException
	{
		String atName = atNode.getAttribute("name");
		if (atName == null) {
			throwEx(89, "attribute", "name");
		}
		String nsList = atNode.getAttribute("nslist");
		if (nsList == null) {
			nsList = "";
		}
		
		int[] inIds = getPaths(atNode, atName, 0, classic, nsList);
		if (inIds.length != 1) {
			throwEx(93, "atName", atName);
		}
		int[] outIds = getPaths(atNode, atName, 1, classic, nsList);
		if (outIds.length != 1) {
			throwEx(93, "atName", atName);
		}
		String[] inpaths  = new String[1];
		inpaths[0]  = toIdStr(inIds[0], true);
		String[] outpaths = new String[1];
		outpaths[0] = toIdStr(outIds[0], false);
		//
		// scriptlang, stackSize, reporterror, xp_rule not supported
		// optional, passThrough abused in AtomFlags; 
		Node subflow = MyDOM.get1stElementByTagNameNS(atNode, "urn:com.sap.b1i.bizprocessor:bfdefinition", "subflow");  // mandatory!
		// The subflow element is required. Of the xform flags only optional and passThrough are
		// read, with passThrough defaulting to "false".
		if (subflow == null) {
			throwEx(100, "atName", atName);
		}
		String optional = ((Element)subflow).getAttribute("optional"); // mandatory
		if (optional == null) {
			throwEx(89, "attribute", "optional");
		}
		String passThrough = ((Element)subflow).getAttribute("passThrough");
		if (passThrough == null) {
			passThrough = "false";
		}
		else {
			if (passThrough.length()==0) {
				passThrough = "false";
			}
		}
		//
		BFPropDef[] hrefIF = evalIntendedFallback((Element) subflow);
		//
		Node propertyList = MyDOM.get1stElementByTagNameNS((Element) subflow, "urn:com.sap.b1i.bizprocessor:bfdefinition", "propertylist"); // optional
		BFPropDef[] properties;
		if (propertyList == null) {
			properties = new BFPropDef[0];
		}
		else {
			properties = evalProperties((Element) propertyList);
		}
		//
		String[] abused = new String[1];    
		// The single flag slot carries passThrough, while optional goes into the last constructor
		// argument.
		abused[0] = passThrough; 
		AtomDefn xf = new AtomDefn(uri, AtomDefn.INCLUDE, atName, inpaths, outpaths, 
				abused, properties, atNode, nsList, hrefIF, new Boolean(optional));
		hookInAtom(xf);                                // adapts model ...
	}
	
	// add 1:1 persist; delegates call
	private void addPersist(Element atNode, boolean classic) throws BizProcException
	{
		addSimple1To1(atNode, AtomDefn.PERSIST, classic);
	}
	
	// add 1:1 call
	private void addCall(Element atNode, boolean classic) throws BizProcException
	{
		String atName = atNode.getAttribute("name");
		if (atName == null) {
			throwEx(89, "attribute", "name");
		}
		String nsList = atNode.getAttribute("nslist");
		if (nsList == null) {
			nsList = "";
		}
		
		int[] inIds = getPaths(atNode, atName, 0, classic, nsList);
		if (inIds.length != 1) {
			throwEx(93, "atName", atName);
		}
		int[] outIds = getPaths(atNode, atName, 1, classic, nsList);
		if (outIds.length != 1) {
			throwEx(93, "atName", atName);
		}
		String[] inpaths  = new String[1];
		inpaths[0]  = toIdStr(inIds[0], true);
		String[] outpaths = new String[1];
		outpaths[0] = toIdStr(outIds[0], false);
		//
		// atomName, classname, payload, disable, passThrough (last two abused as xpaths ...)
		Node classDefn = MyDOM.get1stElementByTagNameNS(atNode, "urn:com.sap.b1i.bizprocessor:bfdefinition", "class");  // mandatory!
		// The class element is required and holds every call setting read below.
		if (classDefn == null) {
			throwEx(75, "atName", atName);
		}
		// Class name and payload travel as two BFPropDef entries, always in that order, in the
		// constructor argument that other atoms use for href references.
		BFPropDef[] abusedIF = new BFPropDef[2];
		//
		String bfxpClassName = ((Element)classDefn).getAttribute("bfxp_classname"); // mandatory for call
		if (bfxpClassName == null) {
			throwEx(89, "attribute", "bfxp_classname");
		}
		abusedIF[0] = new BFPropDef("classname", bfxpClassName, "true");
		//
		String bfxpPayload = ((Element)classDefn).getAttribute("bfxp_payload"); // mandatory!
		if (bfxpPayload == null) {
			throwEx(89, "attribute", "bfxp_payload");
		}
		abusedIF[1] = new BFPropDef("payload", bfxpPayload, "true");
		//
		String bfxpDisable = ((Element)classDefn).getAttribute("bfxp_disable");
		// bfxp_disable defaults to "#false" and passThrough to "true"; xform and include instead
		// default passThrough to "false".
		if (bfxpDisable == null) {
			bfxpDisable = "#false";
		}
		else {
			if (bfxpDisable.length()==0) {
				bfxpDisable = "#false";
			}
		}
		String passThrough = ((Element)classDefn).getAttribute("passThrough");
		if (passThrough == null) {
			passThrough = "true";
		}
		else {
			if (passThrough.length()==0) {
				passThrough = "true";
			}
		}
		//
		Node propertyList = MyDOM.get1stElementByTagNameNS((Element) classDefn, "urn:com.sap.b1i.bizprocessor:bfdefinition", "propertylist"); // optional
		BFPropDef[] properties;
		if (propertyList == null) {
			properties = new BFPropDef[0];
		}
		else {
			properties = evalProperties((Element) propertyList);
		}
		//
		String[] abused = new String[2];    // abused in AtomFlags; must be reconstructed later
		// Slot order is disable, then passThrough; call atoms are always created as not optional.
		abused[0] = bfxpDisable; 
		abused[1] = passThrough;
		AtomDefn ca = new AtomDefn(uri, AtomDefn.CALL, atName, inpaths, outpaths, 
				abused, properties, atNode, nsList, abusedIF, false);   // false = not optional ...
		hookInAtom(ca);
	}
	
	/**
	 * Shared by join and persist: one in-path, one out-path, and no properties. Only persist reads
	 * an operations element; its passThrough (default "true") becomes the sole flag, and without
	 * that element the flag array stays null.
	 */
	private void addSimple1To1(Element atNode, int atType, boolean classic) throws BizProcException
	{
		String atName = atNode.getAttribute("name");
		if (atName == null) {
			throwEx(89, "attribute", "name");
		}
		String nsList = atNode.getAttribute("nslist");
		if (nsList == null) {
			nsList = "";
		}
		int[] inIds = getPaths(atNode, atName, 0, classic, nsList);
		if (inIds.length != 1) {
			throwEx(93, "atName", atName);
		}
		int[] outIds = getPaths(atNode, atName, 1, classic, nsList);
		if (outIds.length != 1) {
			throwEx(93, "atName", atName);
		}
		String[] inpaths  = new String[1];
		inpaths[0]  = toIdStr(inIds[0], true);
		String[] outpaths = new String[1];
		outpaths[0] = toIdStr(outIds[0], false);
		// persist atoms may carry an optional operations tag with a passThrough flag
		String[] xpaths = null;
		if (atType == AtomDefn.PERSIST) {
			Node opDefn = MyDOM.get1stElementByTagNameNS(atNode, "urn:com.sap.b1i.bizprocessor:bfdefinition", "operations");  // optional!
			if (opDefn != null) {
				String passThrough = ((Element)opDefn).getAttribute("passThrough");
				if (passThrough == null) {
					passThrough = "true";
				}
				else {
					if (passThrough.length()==0) {
						passThrough = "true";
					}
				}
				xpaths = new String[1];
				xpaths[0] = passThrough;
			}
		}
		AtomDefn xf = new AtomDefn(uri, atType, atName, inpaths, outpaths, xpaths, null, atNode, nsList, null, false);
		hookInAtom(xf);
	}
	
	/**
	 * Reads every property element below base, at any depth because DOM getElementsByTagNameNS
	 * searches all descendants, in document order. A null base yields an empty array.
	 */
	private BFPropDef[] evalProperties(Element base) throws BizProcException
	{
		if (base == null) {
			return new BFPropDef[0];
		}
		NodeList bfProps = base.getElementsByTagNameNS("urn:com.sap.b1i.bizprocessor:bfdefinition", "property");
		int len= bfProps.getLength();
		BFPropDef[] ret= new BFPropDef[len];
		for (int i=0; i<len; i++) {
			Element curr= (Element) bfProps.item(i);
			String bfpName= curr.getAttribute("name");                   // mandatory!
			if (bfpName == null) {
				throwEx(89, "attribute", "name");
			}
			String bfxp_value= curr.getAttribute("bfxp_value");          // mandatory!
			if (bfxp_value == null) {
				throwEx(89, "attribute", "bfxp_value");
			}
			// The flag falls back from importable to the older takefirstdoc, and then to "n/a"
			// when both are empty.
			String flag = curr.getAttribute("importable");               // optional!
			if (flag.length() == 0) {
				flag = curr.getAttribute("takefirstdoc");                 // older attribute name
				if (flag.length() == 0) {
					flag = "n/a";
				}
			}
			log("042", bfpName);                              // logging info
			// A property whose name starts with "-" keeps its value out of the log.
			if (bfpName.startsWith("-")) {
				log("043", "???");  // value is removed from logging on purpose
			}
			else {
				log("043", bfxp_value);
			}
			log("044", flag);
			ret[i]= new BFPropDef(bfpName, bfxp_value, flag);
		}
		return ret;
	}
	
	// Important, the return values: -10000, -1 .. -999, 0-999, see helpers
	private int[] getPaths(Element curr, String atName, int mode, boolean classic, String nsList) 
									throws BizProcException
	{
		// The mode selects the side: 0 is atom input, 1 plain output, 2 split output, 4 a branch
		// condition output and 3 the otherwise output, while -4 and -3 are the matching unbranch
		// inputs. Modes at or below 0 count as in-paths when a validation atom is built. In the
		// classic model each matching element gives one id from 0 to 999.
		if (classic) {
			String pathsTag = "";
			if ((mode == 0) || (mode == -4)) {
				pathsTag = "inpath";
			}
			else if (mode == 1) {
				pathsTag =  "outpath";
			}
			else if ((mode == 2) || (mode == 4)) {
				pathsTag = "outpath_xp";
			}
			else if ((mode == 3) || (mode == -3)) {
				pathsTag = "otherwise";
			}
			NodeList paths = MyDOM.getElementsByTagNameNS(curr, "urn:com.sap.b1i.bizprocessor:bfdefinition", pathsTag);
			int len = paths.getLength();
			int[] ret= new int[len];
			for (int i=0; i<len; i++) {
				Node currP = paths.item(i);
				String id = ((Element)currP).getAttribute("id");   // mandatory!
				if (id == null) {
					throwEx(89, "attribute", "id");
				}
				// A non-numeric id makes Integer.parseInt throw NumberFormatException, which is
				// not wrapped in a BizProcException.
				int val= Integer.parseInt(id);
				if ((val<0) || (val>999)) {
					throwEx(92, "value", ""+val);
				}
				Node vp = MyDOM.get1stElementByTagNameNS2((Element) currP, "urn:com.sap.b1i.bizprocessor:bfdefinition", "validation_point");  // optional
				if (vp != null) {
					if (isVPActive(vp)) {
						// Example: in-path 5 of atom A with an active point adds "A_vp_0005",
						// which consumes "0005b" and produces "0005c". A then reads "0005c" from
						// the -5 returned here. Id 0 becomes -10000, because -0 cannot be told
						// apart from 0.
						evalValidationPoint(vp, atName, toIdStr(val), (mode <= 0), nsList);
						if (val == 0) {
							ret[i] = -10000;
						}
						else {
							ret[i] = -val;
						}
					}
					else {
						ret[i]= val;      // validation is insignificant in this case!
					}
				}
				else {
					ret[i]= val;
				}
			}
			return ret;
		}
		// nested model
		String vpTag = "";
		// In the nested model there are no id attributes. Exactly one id comes from pathCounter,
		// and the validation point is read from validation_point_in for modes 0, 3 and 4, or from
		// validation_point_out for 1, 2, -3 and -4.
		if ((mode == 0) || (mode == 3) || (mode == 4)) {
			vpTag = "validation_point_in";
		}
		else if ((mode == 1) || (mode == 2) || (mode == -3) || (mode == -4)) {
			vpTag = "validation_point_out";
		}
		if ((mode == 1) || (mode == 2) || (mode == 3) || (mode == 4)) {
			// Out modes take a fresh id and in modes reuse the last one. So input, then xform,
			// then persist yields input out 0, xform in 0 and out 1, and persist in 1 and out 2.
			pathCounter ++;            // unique ids, only for out-paths
		}
		int val = pathCounter;
		int[] ret= new int[1];
		Node vp = MyDOM.get1stElementByTagNameNS2(curr, "urn:com.sap.b1i.bizprocessor:bfdefinition", vpTag);  // optional
		if (vp != null) {
			if (isVPActive(vp)) {
				evalValidationPoint(vp, atName, toIdStr(val), (mode <= 0), nsList);
				// Id 0 is the input atom's output, so -10000 stands for a validated id 0, which
				// toIdStr maps back to "0000".
				if (val == 0) {
					ret[0] = -10000;
				}
				else {
					ret[0] = -val;
				}
			}
			else {
				ret[0]= val;      // validation is insignificant in this case!
			}
		}
		else {
			ret[0]= val;
		}
		return ret;	
	}
	
	// new- and old model; returns the xp_expr of all matching tags
	private String[] getXPaths(Element curr, boolean classic, String tagName) throws BizProcException
	{
		// The classic model always reads outpath_xp, whatever tag the caller asked for; each match
		// contributes its xp_expr in document order.
		if (classic) {
			tagName = "outpath_xp";
		}
		NodeList paths = MyDOM.getElementsByTagNameNS(curr, "urn:com.sap.b1i.bizprocessor:bfdefinition", tagName);
		int len = paths.getLength();
		String[] ret = new String[len];
		for (int i=0; i<len; i++) {
			Node currP = paths.item(i);
			String xp = ((Element)currP).getAttribute("xp_expr");
			if (xp == null) {
				throwEx(89, "attribute", "xp_expr");
			}
			ret[i] = xp;
		}
		return ret;
	}
	
	private String toIdStr(int val)
	{
		// Left-pads to four digits: 7 gives "0007", 42 gives "0042" and 999 gives "0999"; values
		// from 1000 keep their own width.
		if (val < 10) {
			return "000" + val;
		}
		if (val < 100) {
			return "00" + val;
		}
		if (val < 1000) {
			return "0"  + val;
		}
		return "" + val;
	}
	
	private String toIdStr(int val, boolean isInPath)
	{
		// A positive id gets suffix b. A negative id marks an active validation point and gets c
		// on the consuming side or a on the producing side, so -12 gives "0012c" as in-path and
		// "0012a" as out-path. -10000 stands for 0 and becomes "0000c" or "0000a".
		String suffix= "b";
		if (val < 0) {
			if (val == -10000) {
				val = 0;    // special treatment of input/outputAtom/validation-atom
			}
			else {
				val = -val;
			}
			suffix = (isInPath) ? "c" : "a";
		}
		return toIdStr(val) + suffix;
	}
	
	// for callbacks and subflows
	private BFPropDef[] evalIntendedFallback(Element curr) throws BizProcException
	{
		// Always returns two entries, intended then fallback. The intended element and its href
		// are required; the fallback href is empty when that element is missing.
		BFPropDef[] pDef = new BFPropDef[2];
		String href;
		Node intended = MyDOM.get1stElementByTagNameNS2(curr, "urn:com.sap.b1i.bizprocessor:bfdefinition", "intended");
		if (intended == null) {
			throwEx(89, "element", "intended");
		}
		href = ((Element)intended).getAttribute("bfxp_href");  // mandatory!
		if (href == null) {
			throwEx(89, "attribute", "bfxp_href");
		}
		pDef[0] = new BFPropDef("intended", href, "true");
		href = "";
		Node fallback = MyDOM.get1stElementByTagNameNS2(curr, "urn:com.sap.b1i.bizprocessor:bfdefinition", "fallback");  // optional
		if (fallback != null) {
			href = ((Element)fallback).getAttribute("bfxp_href");  // mandatory!, could be empty-string
			if (href == null) {
				throwEx(89, "attribute", "bfxp_href");
			}
		}
		pDef[1] = new BFPropDef("fallback", href, "true");
		return pDef;
	}
	
	// evaluate scripts of xform node
	private BFPropDef[] evalScripts(Element scripting) throws BizProcException
	{
		// Entries are named by position as script000, script001 and so on.
		DecimalFormat d = new DecimalFormat("000");
		NodeList scripts = scripting.getElementsByTagNameNS("urn:com.sap.b1i.bizprocessor:bfdefinition", "script");  // mandatory
		Element curr = (Element) scripts.item(0);
		String bfxp_href = curr.getAttribute("bfxp_href");              // mandatory ...
		if (bfxp_href == null) {
			throwEx(89, "attribute", "bfxp_href");
		}
		// If the first script's href contains "|", it alone defines all scripts and any further
		// script elements are ignored. For example, "a.js|b.js" gives script000=a.js and
		// script001=b.js. StringTokenizer drops empty pieces, so "a.js||b.js" still yields two
		// scripts.
		if (bfxp_href.contains("|")) {
			// multiple scripts in one script tag
			StringTokenizer stk = new StringTokenizer(bfxp_href, "|");
			int len = stk.countTokens();
			BFPropDef[] ret = new BFPropDef[len];
			for (int i=0; i<len; i++) {
				String scr = stk.nextToken();
				ret[i] = new BFPropDef("script" + d.format(i), scr, "true");           
			}
			return ret;
		}
		// multiple script tags
		int len = scripts.getLength();
		// Otherwise each script element contributes its href in document order.
		BFPropDef[] ret = new BFPropDef[len];
		for (int i=0; i<len; i++) {
			curr = (Element) scripts.item(i);
			bfxp_href = curr.getAttribute("bfxp_href");              // mandatory ...
			if (bfxp_href == null) {
				throwEx(89, "attribute", "bfxp_href");
			}
			ret[i] = new BFPropDef("script" + d.format(i), bfxp_href, "true");           
		}
		return ret;
	}
	
	private boolean isVPActive(Node vpNode) throws BizProcException
	{
		// Only the value "nil" switches a validation point off; any other value, including an
		// empty one, counts as active.
		String debugOnly = ((Element)vpNode).getAttribute("valdebugonly");         // mandatory
		if (debugOnly == null) {
			throwEx(89, "attribute", "valdebugonly");
		}
		if (debugOnly.equals("nil")) {
			return false;                // no further eval ...
		}
		return true;

	}
	
	// adding the validation-type-atom
	private boolean evalValidationPoint(Node vpNode, String atName, String pathID, boolean isInPath, String nsList) throws BizProcException
	{
		// The atom is named after its owner and the four-digit path id, for example
		// "bpc.input_vp_0000" or "A_vp_0005".
		String vpName= atName + "_vp_" + pathID;               // 0000 for input, pathID for output
		String debugOnly = ((Element)vpNode).getAttribute("valdebugonly");         // mandatory
		// Unlike isVPActive, this rejects an empty valdebugonly with an error.
		if (debugOnly.length() == 0) {
			throwEx(89, "attribute", "valdebugonly");
		}
		if (debugOnly.equals("nil")) {
			return false;                // no further eval ...
		}
		String stopOnError = ((Element)vpNode).getAttribute("stoponerror");        // optional
		// stoponerror defaults to "hard" and is passed as the only flag.
		if (stopOnError.length() == 0) {
			stopOnError = "hard";
		}
		String[] xPathsAbused = new String[1];
		xPathsAbused[0] = stopOnError;
		BFPropDef[] hrefIF = evalIntendedFallback((Element) vpNode);

		String[] inpaths = new String[1];
		String[] outpaths = new String[1];
		// For an in-path the validation atom sits between suffixes b and c; for an out-path it
		// sits between a and b. This matches what toIdStr gives the neighbours of a negative id.
		inpaths[0] = pathID + ((isInPath) ? "b" : "a");
		outpaths[0] = pathID + ((isInPath) ? "c" : "b");
		// valdebugonly also becomes the optional argument, so "true" sets it and any other non-nil
		// value clears it.
		AtomDefn vp = new AtomDefn(uri, AtomDefn.VALIDATE, vpName, inpaths, outpaths, 
				xPathsAbused, null, (Element) vpNode, nsList, hrefIF, new Boolean(debugOnly));
		hookInAtom(vp);
		return true;
	}
	
	// define start atom (special AtomDefn with name=bpc.input)
	private void hookInputAtom(boolean hasVP) throws BizProcException
	{
		// The start atom has no in-paths and one out-path: "0000b", or "0000a" when an input
		// validation atom will hand over to "0000b".
		String[] outPaths = new String[1];
		int id = 0;
		if (hasVP) {
			id = -10000;          // validation point follows the input atom
		}
		outPaths[0] = toIdStr(id, false);
		AtomDefn inputDefn = new AtomDefn(uri, AtomDefn.INPUT, "bpc.input", new String[0], outPaths, null, null, null, "", null, false);
		hookInAtom(inputDefn);
		// startAtom is set only after hookInAtom has accepted the atom.
		startAtom = inputDefn;
	}
	
	// define terminator atom (special AtomDefn with name=bpc.output)
	private void hookOutputAtom(boolean hasVP, int id) throws BizProcException
	{
		// The terminator mirrors the input atom, with one in-path and no out-paths. Its in-path is
		// exitID with suffix b, or with c when an output validation atom sits in front; id 0 is
		// encoded as -10000 so that toIdStr still marks it.
		String[] inPaths = new String[1];
		if (hasVP) {
			if (id == 0) {
				id = -10000;

			}
			else {
				id = -id;         // in case of validation set =negative ...
			}
		}
		inPaths[0] = toIdStr(id, true);
		AtomDefn outputDefn = new AtomDefn(uri, AtomDefn.OUTPUT, "bpc.output", inPaths, new String[0], null, null, null, "", null, false);
		hookInAtom(outputDefn);
	}
	
	private void hookInAtom(AtomDefn defn) throws BizProcException
	{
		// Registration rejects a name already used, an in-path already consumed by another atom,
		// and an out-path already produced.
		Object ret = atomNames.put(defn.atomName, defn);
		if (ret != null) {
			throwEx(102, "atom-name", defn.atomName);
		}
		// hook atom in on its inPaths ...
		int iLen = defn.inPaths.length;
		for (int i=0; i<iLen; i++) {
			// TreeMap.put returns the previous value, so a non-null result means two atoms read
			// the same in-path.
			Object chk = inPathMap.put(defn.inPaths[i], defn);
			if (chk != null) {
				throwEx(103, "inPath", defn.inPaths[i]);
			}
		}
		// save all outPaths
		int oLen = defn.outPaths.length;
		for (int j=0; j<oLen; j++) {
			// TreeSet.add returns false for an existing entry, which keeps each out-path to
			// exactly one producer.
			if (outPathSet.add(defn.outPaths[j]) == false) {
				throwEx(104, "outPath", defn.outPaths[j]);
			}
		}
		if (isLoggable()) {
			log("045", defn.toString());
		}
	}
	
	private void check4Consistency() throws BizProcException
	{
		// check for inPath targets
		Set entries = inPathMap.entrySet();
		// First rule: every consumed path must be produced somewhere. The start atom and any
		// validation atoms count as producers.
		Iterator it = entries.iterator();
		while(it.hasNext()) {
			Map.Entry curr = (Map.Entry) it.next();
			String inPath = (String) curr.getKey();
			if (outPathSet.contains(inPath) == false) {
				throwEx(105, "inPath", inPath);
			}
		}
		// check more than one outPath target
		Iterator it2 = outPathSet.iterator();
		// Second rule: at most one produced path may lack a consumer. Its first four characters
		// give exitID, so "0007b" gives 7, and a second such path raises error 106.
		while(it2.hasNext()) {
			String curr = (String) it2.next();
			if (inPathMap.containsKey(curr) == false) {   // inPath is not mapped ...
				if (exitID != -1) {
					throwEx(106, "outPath", curr);
				}
				exitID = Integer.parseInt(curr.substring(0, 4));               // save its ID ...
			}
		}
	}
	
	// throw detailed exceptions
	private void throwEx(int id, String key, String arg) throws BizProcException
	{
		// Always throws, so a caller continues only when its check passed. The flow name is
		// attached to every error, and key with arg only when key is non-null.
		BizProcException ex = new BizFlowException(id);
		ex.addInformation("name", name);
		if (key != null) {
			ex.addInformation(key, arg);
		}
		throw ex;
	}
	
	private void log(String msg, String param)
	{
		// The parameter list is always the flow name followed by the single parameter for the
		// message id.
		if (!logger.isLoggable(LOGLEVEL)) {     // save's time ...
			return;
		}
		Object[] paramList = new Object[2];
    	paramList[0] = name;
    	paramList[1] = param;
		logger.log(LOGLEVEL, msg, paramList);
	}
	
	private boolean isLoggable()
	{
		return logger.isLoggable(LOGLEVEL);
	}
	
	//////////////////////////////// getter ////////////////////////////////////////////////////
	
	BFPropDef[] getBfProperties(boolean inbound)
	{
		// Both arrays are filled in the constructor and may be empty but not null.
		if (inbound) {
			return bfPropertiesIn;		
		}
		return bfPropertiesOut;
	}
	
	String getNsList()
	{
		return nsList;
	}
	
	AtomDefn getNextAtomDefn(String currOutPath) throws BizProcException
	{
		// Returns the atom that consumes the given out-path, or null for a path string that no
		// atom reads.
		return (AtomDefn) inPathMap.get(currOutPath);
	}
	
	AtomDefn get1stAtomDefn() throws BizProcException
	{
		// The bpc.input atom; its out-path starts the walk through getNextAtomDefn.
		return startAtom;
	}
	
	AtomDefn getAtomDefn(String atName)
	{
		// Returns null for unknown names. Generated unbranch and validation atoms are found under
		// their derived names.
		return (AtomDefn) atomNames.get(atName);
	}
	
	String getURI() 
	{
		return uri;
	}
	
	String getDataset()
	{
		return dataset;
	}

	// getter of group field
	String getGroup()
	{
		return group;
	}		

	String getErrXsl()
	{
		return errXsl;
	}
		
	String getErrXslProfile()
	{
		return errXslProfile;
	}
		
	String getErrXslNsList()
	{
		return errXslNsList;
	}
	
	/////////////////////////////// display methods ///////////////////////////////////
	
	public String toString()
	{
		// Atom definitions follow in ascending name order because atomNames is a TreeMap.
		StringBuffer ret = new StringBuffer("(BizFlowConfiguration");
		ret.append("\nname: ");
		ret.append(name);  
		ret.append("\nuri: ");
		ret.append(uri);
		ret.append("\ndataset: ");
		ret.append(dataset);
		ret.append("\nnsList: ");
		ret.append(nsList);
		ret.append("\nerrXsl: ");
		ret.append(errXsl);
		ret.append("\nerrXslNsList: ");
		ret.append(errXslNsList);
	
		ret.append("\nbfPropertiesIn:");	
		for(int i=0; i<bfPropertiesIn.length; i++) {
			ret.append("\n");
			ret.append(bfPropertiesIn[i].toString());
		}
		ret.append("\nbfPropertiesOut:");	
		for(int i=0; i<bfPropertiesOut.length; i++) {
			ret.append("\n");
			ret.append(bfPropertiesOut[i].toString());
		}
		ret.append("\nAtom-Definitions:");
		
		Collection col = atomNames.values();
		Iterator it2 = col.iterator();
		while (it2.hasNext()) {
			AtomDefn curr = (AtomDefn) it2.next();
			ret.append("\n");
			ret.append(curr.toString());
		}	
		ret.append("\nBizFlowConfiguration)");
		return ret.toString();
	}
	
	public static void main_(String [] args)
	{
		// Test entry point: reads a definition file, builds a DOM from it and constructs a
		// configuration, then prints either the result or the error.
		if (args.length != 1) {
			System.out.println("Usage: BizFlowConfiguration <BizFlow-File>");
			return;
		}
		System.out.println("BizFlowConfiguration, BizFlow is " + args[0]);
		byte bfDef[] = FileHelper.readFile(args[0]);
		if (bfDef == null) {
			System.out.println("BizFlow-Definition file not accessible: " + args[0]);
			return;
		}
		try {
			BizProcMessage bpm = new BizProcMessage(bfDef, "xml");
			Document doc = bpm.getXMLDOMPayload(null);
			Element elNode = doc.getDocumentElement();
			// The fixed URI gives dataset "this" and group "is".
			BizFlowConfiguration config = new BizFlowConfiguration("/this/is/hugo", elNode, false);
			System.out.println(config.toString());
		}
		catch (BMException ex) {
			System.out.println(ex.toString());
		}
		catch (BizProcException ex) {
			System.out.println(ex.toString());
		} 	
		
	}
}
