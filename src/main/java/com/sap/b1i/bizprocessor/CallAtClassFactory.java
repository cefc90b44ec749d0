package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.LRUCachePool;
import com.sap.b1i.utilities.LRUCachePoolItem;
import com.sap.b1i.utilities.LRUCachePoolItemFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
*	Factory for CallAtClass instances. A single instance is shared as long as the
* configured Java class is thread-safe. Otherwise a new instance is created for each item.
*/
class CallAtClassFactory implements LRUCachePoolItemFactory {

	private CallAtomClassInstance	singleInst = null;
	private String								className;
	private boolean								isThreadSafe = true;
	private boolean								usesJDBC = false;
	private boolean								firstTime = true;
	private static Logger 				logger = BPLogger.logger;
	
	/**
	* constructor
	*/
	CallAtClassFactory(String className) {
		this.className = className;
	}

	/**
	* If this is the first call, check whether the configured class can be instantiated, and check
	* whether this callable class is thread safe. If so, the object may be reused. Otherwise it is created for
	* each call.
	*/
	public LRUCachePoolItem createItem(Object key) throws Exception {
		CallAtomClassInstance thisInst = singleInst;
		try {
			if(firstTime) {
				thisInst = new CallAtomClassInstance(className);
				Callable firstGuy = thisInst.getInstance();
				isThreadSafe = firstGuy.isThreadSafe();
				// A shared instance is returned on every later call; otherwise singleInst stays
				// null and each call creates a new instance.
				if(isThreadSafe)singleInst = thisInst;
				usesJDBC = firstGuy.usesJDBC();
				logger.log(Level.FINE, "108" ,this);
				// Cleared only after a successful probe, so a failed first instantiation is
				// retried on the next call.
				firstTime = false;
			}

			if(thisInst == null)thisInst = new CallAtomClassInstance(className);
			return thisInst;
		}
		catch(Throwable th) {
			// Any failure is logged and yields null instead of an exception, so callers must handle
			// null items.
			logger.log(Level.WARNING, "Callable class " + className + " cannot be created", th);
			return null;
		}
	}

	/**
	*	onCreation method
	*/
	public void afterCreate(LRUCachePool embedder) {
		// empty
	}

	/**
	* Destroys the shared instance, if any.
	*/
	public void mustDestroy() {
		// Only the shared instance is destroyed here; instances created per call are not.
		if(singleInst != null) {
			singleInst.destroy();
			singleInst = null;
			logger.log(Level.FINE, "110" ,className);
		}
	}

	/**
	*	toString method
	*/
	@Override
	public String toString() {
		StringBuffer ret = new StringBuffer("(CallAtClassFactory");
		ret.append("\nclassName: ");
		ret.append(className);
		ret.append("\nisThreadSafe: " + isThreadSafe);
		ret.append("\nusesJDBC: " + usesJDBC);
		ret.append("\nCallAtClassFactory)");
		return ret.toString();
	}
}
