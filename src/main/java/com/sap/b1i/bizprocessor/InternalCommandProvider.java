package com.sap.b1i.bizprocessor;

/**
 * Interface which may be used under the special conditions 
 * described in the administration guide to dispatch commands
 * to an internal module within the SAP Business One integration framework.
 * No requests will come up to an instance of this interface unless it
 * has not been registered before a task.
 * Furthermore this interface is intended to be used by SAP internal/ 
 * certified solution providers only. 
 * 
 */
public interface InternalCommandProvider {

	/** 
	 * Handle a command.
	 * @param cmdStr
	 * @param resStr
	 * @return True if the command has been handled.
	 * @throws Throwable
	 */
	public boolean handleCmd(String cmdStr, String resStr) throws Throwable;
	
}
