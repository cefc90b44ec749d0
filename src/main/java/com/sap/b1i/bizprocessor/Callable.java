/*
 * Contract for classes a call atom loads by name; the boolean result of call tells whether the
 * instance may be reused.
 */
package com.sap.b1i.bizprocessor;

import java.sql.Connection;
import java.util.Properties;

public interface Callable {
	public boolean isThreadSafe();

	public boolean usesJDBC();

	public boolean call(Properties inP, BizProcMessage inM, Properties outP,
			BizProcMessage outM, Connection conn, String jobID) throws Exception;

	public void mustDestroy();
}
