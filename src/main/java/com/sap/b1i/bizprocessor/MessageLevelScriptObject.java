package com.sap.b1i.bizprocessor;

/**
 * Re-Usable Scripting
 * 
 * This Interface is implemented by a Script bject on messsage level. 
 * The user will only call the release metod
 * 
 */
public interface MessageLevelScriptObject {
	/**
	 * The only call users make; it ends the object's use.
	 */
	public void release ();
}
