/*
 * Builds a readable location string for a point in a BizFlow, shaped as bizflow:flow/atom
 * name[atom type]/atom path/mc stack, with the numeric atom type turned into its verbal name at
 * construction. The string is built on the first toString call and cached, and prependLocationInfo
 * places it on its own line before a message.
 */
package com.sap.b1i.bizprocessor;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class BizFlowURI{

	private String	bizflow;
	private String	atName, atType, atPath;
	private String	mcStack;
	private String  stringified = null;

	/** Creates a structured BizFlow related URI. */
	public BizFlowURI(String bizflow, String atName, String atPath, String mcStack, int atType){
		this.bizflow = bizflow;
		this.atName = atName;
		this.atType = AtomDefn.verbalType(atType);
		this.atPath = atPath;
		this.mcStack = mcStack;
	}

	private String encode(String inData){
		try{
			return URLEncoder.encode(inData, "UTF-8");
		} catch(UnsupportedEncodingException ex){
			// last resort
			return "";
		}
	}

	public synchronized String toString(){

		// Caching works because no field changes after construction.
		if (stringified == null){
			// generate it:
			StringBuffer res = new StringBuffer();
			res.append("bizflow:");
			res.append(bizflow);
			res.append("/");
			res.append(atName);
			res.append("[");
			res.append(atType);
			res.append("]/");
			res.append(atPath);
			res.append("/");
			res.append(mcStack);
			stringified = res.toString();
		}
		return stringified;

	}// end method

	String prependLocationInfo(String msg){
		StringBuffer ret = new StringBuffer();
		ret.append(this.toString());
		ret.append("\n");
		ret.append(msg);
		return ret.toString();
	}


}// end class
