package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.LRUCachePool;
import com.sap.b1i.utilities.LRUCachePoolItem;
import com.sap.b1i.utilities.XMLTagAssembler;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

class BizStoreDocument implements Comparable, LRUCachePoolItem {
	private String dataset;
	private String group;
	private String alias;
	private String document;

	private String stored = ""; // -> timestamp
	private String initiator = ""; // -> application/user/xxx
	private long size = 0L; // size in bytes

	/**
	 * State moves 0 to 1 to 2 or 3 and never goes back. Only state 3 serves a payload.
	 */
	private volatile int initialized = 0; // 0... not initialized, 1..under
											// initialization, 2 ... faulty, 3 ...
											// ok
	private Object init = new Object();

	private BizProcMessage payload = null; // -> binary data
	private BizProcMessage cnvPayload = null; // converted data (this is the real
												// cache, as conversion is time
												// consumable)
	private String lastCnvProps = null;
	// initially null!!! - if cnvProps is != lastCnvProps, the conversion must be
	// redone

	private volatile BizProcException lastEx = null;

	private static Logger logger = BPLogger.logger;

	BizStoreDocument(String dataset, String group, String document, String alias) throws BMException {
		this.dataset = dataset;
		this.group = group;
		this.alias = alias;
		this.document = document;
	}

	BizStoreDocument(BizStoreURI buri, byte[] pl, String initiator) throws BMException {
		initialized = 2;
		dataset = buri.getDataset();
		group = buri.getGroup();
		alias = buri.getAlias();
		document = buri.getDocument();
		payload = new BizProcMessage(pl);
		this.initiator = initiator;
		initialized = 3;
	}

	private BizStoreDocument(String dataset, String group, String document, String alias, byte[] pl, String initiator)
			throws BMException {
		initialized = 2;
		this.dataset = dataset;
		this.group = group;
		this.alias = alias;
		this.document = document;
		payload = new BizProcMessage(pl);
		this.initiator = initiator;
		initialized = 3;
	}

	/**
	 * Initialize the document from the given accessor. <br>
	 * A failure is remembered and rethrown on later calls.
	 * 
	 * @param acc
	 *            accessor to be used
	 * @param operation
	 *            operation to be used
	 * @return 1 ... under initialization elsewhere, try recovery 2 .... failure 3 .... successfull
	 * @throws BizProcException
	 */
	int initialize(BizStoreAccessor acc, final String operation) throws BizProcException {
		// The init lock covers only the state check, so a second caller gets 1 at once and does
		// not wait for the store read.
		synchronized (init) {
			// A failure is permanent for this instance; every later call rethrows the same
			// exception.
			if (lastEx != null) {
				throw lastEx;
			}
			if (initialized != 0) {
				return initialized;
			}
			initialized = 1;
		}

		synchronized (this) {
			try {
				String realOp = operation;
				// Metadata needs stored, initiator and size, which the plain SEC read already
				// fills in.
				if (operation.equals("SEM")) {
					realOp = "SEC";
				}
				SingleBzStAccessOperation aOp = new SingleBzStAccessOperation(dataset, group, realOp, alias, "true",
						document, 1, true);
				acc.execSingleOp(aOp);

				if (aOp.getPayloadCount() == 0) {
					if (logger.isLoggable(Level.FINE)) {
						logger.log(Level.FINE, "139", "Failure: /" + dataset + "/" + group + "/" + document + "("
								+ alias + ")" + "?op=" + operation);
					}

					initialized = 2;
					return 2; // failure
				}

				// just take the first payload
				payload = new BizProcMessage(aOp.getPayloadDoc(0));

				stored = aOp.getStorageStamp(0);
				initiator = aOp.getInitiator(0);
				size = aOp.getPayloadLength(0);

				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, "132", toString());
				}

				initialized = 3;
				return 3; // success
			} catch (BizProcException ex) {
				// failure
				initialized = 2;
				lastEx = ex;
				throw lastEx;
			} catch (Throwable th) {
				// failure
				initialized = 2;
				lastEx = new BizProcException(th);
				throw lastEx;
			}
		}
	}

	/**
	 * Compares this with an other object. Returns 0, if both objects are equal, < 0 if this object is less than the other
	 * object and > 0, the other way around.
	 */
	public int compareTo(Object other) {
		BizStoreDocument oth = (BizStoreDocument) other;

		int ret = dataset.compareTo(oth.dataset);
		if (ret != 0) {
			return ret;
		}
		ret = group.compareTo(oth.group);
		if (ret != 0) {
			return ret;
		}
		ret = document.compareTo(oth.document);
		if (ret != 0) {
			return ret;
		}
		ret = alias.compareTo(oth.alias);
		return ret;
	}

	/**
	 * returns true, if this object has already cached a content tranformed to a certain format.
	 */
	synchronized boolean isConverted() {
		return (cnvPayload != null);
	}

	/**
	 * retrieve the unconverted payload of a document
	 * 
	 * @return payload data or null, if not successfully initialized
	 */
	synchronized BizProcMessage getPayload() {
		if (initialized != 3) {
			return null;
		}
		return payload;
	}

	/**
	 * retrives the payload of a document, conversion is done for the specified URL tail params and the result is
	 * cached <br>
	 * If later on, an other query with an other URL tail parameter string is issued, conversion is done again.
	 * 
	 * @param cnvProps
	 *            the BFProperties, where to retrieve the payload format and possible conversion commands from.<br>
	 *            usefull params are:<br>
	 *            bpm.pltype= [default extracted from document extension] <br>
	 *            pltcnv= <br>
	 * @param acc
	 *            the accessor to do the conversion with if needed
	 * @return the document in the requested format
	 */
	synchronized BizProcMessage getPayload(String cnvProps, BizStoreAccessor acc) throws BizProcException {
		if (initialized != 3) {
			return null;
		}

		// short checks:

		if (cnvProps == null && lastCnvProps == null && cnvPayload != null) {
			return cnvPayload;
		} // same conversion
		if (cnvProps != null && lastCnvProps != null && cnvProps.equals(lastCnvProps)) {
			// Substring test: "pltcnv=false" anywhere in the equal property string means the raw
			// payload.
			if (cnvProps.indexOf("pltcnv=false") != -1) {
				return payload; // no conversion
			}
			if (cnvPayload != null) {
				return cnvPayload; // same conversion
			} else {
				return payload; // same conversion
			}
		}

		BFProperties tmpPrps = null;
		String plType = "";

		if (cnvProps != null) {
			tmpPrps = new BFProperties(cnvProps);
			String doConv = tmpPrps.getProperty("pltcnv");
			// default: always true
			if (doConv != null) {
				if (doConv.equals("false")) {
					// Recorded so the same property string takes the early return above next time
					// without parsing.
					lastCnvProps = cnvProps;
					return payload; // no conversion needed
				}
			}
			plType = tmpPrps.getProperty("bpm.pltype");
			if (plType == null) {
				plType = "";
			}
		}

		// default: no plType specified -> take type from document-extension
		if (plType.equals("")) {
			// Example: "order.XML" gives type "xml". A name without a dot returns the raw payload
			// and leaves lastCnvProps unchanged, so the next call repeats this check.
			int lastPoint = document.lastIndexOf('.');
			if (lastPoint == -1) {
				return payload; // no conversion
			}
			plType = document.substring(lastPoint + 1).toLowerCase(Locale.ENGLISH); // NLS-AWARE
		}

		// conversion is done on a copy, so the members stay usable by
		// other requests during converter execute
		BizProcMessage cnvMsg = new BizProcMessage(payload.getMSGPayload());
		if (tmpPrps != null) {
			cnvMsg.setBFProperties(new BFProperties(cnvProps));
		}
		cnvMsg.convert2PayloadType(plType, acc);

		lastCnvProps = cnvProps;
		cnvPayload = cnvMsg;

		return cnvPayload;
	}

	/**
	 * retrives the meta data of this documnet (href/stored/initiator/size)
	 * 
	 * @return the document containing the meta information
	 */
	BizStoreDocument getMetaData() throws BizProcException {
		BizStoreURI tmp = new BizStoreURI(dataset, group, document, alias, true);
		XMLTagAssembler oDoc = new XMLTagAssembler("bfa:docmetadata", "UTF-8",
				"xmlns:bfa=\"urn:com.sap.b1i.bizprocessor:bizatoms\"", 500);
		oDoc.appendAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		oDoc.appendAttribute(
				"xsi:schemaLocation",
				"urn:com.sap.b1i.bizprocessor:bizatoms ../../com.sap.b1i.system/xsd/docmetadata.xsd");

		oDoc.appendAttribute("href", tmp.getCanonicalURI(true));
		oDoc.appendAttribute("stored", stored);
		oDoc.appendAttribute("initiator", initiator);
		oDoc.appendAttribute("size", "" + size);

		oDoc.close();
		String resStr = oDoc.getResult().toString();

		byte[] resByte;
		try {
			resByte = resStr.getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new BizProcException(ex);
		}

		// The returned document is already at state 3, so getPayload serves the metadata XML
		// without a store access.
		return new BizStoreDocument(dataset, group, document, alias, resByte, initiator);
	}

	public synchronized String toString() {
		StringBuffer ret = new StringBuffer("(BizStoreDocument");

		ret.append("\nURI: ");
		ret.append("/" + dataset + "/" + group
				+ "/" + document + "(" + alias + ")");
		ret.append("\nstored: ");
		ret.append(stored);
		ret.append("\nsize: " + size);
		ret.append("\ninitiator: ");
		ret.append(initiator);
		ret.append("\nconverted: " + (cnvPayload != null)); // NLS-AWARE
		try {
			ret.append("\npayload-length: " + payload.getMSGPayload().length);
			ret.append("\ncnvPayload-length: "
					+ (cnvPayload != null ? cnvPayload.getMSGPayload().length : -1));
		} catch (BMException ex) {
		} // ignore errors in toString
		catch (Throwable th) {
		}

		ret.append("\n\nBizStoreDocument)\n");
		return ret.toString();
	}

	/**
	 * Always true, so no entry is ever rejected by this check.
	 */
	public boolean checkUsability() {
		// as long as no timeouts are implemented...
		return true;
	}

	public void afterCreate(LRUCachePool embedder) {
	}

	public void mustDestroy() {
	}

}
