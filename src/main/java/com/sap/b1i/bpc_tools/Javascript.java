package com.sap.b1i.bpc_tools;

import com.sap.b1i.bizprocessor.BizProcException;
import com.sap.b1i.bizprocessor.Scriptor;

/**
 * Do some JavaScript scripting for SAP B1i
 */
public class Javascript {

	/**
	 * Static entry points only; this class holds no state.
	 */
	private Javascript() {
	}

	
	/** Loads and initialises a script
	 * @param script general script identifier
	 * @return handle
	 * @throws BizProcException
	 */
	public static String load(String script) throws BizProcException {
		// The returned handle is the value every invoke overload expects as its first argument.
		return Scriptor.load(script);
	}

	
	/** Loads and initialises a script
	 * @param script1 identifier for first script
	 * @param script2 identifier for second script
	 * @return handle
	 * @throws BizProcException
	 */
	public static String load(String script1, String script2)
			throws BizProcException {
		// Every load overload passes its identifiers to Scriptor unchanged and in the same order.
		// Each returns a single handle for the whole set.
		return Scriptor.load(script1, script2);
	}

	
	/** Loads and initialises a script
	 * @param script1 identifier for first script
	 * @param script2 identifier for second script
	 * @param script3 identifier for third script
	 * @return handle
	 * @throws BizProcException
	 */
	public static String load(String script1, String script2, String script3)
			throws BizProcException {
		return Scriptor.load(script1, script2, script3);
	}

	
	/** Loads and initialises a script
	 * @param script1 identifier for first script
	 * @param script2 identifier for second script
	 * @param script3 identifier for third script
	 * @param script4 identifier for fourth script
	 * @return handle
	 * @throws BizProcException
	 */
	public static String load(String script1, String script2, String script3,
			String script4) throws BizProcException {
		return Scriptor.load(script1, script2, script3, script4);
	}

	
	/** Loads and initialises a script
	 * @param script1 identifier for first script
	 * @param script2 identifier for second script
	 * @param script3 identifier for third script
	 * @param script4 identifier for fourth script
	 * @param script5 identifier for fifth script
	 * @return handle
	 * @throws BizProcException
	 */
	public static String load(String script1, String script2, String script3,
			String script4, String script5) throws BizProcException {
		return Scriptor.load(script1, script2, script3, script4, script5);
	}

	
	/** Loads and initialises a script
	 * @param script1 identifier for first script
	 * @param script2 identifier for second script
	 * @param script3 identifier for third script
	 * @param script4 identifier for fourth script
	 * @param script5 identifier for fifth script
	 * @param script6 identifier for sixth script
	 * @return handle
	 * @throws BizProcException
	 */
	public static String load(String script1, String script2, String script3,
			String script4, String script5, String script6)
			throws BizProcException {
		return Scriptor.load(script1, script2, script3, script4, script5,
				script6);
	}

	
	/** Loads and initialises a script
	 * @param script1 identifier for first script
	 * @param script2 identifier for second script
	 * @param script3 identifier for third script
	 * @param script4 identifier for fourth script
	 * @param script5 identifier for fifth script
	 * @param script6 identifier for sixth script
	 * @param script7 identifier for seventh script
	 * @return handle
	 * @throws BizProcException
	 */
	public static String load(String script1, String script2, String script3,
			String script4, String script5, String script6, String script7)
			throws BizProcException {
		return Scriptor.load(script1, script2, script3, script4, script5,
				script6, script7);
	}

	
	/** Loads and initialises a script
	 * @param script1 identifier for first script
	 * @param script2 identifier for second script
	 * @param script3 identifier for third script
	 * @param script4 identifier for fourth script
	 * @param script5 identifier for fifth script
	 * @param script6 identifier for sixth script
	 * @param script7 identifier for seventh script
	 * @param script8 identifier for eighth script
	 * @return handle
	 * @throws BizProcException
	 */
	public static String load(String script1, String script2, String script3,
			String script4, String script5, String script6, String script7,
			String script8) throws BizProcException {
		return Scriptor.load(script1, script2, script3, script4, script5,
				script6, script7, script8);
	}

	
	/** Loads and initialises a script
	 * @param script1 identifier for first script
	 * @param script2 identifier for second script
	 * @param script3 identifier for third script
	 * @param script4 identifier for fourth script
	 * @param script5 identifier for fifth script
	 * @param script6 identifier for sixth script
	 * @param script7 identifier for seventh script
	 * @param script8 identifier for eighth script
	 * @param script9 identifier for ninth script
	 * @return handle
	 * @throws BizProcException
	 */
	public static String load(String script1, String script2, String script3,
			String script4, String script5, String script6, String script7,
			String script8, String script9) throws BizProcException {
		return Scriptor.load(script1, script2, script3, script4, script5,
				script6, script7, script8, script9);
	}

	
	/** Loads and initialises a script
	 * @param script1 identifier for first script
	 * @param script2 identifier for second script
	 * @param script3 identifier for third script
	 * @param script4 identifier for fourth script
	 * @param script5 identifier for fifth script
	 * @param script6 identifier for sixth script
	 * @param script7 identifier for seventh script
	 * @param script8 identifier for eighth script
	 * @param script9 identifier for ninth script
	 * @param script10 identifier for tenth script
	 * @return handle
	 * @throws BizProcException
	 */
	public static String load(String script1, String script2, String script3,
			String script4, String script5, String script6, String script7,
			String script8, String script9, String script10) throws BizProcException {
		// Ten identifiers is the largest count offered here; loading more scripts at once needs
		// another overload.
		return Scriptor.load(script1, script2, script3, script4, script5,
				script6, script7, script8, script9, script10);
	}

	
	/** Invokes a script function
	 * @param handle The previously loaded script.
	 * @param func The function to invoke.
	 * @param arg1 The single function parameter.
	 * @return the result
	 * @throws BizProcException
	 */
	public static Object invoke(String handle, String func, Object arg1)
			throws BizProcException {
		// Each invoke overload passes the handle, the function name and its arguments through
		// unchanged and in order, and returns whatever Scriptor gives back.
		return Scriptor.invoke(handle, func, arg1);
	}

	
	/** Invokes a script function
	 * @param handle The previously loaded script.
	 * @param func The function to invoke.
	 * @return the result
	 * @throws BizProcException
	 */
	public static Object invoke(String handle, String func)
			throws BizProcException {
		// The no-argument form, for script functions that take no parameters.
		return Scriptor.invoke(handle, func);
	}

	
	/** Invokes a script function
	 * @param handle The previously loaded script.
	 * @param func The function to invoke.
	 * @param arg1 Function parameter one
	 * @param arg2 Function parameter two
	 * @return the result
	 * @throws BizProcException
	 */
	public static Object invoke(String handle, String func, Object arg1,
			Object arg2) throws BizProcException {
		return Scriptor.invoke(handle, func, arg1, arg2);
	}

	
	/**
	 * Invokes a script function
	 * @param handle The previously loaded script.
	 * @param func The function to invoke.
	 * @param arg1 Function parameter one
	 * @param arg2 Function parameter two
	 * @param arg3 Function parameter three
	 * @return the result
	 * @throws BizProcException
	 */
	public static Object invoke(String handle, String func, Object arg1,
			Object arg2, Object arg3) throws BizProcException {
		return Scriptor.invoke(handle, func, arg1, arg2, arg3);
	}

	
	/** Invokes a script function
	 * @param handle The previously loaded script.
	 * @param func The function to invoke.
	 * @param arg1 Function parameter one
	 * @param arg2 Function parameter two
	 * @param arg3 Function parameter three
	 * @param arg4 Function parameter four
	 * @return the result
	 * @throws BizProcException
	 */
	public static Object invoke(String handle, String func, Object arg1,
			Object arg2, Object arg3, Object arg4) throws BizProcException {
		return Scriptor.invoke(handle, func, arg1, arg2, arg3, arg4);
	}

	
	/** Invokes a script function
	 * @param handle The previously loaded script.
	 * @param func The function to invoke.
	 * @param arg1 Function parameter one
	 * @param arg2 Function parameter two
	 * @param arg3 Function parameter three
	 * @param arg4 Function parameter four
	 * @param arg5 Function parameter five
	 * @return the result
	 * @throws BizProcException
	 */
	public static Object invoke(String handle, String func, Object arg1,
			Object arg2, Object arg3, Object arg4, Object arg5)
			throws BizProcException {
		return Scriptor.invoke(handle, func, arg1, arg2, arg3, arg4, arg5);
	}

	
	/** Invokes a script function
	 * @param handle The previously loaded script.
	 * @param func The function to invoke.
	 * @param arg1 Function parameter one
	 * @param arg2 Function parameter two
	 * @param arg3 Function parameter three
	 * @param arg4 Function parameter four
	 * @param arg5 Function parameter five
	 * @param arg6 Function parameter six
	 * @return the result
	 * @throws BizProcException
	 */
	public static Object invoke(String handle, String func, Object arg1,
			Object arg2, Object arg3, Object arg4, Object arg5, Object arg6)
			throws BizProcException {
		return Scriptor.invoke(handle, func, arg1, arg2, arg3, arg4, arg5, arg6);
	}

	
	/** Invokes a script function
	 * @param handle The previously loaded script.
	 * @param func The function to invoke.
	 * @param arg1 Function parameter one
	 * @param arg2 Function parameter two
	 * @param arg3 Function parameter three
	 * @param arg4 Function parameter four
	 * @param arg5 Function parameter five
	 * @param arg6 Function parameter six
	 * @param arg7 Function parameter seven
	 * @return the result
	 * @throws BizProcException
	 */
	public static Object invoke(String handle, String func, Object arg1,
			Object arg2, Object arg3, Object arg4, Object arg5, Object arg6,
			Object arg7) throws BizProcException {
		return Scriptor.invoke(handle, func, arg1, arg2, arg3, arg4, arg5, arg6,
				arg7);
	}

	
	/** Invokes a script function
	 * @param handle The previously loaded script.
	 * @param func The function to invoke.
	 * @param arg1 Function parameter one
	 * @param arg2 Function parameter two
	 * @param arg3 Function parameter three
	 * @param arg4 Function parameter four
	 * @param arg5 Function parameter five
	 * @param arg6 Function parameter six
	 * @param arg7 Function parameter seven
	 * @param arg8 Function parameter eight
	 * @return the result
	 * @throws BizProcException
	 */
	public static Object invoke(String handle, String func, Object arg1,
			Object arg2, Object arg3, Object arg4, Object arg5, Object arg6,
			Object arg7, Object arg8) throws BizProcException {
		return Scriptor.invoke(handle, func, arg1, arg2, arg3, arg4, arg5, arg6,
				arg7, arg8);
	}

	
	/** Invokes a script function
	 * @param handle The previously loaded script.
	 * @param func The function to invoke.
	 * @param arg1 Function parameter one
	 * @param arg2 Function parameter two
	 * @param arg3 Function parameter three
	 * @param arg4 Function parameter four
	 * @param arg5 Function parameter five
	 * @param arg6 Function parameter six
	 * @param arg7 Function parameter seven
	 * @param arg8 Function parameter eight
	 * @param arg9 Function parameter nine
	 * @return the result
	 * @throws BizProcException
	 */
	public static Object invoke(String handle, String func, Object arg1,
			Object arg2, Object arg3, Object arg4, Object arg5, Object arg6,
			Object arg7, Object arg8, Object arg9) throws BizProcException {
		return Scriptor.invoke(handle, func, arg1, arg2, arg3, arg4, arg5, arg6,
				arg7, arg8, arg9);
	}

	
	/** Invokes a script function
	 * @param handle The previously loaded script.
	 * @param func The function to invoke.
	 * @param arg1 Function parameter one
	 * @param arg2 Function parameter two
	 * @param arg3 Function parameter three
	 * @param arg4 Function parameter four
	 * @param arg5 Function parameter five
	 * @param arg6 Function parameter six
	 * @param arg7 Function parameter seven
	 * @param arg8 Function parameter eight
	 * @param arg9 Function parameter nine
	 * @param arg10 Function parameter ten
	 * @return the result
	 * @throws BizProcException
	 */
	public static Object invoke(String handle, String func, Object arg1,
			Object arg2, Object arg3, Object arg4, Object arg5, Object arg6,
			Object arg7, Object arg8, Object arg9, Object arg10) throws BizProcException {
		// Ten arguments is the largest count offered here; a function that needs more needs
		// another overload.
		return Scriptor.invoke(handle, func, arg1, arg2, arg3, arg4, arg5, arg6,
				arg7, arg8, arg9, arg10);
	}

}
