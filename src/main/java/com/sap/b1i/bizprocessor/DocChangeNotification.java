package com.sap.b1i.bizprocessor;

/**
 * This interface has to be implemented 
 * by notification receivers of <code>ProxyFactory</code> instances.
 */
public interface DocChangeNotification {

	/**
	 * Called when a document has been changed. The keys returned here
	 * <b>have to be</b> passed to the <code>forwardRemoval</code> of the
	 * implementing <code>ProxyFactory</code>.
	 * @param keys The keys of documents which have changed.
	 * @See ProxyFactory#forwardRemoval(String[], BizStoreAccessor)
	 */
	public void OnDocChange(String[] keys);

}
