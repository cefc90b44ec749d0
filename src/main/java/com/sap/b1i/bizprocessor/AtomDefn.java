/*
 * Holds the fixed definition of one atom in a bizflow: its type code, name, input and output path
 * IDs, XPaths, properties, configuration element and namespace list. The type constants are turned
 * into lowercase words by verbalType, which toString uses while printing every path on its own
 * line. Inputs are looked up by matching a path ID against inPaths, and outputs by position in
 * outPaths.
 */
package com.sap.b1i.bizprocessor;

import org.w3c.dom.Element;

/*package*/ class AtomDefn {
	final String bfURI;
	final int atomType;
	final String atomName;
	final String[] inPaths;
	final String[] outPaths;
	final String[] xPaths;
	final BFPropDef[] properties;
	final Element configInf;
	final String nsList;
	final BFPropDef[] intendedFallback;
	final boolean flag;
	/**
	 * Type codes stored in atomType; verbalType maps each one to a word and any other value to
	 * "?????".
	 */
	static final int XFORM     = 1;
	static final int SPLIT     = 2;
	static final int JOIN      = 3;
	static final int BRANCH    = 4;
	static final int UNBRANCH  = 5;
	static final int PERSIST   = 6;
	static final int CALL      = 7;
	static final int VALIDATE  = 8;
	static final int INCLUDE   = 9;
	static final int INPUT     = 10;
	static final int OUTPUT    = 11;

	/*package*/ AtomDefn(
		String bfURI,
		int atomType,
		String atomName,
		String[] inPaths,
		String[] outPaths,
		String[] xPaths,
		BFPropDef[] properties,
		Element configInf,
		String nsList,
		BFPropDef[] intendedFallback,
		boolean flag ){
		this.bfURI = bfURI;
		this.atomType = atomType;
		this.atomName = atomName;
		this.inPaths = inPaths;
		this.outPaths= outPaths;
		this.xPaths = xPaths;
		this.properties = properties;
		this.configInf = configInf;
		this.nsList = nsList;
		this.intendedFallback = intendedFallback;
		this.flag = flag;
	}

	/*package*/ int getInputCount() { return inPaths.length; }

	/*package*/ int getInputPosByID(String id) {
		// Linear search that returns the first index whose entry equals id, so with duplicate IDs
		// the earliest position wins; id must not be null because equals is called on it, and -1
		// means no match.
		for (int i=0; i < inPaths.length; i++) {
			if (id.equals(inPaths[i])) return i;
			else continue;
		}
		return -1;
	}

	/*package*/ String getOutputID(int pos) { return outPaths[pos]; }

	/*package*/ int getOutputCount() { return outPaths.length; }

	/*package*/ String getVerbalType() { return verbalType(atomType); }

	/*package*/ static String verbalType(int atomType) {
		// Equality checks stand in for a switch, and their order does not matter because the codes
		// are distinct.
		if (atomType == XFORM) {
			return "xform";
		}
		if (atomType == JOIN) {
			return "join";
		}
		if (atomType == SPLIT) {
			return "split";
		}
		if (atomType == BRANCH) {
			return "branch";
		}
		if (atomType == UNBRANCH) {
			return "unbranch";
		}
		if (atomType == VALIDATE) {
			return "validate";
		}
		if (atomType == PERSIST) {
			return "persist";
		}
		if (atomType == CALL) {
			return "call";
		}
		if (atomType == INCLUDE) {
			return "include";
		}
		if (atomType == INPUT) {
			return "input";
		}
		if (atomType == OUTPUT) {
			return "output";
		}
		else return "?????";
	}

	public String toString() {
		StringBuffer ret = new StringBuffer("(AtomDefn");
		ret.append("\nbfURI: ");
		ret.append(bfURI);
		ret.append("\natomType: ");
		ret.append(getVerbalType());
		ret.append("\natomName: ");
		ret.append(atomName);
		ret.append("\ninPaths:");
		dumpStrArray(ret, inPaths);
		ret.append("\noutPaths:");
		dumpStrArray(ret, outPaths);
		// xPaths, properties and intendedFallback are printed only when non-null, while inPaths
		// and outPaths are printed unconditionally and so must not be null here.
		if (xPaths != null) {
			ret.append("\nxPaths:");
			dumpStrArray(ret, xPaths);
		}
		if (properties != null) {
			for (int i=0; i < properties.length; i++ ) {
				ret.append("\n");
				ret.append(properties[i].toString());
			}
		}
		ret.append("\nstring: ");
		ret.append(nsList);
		if (intendedFallback != null) {
			for (int i=0; i < intendedFallback.length; i++ ) {
				ret.append("\n");
				ret.append(intendedFallback[i].toString());
			}
		}
		ret.append("\nflag: ");
		ret.append(flag ? "true" : "false");
		ret.append("\nAtomDefn)");
		return ret.toString();
	}

	private void dumpStrArray(StringBuffer ret, String[] array) {
		for (int i = 0; i < array.length; i++) {
			ret.append("\n");
			ret.append(array[i]);
		}
	}

}
