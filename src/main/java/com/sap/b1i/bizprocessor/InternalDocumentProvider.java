package com.sap.b1i.bizprocessor;

import java.io.IOException;

/**
 * Interface which may be used under the special conditions 
 * described in the administration guide to dispatch document
 * management to an internal module within the SAP Business One integration framework.
 * No requests will come up to an instance of this interface unless it
 * has not been registered before a task.
 * Furthermore this interface is intended to be used by SAP internal/ 
 * certified solution providers only. 
 * 
 */
public interface InternalDocumentProvider {

	/**
	 * The namespace poviced by this provider.
	 * @return the namesace
	 */
	public String nameSpace();

	/**
	 * Index of all provided documents.
	 * @return A String[] of  "name"::="version"
	 */
	public String[] index();

	/**
	 * Provide document as base64 encoded DBCC.
	 * @param sort The sort.
	 * @param name The key.
	 * @param version The version. Might be transferred as "(transfer=ref)"
	 * @param acc The BizStoreAccessor
	 * @return an IO Exception if written, null if provided
	 * @throws IOException if something went wrong
	 */
	public String provideDocument(String sort, String name, String version, BizStoreAccessor acc) throws IOException;
	
}
