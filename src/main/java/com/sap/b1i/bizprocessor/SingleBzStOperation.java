/*
 * Holds what every Biz Storage operation shares: fixed dataset, group and operation code, sorted
 * key definitions plus the index definitions derived from them, sorted payload documents and a
 * lock flag. Synchronized add methods refuse changes once lock() is called. Data is read back
 * through one shared key iterator and position-based payload getters. Each payload has a
 * comma-separated attribute string of X=value tokens; the constructor writes S (timestamp), L
 * (length) and I (initiator), which the getters parse back.
 */
package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.EncodingDeterminator;
import com.sap.b1i.utilities.PseudoGUID;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * This class is a common base for Biz Storage operations.<br>
 * It manages:<br>
 * <ul>
 *		<li> dataset and group, </li>
 * 		<li> payload document(s), </li>
 * 		<li> key definitions and the index definitions derived from them, </li>
 *		<li> the lock state of the instance (lock()). </li>
 *	</ul>
*/
public abstract class SingleBzStOperation {

	static final String crlf = System.getProperty("line.separator");

	public final String dataset;
	public final String group;
	public final String operation;
	/**
	 * Maps each IdxDefinition to itself, so definitions equal under compareTo appear once; putting
	 * an equal key replaces the stored value.
	 */
	private TreeMap idxDef = new TreeMap();
	/**
	 * Ordered by KeyDefinition.compareTo, which ignores pKey and parent, so a second definition
	 * with the same index and keyval is not added.
	 */
	private TreeSet keyDef = new TreeSet();
	/**
	 * Single cursor shared by all callers of getNextKeyDefinition; created lazily and replaced on
	 * reset.
	 */
	private Iterator keyIt = null;
	/**
	 * Set by lock(); no method here clears it, and while set the add methods throw
	 * BizProcException(65).
	 */
	private boolean locked = false;
	/**
	 * Ordered by PLEntry.compareTo (name, then distinctor), so the position numbers used by the
	 * payload getters follow that order, not insertion order.
	 */
	private TreeSet payload = new TreeSet();
	public final boolean isStoreOp;
	public final boolean isDeleteOp;
	public final int historyCounter;

	private static SimpleDateFormat sdf;
	private static TimeZone tz = TimeZone.getDefault();
	static {
		sdf = new SimpleDateFormat("yyMMddHHmmss");
	}
	protected static int maxHistoryDepth;

	static { 
		// Largest value four base-36 digits can hold; subclasses clamp history depth to it.
		maxHistoryDepth =  Integer.parseInt("ZZZZ", 36);
	}

	SingleBzStOperation(String dataset,
					   	String group,
					   	String operation,
					   	 byte[] payload,
					   	 String name,
					   	 boolean isStoreOp,
					   	 boolean isDeleteOp,
						 int historyCounter,
						 String initiator) {
		this.dataset = dataset;
		this.group = group;
		this.operation = operation;
		// Only a non-null payload creates an entry. It gets an empty name and attributes
		// "S=<stamp>,L=<byte count>,I=<initiator>"; a null initiator is appended as "null".
		if (payload != null) {
        	Date curr = new Date();
        	long currGMT  = curr.getTime();
        	int offset = tz.getOffset(currGMT);
        	// Subtracting the zone offset before formatting in the default zone yields UTC
        	// wall-clock time: at offset +1h, an instant shown locally as 13:00 is formatted as
        	// 12:00.
        	long GMTminusOffset = currGMT - offset;
			StringBuffer attributes = new StringBuffer();
			attributes.append("S=");
		String GMTstamp;
		// The formatter is shared by all instances and not thread-safe.
		synchronized (sdf) {
			GMTstamp = sdf.format(new Date(GMTminusOffset));
		}
		attributes.append(GMTstamp);
			attributes.append(",L=");
			attributes.append(payload.length);
			attributes.append(",I=");
			attributes.append(initiator);
			PLEntry pl = new PLEntry(payload, name, attributes.toString());
			this.payload.add(pl);
		}
		this.isStoreOp = isStoreOp;
		this.isDeleteOp = isDeleteOp;
		this.historyCounter = historyCounter;
	}

	/**
	 * The base versions return an empty string; KeyDefinition.getNewDocID delegates to its
	 * parent's.
	 */
	String getOldDocID() {
	return "";
	}

	String getNewDocID() {
	return "";
	}

	synchronized void lock() {
		locked = true;
	}
	public synchronized boolean isLocked() {
		return this.locked;
	}

	/** addKeyDefinition is used by consumers to add aliases and keys to operation interfaces.<br>
	  * e.g.: <br>
	  * <br><BlockQuote><PRE>
	  * combTrans1.addKeyDefinition("allocationID", "true", allocationNbrStr);
	  * </PRE></BlockQuote> <br>
	  *
	  *	@param alias the alias of the key.<br>
	  *	@param unique "true" if the alias is declared as unique.<br>
	  *	@param keyval the key value.<br>
	  * <br>
	*/
	public void addKeyDefinition(String alias, String unique, String keyval) throws BizProcException {
		Boolean uniqueB = new Boolean(unique);
		addKeyDefinition(alias, uniqueB.booleanValue(), keyval, false);
	}
	
	/**
	  *	@param alias the alias of the key.<br>
	  *	@param unique "true" if the alias is declared as unique.<br>
	  *	@param keyval the key value.<br>
	  *	@param pKey marks the key definition as primary key.<br>
	  * <br>
	*/
	void addKeyDefinition(String alias, String unique, String keyval, boolean pKey) throws BizProcException {
		Boolean uniqueB = new Boolean(unique);
		addKeyDefinition(alias, uniqueB.booleanValue(), keyval, pKey);
	}
	
	/** addKeyDefinition is used by consumers to add aliases and keys to operation interfaces.<br>
	  * e.g.: <br>
	  * <br><BlockQuote><PRE>
	  * operationContainer.addKeyDefinition("allocationID", true, "5");
	  * </PRE></BlockQuote> <br>
	  *
	  *	@param alias the alias of the key.<br>
	  *	@param unique defines if the alias is declared as unique.<br>
	  *	@param keyval the key value.<br>
	  * <br>
	  * @throws BizProcException if the instance is locked
	*/
	public void addKeyDefinition(String alias, boolean unique, String keyval) throws BizProcException {
		addKeyDefinition(alias, unique, keyval, false);
	}
	
	/**
	  *	@param alias the alias of the key.<br>
	  *	@param unique defines if the alias is declared as unique.<br>
	  *	@param keyval the key value.<br>
	  *	@param pKey marks the key definition as primary key.<br>
	  * <br>
	  * @throws BizProcException if the instance is locked
	*/
	synchronized void addKeyDefinition(String alias, boolean unique, String keyval, boolean pKey) throws BizProcException {
		if (locked) throw new BizProcException(65);
		// The index definition is registered first; the key definition reuses its dataset, group,
		// alias and unique flag and pairs them with keyval.
		IdxDefinition currI = new IdxDefinition(this.dataset
												 ,this.group
												 ,alias
												 ,unique);
		idxDef.put(currI, currI);
		KeyDefinition currK = new KeyDefinition(currI, keyval, pKey, this);
		keyDef.add(currK);
	}

	/** reset = true restarts the iteration over the key definitions */
	public synchronized KeyDefinition getNextKeyDefinition(boolean reset) {
		// Without reset, iteration continues where the previous caller stopped, because the
		// iterator is shared; null once exhausted. Adding a key definition while an iteration is
		// open makes that iterator throw ConcurrentModificationException.
		if (reset || (keyIt == null)) {
			keyIt = keyDef.iterator();
		}
		if (!(keyIt.hasNext())) return null;
		return (KeyDefinition) keyIt.next();
	}

	public synchronized int getKeyCount() {
		return keyDef.size();
	}

	public synchronized boolean keyDefExists(KeyDefinition search) {
		return keyDef.contains(search);
	}

	/**
	 * Operations are disjunct when dataset or group differ; aliases and keys are not considered.
	 */
	protected synchronized boolean isDisjunctTo(SingleBzStOperation other) {
		if (!other.dataset.equals(this.dataset)) {
			return true;
		}
		if (!other.group.equals(this.group)) {
			return true;
		}
		return false;
	}

	protected synchronized boolean isDisjunctTo(KeyDefinition other) {
		if (!other.dataset.equals(this.dataset)) {
			return true;
		}
		if (!other.group.equals(this.group)) {
			return true;
		}
		return false;
	}

	public abstract boolean superseeds(SingleBzStStoreOperation other);

	public abstract boolean superseeds(SingleBzStAccessOperation other);

	/**
	 * Returns the live set, not a copy, so callers see later additions and their own changes
	 * affect this instance.
	 */
	synchronized TreeSet getKeyDefs() {
	return keyDef;
	}

	synchronized TreeMap getIdxDefs() {
	return idxDef;
	}

	/**
	 * The charset is whatever EncodingDeterminator picks for this text; an unsupported one becomes
	 * a BizProcException with its message.
	 */
	static byte[] binarize(String data) throws BizProcException {
		try {
			EncodingDeterminator enc = new EncodingDeterminator(data);
			return data.getBytes(enc.getEncoding());
		} catch (UnsupportedEncodingException ex) {
			throw new BizProcException(ex.getMessage());
		}
	}

	private String stringify(byte[] data) throws BizProcException {
		EncodingDeterminator enc = new EncodingDeterminator(data);
		try { 
			return new String(data, enc.getEncoding());
		} catch (UnsupportedEncodingException ex) {
			throw new BizProcException(ex);
		}
	}

	/**
	 * Copies the sorted set into an array on each call to reach position nr. nr must be in
	 * 0..count-1 or the array access throws ArrayIndexOutOfBoundsException; getPayloadName and
	 * getRawPayloadAttributes have no range check of their own.
	 */
	private PLEntry getPlEntry(int nr) {
		PLEntry[] entries = new PLEntry[0];
		entries = (PLEntry []) payload.toArray(entries);
		return entries[nr];
	}

	public synchronized void addPayloadDoc(byte[] payload, String name, String attributes) throws BizProcException {
		if (locked) throw new BizProcException(65);
		PLEntry pl = new PLEntry(payload, name, attributes);
		this.payload.add(pl);
	}

	public synchronized void addPayloadDocString(String payload, String name, String attributes) throws BizProcException {
		if (locked) throw new BizProcException(65);
		PLEntry pl = new PLEntry(binarize(payload), name, attributes);
		this.payload.add(pl);
	}

	public synchronized String getPayloadName(int nr) {
		PLEntry pl = getPlEntry(nr);
		return pl.name;
	}

	public synchronized String getStorageStamp(int nr) {
		// An out-of-range nr gives "". The two-digit-year S token is widened with "20", turning
		// yyMMddHHmmss into yyyyMMddHHmmss.
		if ((nr < 0) || (nr >= payload.size())) return "";
		PLEntry pl = getPlEntry(nr);
		StringTokenizer stk = new StringTokenizer(pl.attributes, ",");
		while (stk.hasMoreElements()) {
			String currAtt = stk.nextToken();
			if (currAtt.startsWith("S=")) {
				return "20" + currAtt.substring(2);
			}
		}
		return "";
	}

	public synchronized long getPayloadLength(int nr) {
		// Prefers the L token; a non-numeric L gives -1, and only without any L token does it fall
		// back to the array length. An out-of-range nr also gives -1.
		if ((nr < 0) || (nr >= payload.size())) return -1;
		PLEntry pl = getPlEntry(nr);
		StringTokenizer stk = new StringTokenizer(pl.attributes, ",");
		while (stk.hasMoreElements()) {
			String currAtt = stk.nextToken();
			if (currAtt.startsWith("L=")) {
				try {
					return Long.parseLong(currAtt.substring(2));
				} catch (NumberFormatException ex) {
					return -1;
				}
			}
		}
		if (pl.payload != null) {
			return pl.payload.length;
		} 
		return -1;
	}

	public synchronized String getInitiator(int nr) {
		if ((nr < 0) || (nr >= payload.size())) return "";
		PLEntry pl = getPlEntry(nr);
		StringTokenizer stk = new StringTokenizer(pl.attributes, ",");
		while (stk.hasMoreElements()) {
			String currAtt = stk.nextToken();
			if (currAtt.startsWith("I=")) {
				return currAtt.substring(2);
			}
		}
		return "";
	}

	synchronized String getRawPayloadAttributes(int nr) {
		PLEntry pl = getPlEntry(nr);
		return pl.attributes;
	}

	public synchronized byte[] getPayloadDoc(int nr) {
		if ((nr < 0) || (nr >= payload.size())) return null;
		PLEntry pl = getPlEntry(nr);
		return pl.payload;
	}

	/**
	 * Decodes with the encoding EncodingDeterminator detects from the bytes; null when nr is out
	 * of range or the entry holds no bytes.
	 */
	public synchronized String getPayloadDocString(int nr) throws BizProcException {
		byte[] ret = getPayloadDoc(nr);
		if (ret == null) return null;
		return stringify(ret);
	}

	public synchronized int getPayloadCount() {
		return this.payload.size();
	}

	public synchronized String toString() {
		StringBuffer ret = new StringBuffer("");
		ret.append("(SingleBzStOperation:");
		ret.append(crlf);
		ret.append("dataset: ");
		ret.append(dataset);
		ret.append(crlf);
		ret.append("group: ");
		ret.append(group);
		ret.append(crlf);
		ret.append("operation: ");
		ret.append(operation);
		ret.append(crlf);
		ret.append("historyCounter: " + historyCounter);
		ret.append(crlf);
		ret.append("inst. is ");
		if (locked) {
			ret.append("locked");
		} else {
			ret.append("not locked");
		}
		ret.append(crlf);
		if (isStoreOp) {
			ret.append("isStoreOp");
		} else {
			ret.append("!isStoreOp");
		}
		ret.append(crlf);
		if (isDeleteOp) {
			ret.append("isDeleteOp");
		} else {
			ret.append("!isDeleteOp");
		}
		ret.append(crlf);
		ret.append("#of payload documents: " + payload.size());
		ret.append(crlf);
		ret.append("IdxDefinitions:");
		ret.append(crlf);
		ret.append(idxDef.toString());
		ret.append(crlf);
		ret.append("KeyDefinitions:");
		ret.append(crlf);
		ret.append(keyDef.toString());
		ret.append(crlf);
		ret.append("SingleBzStOperation)");
		ret.append(crlf);
	return ret.toString();
	}

	/** Key Definitions pair an index definition with a key value */ 
	public static class KeyDefinition extends IdxDefinition implements Comparable {
		public final String keyval;
		public final boolean pKey;
		private SingleBzStOperation parent = null;

		KeyDefinition(String dataset, String group, String alias, boolean unique,
					String keyval, boolean pKey, SingleBzStOperation parent) {
			super(dataset, group, alias, unique);
			this.keyval = keyval;
			this.pKey = pKey;
			this.parent = parent;
		}

		KeyDefinition(IdxDefinition idx, String keyval, boolean pKey, SingleBzStOperation parent) {
			super(idx.dataset, idx.group, idx.alias, idx.unique);
			this.keyval = keyval;
			this.pKey = pKey;
			this.parent = parent;
		}

		String getNewDocID() {
			// Null for keys built without a parent, such as the one
			// superseeds(SingleBzStAccessOperation) constructs.
			if (parent == null) return null;
			return parent.getNewDocID();
		}

		public int compareTo(Object obj) {
			KeyDefinition kd = (KeyDefinition) obj;
			int ret = super.compareTo(kd);
			if (ret != 0) return ret;
			return keyval.compareTo(kd.keyval);
		}
	
		public String toString() {
			StringBuffer ret = new StringBuffer("");
			ret.append("(KeyDefinition:");
			ret.append(crlf);
			ret.append(super.toString());
			ret.append("keyval: ");
			ret.append(keyval);
			ret.append(crlf);
			ret.append("pKey: " + pKey);
			ret.append(crlf);
			ret.append("KeyDefinition)");
			ret.append(crlf);
		return ret.toString();
		}
	}

	public static class IdxDefinition implements Comparable {
		public final String dataset;
		public final String group;
		public final String alias;
		public final boolean unique;
		String pkeyGuid;

		static IdxDefinition getSearchInstance(IdxDefinition other) {
			return new IdxDefinition(other.dataset
									,other.group
								  	,other.alias
									,other.unique
								  	,other.pkeyGuid);
		}
	
		IdxDefinition(String dataset, String group, String alias, boolean unique) {
			this(dataset, group, alias, unique, "");
		}
	
		IdxDefinition(String dataset, String group, String alias, boolean unique, String pkeyGuid) {
			this.dataset = dataset;
			this.group = group;
			this.alias = alias;
			this.unique = unique;
			this.pkeyGuid = pkeyGuid;
		}
	
		public int compareTo(Object obj) {
			// unique definitions sort before non-unique ones
			IdxDefinition id = (IdxDefinition) obj;
			if (unique != id.unique) {
				if (id.unique) {
					return 1;
				} else {
					return -1;
				}
			}
			// After the unique flag, order is dataset, group, alias. pkeyGuid is ignored, so a
			// getSearchInstance copy compares equal to its source.
			int ret = dataset.compareTo(id.dataset);
			if (ret != 0) return ret;
			ret = group.compareTo(id.group);
			if (ret != 0) return ret;
			return alias.compareTo(id.alias); 
		}
	
		public String toString() {
			StringBuffer ret = new StringBuffer("");
			ret.append("(IdxDefinition:");
			ret.append(crlf);
			ret.append("dataset: ");
			ret.append(dataset);
			ret.append(crlf);
			ret.append("group: ");
			ret.append(group);
			ret.append(crlf);
			ret.append("alias: ");
			ret.append(alias);
			ret.append(crlf);
			ret.append("unique: ");
			ret.append(unique);
			ret.append(crlf);
			ret.append("ID# of header-record: ");
			ret.append(pkeyGuid);
			ret.append(crlf);
			ret.append("IdxDefinition)");
			ret.append(crlf);
		return ret.toString();
		}
	}

	static class PLEntry implements Comparable {
		final byte[] payload;
		final String name;
		final String attributes;
		// keeps unnamed entries apart in the sorted payload set
		private String distinctor = "";
		PLEntry(byte[] payload, String name, String attributes) {
			this.payload = payload;
			this.name = name;
			// Named entries keep an empty distinctor, so two entries with the same name compare
			// equal and the sorted set keeps only the first added.
			if (name.length() == 0) {
				distinctor = PseudoGUID.getPseudoGUIDSequenceKey();
			}
			this.attributes = attributes;
		}
		public int compareTo(Object other) {
			PLEntry oth = (PLEntry) other;
			int ret = this.name.compareTo(oth.name);
			if (ret != 0) {
				return ret;
			}
			return distinctor.compareTo(oth.distinctor);
		}
	}
}
