package com.sap.b1i.bizprocessor;

import java.sql.Connection;
import java.util.Enumeration;
import java.util.Properties;

/**
 * PassThrough callable: copies the input properties and payload to the output
 *
 */
public class PassThrough implements Callable {
		
	/**
	 * Constructor
	 *
	 */
	public PassThrough() {
		System.out.println("Did call Initializer ...");
	}
	
	/**
	 * The call method
	 * performs the callable operations on the input 
	 * message and generates the output message
	 *
	 */
	public boolean call(Properties inProps, BizProcMessage inMsg,
			             Properties outProps, BizProcMessage outMsg,
			             Connection conn, String jobID) throws Exception { 
		System.out.println("Did call call () ...");
		// propertyNames() also yields keys from the default properties, so defaults are copied as
		// plain entries.
		Enumeration en = inProps.propertyNames();
		while (en.hasMoreElements()) {	
		  String curr = (String)en.nextElement();	
		  outProps.setProperty(curr,inProps.getProperty(curr));
		}
		// Set after the copy, so it overrides any Job-ID from the input.
		outProps.setProperty("Job-ID",jobID);
		// Without an input message, the output payload is left unchanged.
		if (inMsg != null)
		  outMsg.setXMLMSGPayload(inMsg.getMSGPayload());			// copy payload
		return true;
	}
	
	/**
	 * Return true if the implementation is thread safe.
	 *
	 */
	public boolean isThreadSafe() {
		System.out.println("Did call isThreadSafe () ...");
		// Holds no per-call state.
		return true;
	}

	/**
	 * Returns true if jdbc is used.
	 * 
	 */
	public boolean usesJDBC() {
		System.out.println("Did call usesJDBC () ...");
		return false;
	}

	/**
	 * mustDestroy is used to destroy the instance immediately.
	 * 
	 */
	public void mustDestroy() {
		System.out.println("Did call mustDestroy () ...");
    }
}
