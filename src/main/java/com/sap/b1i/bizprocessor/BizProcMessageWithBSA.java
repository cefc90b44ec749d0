/*
 * Carries a BizStoreAccessor and a BizProcessor with the message, so code holding only the message
 * can reach both through the getters. Only the two package-private constructors set them. The
 * private constructors leave both null.
 */
package com.sap.b1i.bizprocessor;

/**
 * A subclass of BasicMessage that allows object conversion to various
 * representation taking the BSA in the constructor.
 */
public class BizProcMessageWithBSA extends BizProcMessage {
	BizProcMessageWithBSA(byte[] payload, String payloadType, BizStoreAccessor acc, BizProcessor bpc)
			throws BMException {
		super(payload, payloadType);
		this.acc = acc;
		this.bpc = bpc;
	}

	BizProcMessageWithBSA(byte[] payload, BizStoreAccessor acc, BizProcessor bpc) throws BMException {
		super(payload);
		this.acc = acc;
		this.bpc = bpc;
	}

	private BizProcMessageWithBSA() {
		super();
	}

	private BizProcMessageWithBSA(byte[] payload, String payloadType) throws BMException {
		super(payload, payloadType);
	}

	private BizProcMessageWithBSA(byte[] payload) {
		super(payload);
	}

	private BizProcMessageWithBSA(StringBuffer payload, String payloadType) throws BMException {
		super(payload, payloadType);
	}

	public BizStoreAccessor getAccessor() {
		return this.acc;
	}

	public BizProcessor getBizProcessor() {
		return this.bpc;
	}

	/**
	 * Both fields stay null unless a package-private constructor set them, so getters may return
	 * null.
	 */
	private BizStoreAccessor acc = null;
	private BizProcessor bpc = null;
}
