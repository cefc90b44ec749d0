package com.sap.b1i.bizprocessor;

import java.util.Properties;

/**
 * Re-Usable Scripting
 * 
 * These Interface acts as provider for Script Objects on 
 * message level. The objects are put into the Scripting Engine
 * global variable namespace.
 * These variables are used in the BFapi-Library functions to access the Script Objects
 * 
 */
public interface GlobalMessageLevelScriptObjectProvider {

	/**
	 * Create a script object
	 * @param inp the input properties of the input message
	 * @param type the script type
	 * @return a script object
	 * @throws Exception
	 */
	public MessageLevelScriptObject provideMessageLevelScriptObject (Properties inp,String type) throws Exception;
	
	/**
	 * determine the global-variable name
	 * @param inp the input properties of the input message
	 * @return global variable name
	 * @throws Exception
	 */
	public String provideGlobalVarName (Properties inp) throws Exception;
}
