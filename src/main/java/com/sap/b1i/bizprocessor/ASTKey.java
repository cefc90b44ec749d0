/*
 * Gives each atom status entry a sortable key: compareTo orders first by atom name and then by
 * BP-stack text, and getText joins both behind "!" markers.
 */
package com.sap.b1i.bizprocessor;

/*package*/ class ASTKey implements Comparable {
	private String atName = "";
	private String bpStack = "";
	/*package*/ ASTKey(String atName, String bpStack){
		this.atName = atName;
		this.bpStack = bpStack;
	}

	public int compareTo(Object other) {
		String oAtName = ((ASTKey)other).atName;
		String oBpStack = ((ASTKey)other).bpStack;
		int ret = atName.compareTo(oAtName);
		if (ret != 0) return ret;
		else return bpStack.compareTo(oBpStack);
	}

	/*package*/ String getText() { return "!" +atName + "!" + bpStack; }
}
