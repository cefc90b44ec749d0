package com.sap.b1i.bizprocessor;

/**
 * Exposes the package-private converter pool of BasicMessage.
 */
public class BasicMessageInternal {
	/**
	 * Gives code outside the package the same shared pool instance.
	 */
	public static PLTConvPool getPLTConverterPool() {
		return BasicMessage.getPLTConverterPool();
	}
}
