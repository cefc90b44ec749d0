package com.sap.b1i.bpc_tools;

/**
 * Classical object workaround for Java all parameter passing is done by values.
 * Hence, there's no way to get changed parameter results back. To pass
 * parameters back, an object has to be used.
 */

public class MutableVariable {

	/**
	 * Never null; the no-argument constructor starts with the empty string.
	 */
	private StringBuffer val = new StringBuffer();

	public MutableVariable() {
	}

	/**
	 * A null initVal is stored as the text "null", because StringBuffer.append does that.
	 */
	public MutableVariable(String initVal) {
		val.append(initVal);
	}

	public synchronized String get() {
		return val.toString();
	}

	public synchronized String set(String newVal) {
		clear();
		append(newVal);
		// Returns the argument itself: set(null) returns null, while the stored text becomes
		// "null".
		return newVal;
	}

	public synchronized String append(String newVal) {
		val.append(newVal);
		return get();
	}

	public synchronized String prepend(String newVal) {
		// The new text goes first and the old text after it: "ab" prepended with "x" gives "xab".
		// Nested calls re-enter the same monitor, so the whole step is atomic.
		String oldVal = modify(newVal);
		append(oldVal);
		return get();
	}

	public synchronized String clear() {
		val.setLength(0);
		return get();
	}

	/**
	 * Sets a new value and returns the former one.
	 * 
	 * @param newVal the new value
	 * @return return the value before
	 */
	public synchronized String modify(String newVal) {
		String ret = get();
		set(newVal);
		return ret;
	}
	
	public synchronized int length() {
		return val.length();
	}	

}
