/*
 * Pool item wrapping one Callable created by reflection from its class name. execute runs the
 * callable and records from its return value whether the instance may be reused. releaseItem hands
 * the item back to the embedding pool with that verdict, and mustDestroy lets the callable clean
 * up when it is not thread-safe or declined reuse.
 */
package com.sap.b1i.bizprocessor;

import com.sap.b1i.dblayer.DBLayer;
import com.sap.b1i.utilities.LRUCachePool;
import com.sap.b1i.utilities.LRUCachePoolItem;

import java.sql.Connection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

class CallAtomClassInstance implements LRUCachePoolItem {
	private String className;
	private Callable instance;
	private boolean usesJDBC;
	private boolean doReuse = true;
	private LRUCachePool embedder = null;
	private static Logger logger = BPLogger.logger;

	CallAtomClassInstance(String className) throws Exception {
		this.className = className;
		Class callableClass = Class.forName(className);
		// The class needs an accessible no-argument constructor and must implement Callable, or
		// construction fails.
		instance = (Callable) callableClass.newInstance();
		usesJDBC = instance.usesJDBC();
		logger.log(Level.FINE, "107", className);
	}

	Callable getInstance() {
		return instance;
	}

	void execute(
		BFProperties inProps, 
		BizProcMessageWithBSA inMsg, 
		Properties outProps,
		BizProcMessage outMsg, 
		BizStoreAccessor acc, 
		String jobID
	) throws Exception {
		Properties inPropsJ = new Properties();
		// Only the properties returned by enumProperties(1) are passed on, as plain
		// java.util.Properties.
		String[] inPropNames = inProps.enumProperties(1);
		for (int i = 0; i < inPropNames.length; i++)
			inPropsJ.setProperty(inPropNames[i], inProps.getProperty(inPropNames[i]));
		if (usesJDBC) {
			DBLayer.DBConnection dbConn = acc.getConnection();
			// Callables that share this accessor's connection run on it one at a time.
			synchronized (dbConn) {
				Connection conn = dbConn.getConnection();
				doReuse = instance.call(inPropsJ, inMsg, outProps, outMsg, conn, jobID);
			}
		} else {
			doReuse = instance.call(inPropsJ, inMsg, outProps, outMsg, null, jobID);
		}
		if (doReuse) {
			logger.log(Level.FINE, "111", className);
		} else {
			logger.log(Level.FINE, "112", className);
		}
	}

	void releaseItem() {
		// Without afterCreate there is no pool to return the item to.
		if (embedder == null) return;
		MultiStringKey sKey = new MultiStringKey();
		sKey.addString(className);
		embedder.releaseItem(sKey, this, !doReuse);
	}

	// LRUCachePoolItem implementation ...
	public void afterCreate(LRUCachePool embedder) {
		this.embedder = embedder;
	}

	public void mustDestroy() {
		if (instance.isThreadSafe() == false || doReuse == false) {
			destroy();
			logger.log(Level.FINE, "109", className);
		}
	}

	void destroy() {
		instance.mustDestroy();
	}

	public boolean checkUsability() {
		return true;
	}
}
