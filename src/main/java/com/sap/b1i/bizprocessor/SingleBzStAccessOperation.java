/*
 * Describes one non-store Biz Storage request, such as a selection, key lookup or delete
 * identified by a three-letter code, as fixed selection fields on top of SingleBzStOperation. It
 * also decides whether this request supersedes another queued operation. Constructors give the
 * base class no payload, derive the delete flag from the code and clamp the history depth, then
 * validate the code with opChecker. Against a store operation, superseeds walks the other's key
 * definitions through coversKeyDef, which applies selcond. Against another access operation, it
 * tests one derived key with congruentToKeyDef, which accepts only exact EQ matches.
 */
package com.sap.b1i.bizprocessor;

/**
 * This class describes all access operations that can be done on Biz Storage but store ops.<br>
 * Those operations are specified by instantiating an object of this entity.<br>
 * For additional details on the objects behavior, consult the abstract parent class.<br>
*/
public class SingleBzStAccessOperation extends SingleBzStOperation {
	public final String alias;
	public final boolean unique;
	public final String selval1;
	public final String selval2;
	/**
	 * Condition code read by coversKeyDef (EQ, LT, LE, GE, GT, BT, LI). It is not validated here,
	 * and any other value never covers a key.
	 */
	public final String selcond;
	public final int maxCount;
	public final boolean ascending;

	public SingleBzStAccessOperation(String dataset, String group, String operation, String alias, String unique,
			String selval1, String selval2, String selcond, int maxCount,
			boolean ascending,
			int historyVers) throws BizProcException {
		// The null payload means no timestamped payload entry is created, and access operations
		// are never store operations. opChecker runs only after the base constructor and the field
		// assignments, so an invalid code still reaches them before BizProcException(63) is
		// thrown.
		super(dataset, group, operation, (byte[]) null, "", false, isDeleteOp(operation),
				adjustHistoryVers(historyVers), null);
		this.alias = alias;
		// new Boolean(String) is true only for "true" in any letter case; null or any other text
		// gives false.
		this.unique = (new Boolean(unique)).booleanValue();
		this.selval1 = selval1;
		this.selval2 = selval2;
		this.selcond = selcond;
		this.maxCount = maxCount;
		this.ascending = ascending;
		opChecker(operation);
	}
	public SingleBzStAccessOperation(String dataset, String group, String operation, String alias, String unique,
			String selval1, String selval2, String selcond, int maxCount,
			boolean ascending) throws BizProcException {
		// Delegates with historyVers 0, the lowest value adjustHistoryVers keeps.
		this(dataset, group, operation, alias, unique, selval1, selval2, selcond, maxCount,
		 ascending, 0);
	}
	 /**
	  * Clamps into 0..maxHistoryDepth, so -3 becomes 0 and any value above the base-36 "ZZZZ"
	  * limit becomes that limit.
	  */
	 private static  int adjustHistoryVers(int historyVers) {
	if (historyVers < 0) {
		historyVers = 0;
	}
	if (historyVers > maxHistoryDepth) {
		historyVers = maxHistoryDepth;
	}
	return historyVers;
}
	/**
	 * Only these three codes count as deleting, compared case-sensitively.
	 */
	private static boolean isDeleteOp(String operation) {
		if (operation.equals("S4D")
			|| operation.equals("K4D")
			|| operation.equals("DEL")) {
		return true;
		} else {
			return false;
		}
	}
	public SingleBzStAccessOperation(String dataset, String group, String operation, String alias, String unique,
			String selval1, int maxCount,
			boolean ascending, int historyVers) throws BizProcException {
		super(dataset, group, operation, (byte[]) null, "", false, isDeleteOp(operation), adjustHistoryVers(historyVers), null);
		this.alias = alias;
		this.unique = (new Boolean(unique)).booleanValue();
		this.selval1 = selval1;
		// The single-value form fixes an EQ selection, so selval2 is never consulted and
		// congruentToKeyDef can match.
		this.selval2 = "";
		this.selcond = "EQ"; // single value selection
		this.maxCount = maxCount;
		this.ascending = ascending;
		opChecker(operation);
	}
	public SingleBzStAccessOperation(String dataset, String group, String operation, String alias, String unique,
			String selval1, int maxCount,
			boolean ascending) throws BizProcException {
		this(dataset, group, operation, alias, unique, selval1, maxCount,
		 ascending, 0);
	}
	private void opChecker(String operation) throws BizProcException {
		// Accepts exactly these 17 case-sensitive codes; anything else throws
		// BizProcException(63).
		if (!((operation.equals("SEL"))
			|| (operation.equals("SEC"))
			|| (operation.equals("S4U"))
			|| (operation.equals("S4D"))
			|| (operation.equals("SEM"))
			|| (operation.equals("KEY"))
			|| (operation.equals("KEC"))
			|| (operation.equals("K4U"))
			|| (operation.equals("K4D"))
			|| (operation.equals("DEL"))
			|| (operation.equals("DSS"))
			|| (operation.equals("GRP"))
			|| (operation.equals("ALS"))
			|| (operation.equals("RED"))
			|| (operation.equals("REG"))
			|| (operation.equals("REI"))
			|| (operation.equals("HIS"))
			)) {
			throw new BizProcException(63);
		 }
	 }
	/**
	 * A key is covered when dataset, group, alias and unique flag match and keyval satisfies
	 * selcond against selval1. Comparison uses String.compareTo, which is lexicographic: with LT
	 * and selval1 "5", keyval "10" is covered because "10" sorts before "5".
	 */
	private boolean coversKeyDef(KeyDefinition defn) {
		if (isDisjunctTo(defn)) {
			return false;
		}
		if (!defn.alias.equals(alias)) {
			return false;
		}
		if (defn.unique != unique) {
			return false;
		}
		int ret;
		if (selcond.equals("EQ")) {
			if (defn.keyval.equals(selval1)) {
				return true;
			} else {
				return false;
			}
		} else if (selcond.equals("LT")) {
			ret = defn.keyval.compareTo(selval1);
			if (ret < 0) {
				return true;
			} else {
				return false;
			}
		 } else if (selcond.equals("LE")) {
			ret = defn.keyval.compareTo(selval1);
			if (ret <= 0) {
				return true;
			} else {
				return false;
			}
		 } else if (selcond.equals("GE")) {
			ret = defn.keyval.compareTo(selval1);
			if (ret >= 0) {
				return true;
			} else {
				return false;
			}
		 } else if (selcond.equals("GT")) {
			ret = defn.keyval.compareTo(selval1);
			if (ret > 0) {
				return true;
			} else {
				return false;
			}
		 } else if (selcond.equals("BT")) {
			// BT is inclusive at both ends: selval1 <= keyval <= selval2.
			ret = defn.keyval.compareTo(selval1);
			if (ret >= 0) {
				ret = defn.keyval.compareTo(selval2);
				if (ret <= 0) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		 } else if (selcond.equals("LI")) {
			// LI is not evaluated here
		 }
	// LI and any unrecognised condition reach this line, so they never cover a key.
	return false;
	}
	public synchronized boolean congruentToKeyDef(KeyDefinition defn) {
		// Stricter than coversKeyDef: a range selection is never congruent, only an exact keyval
		// match under EQ.
		if (!(selcond.equals("EQ"))) {
			return false;
		}
		if (isDisjunctTo(defn)) {
			return false;
		}
		if (!defn.alias.equals(alias)) {
			return false;
		}
		if (defn.unique != unique) {
			return false;
		}
		if (!defn.keyval.equals(selval1)) {
			return false;
		}
	return true;
	}
	/** returns true if this instance supersedes the passed instance */
	public synchronized boolean superseeds(SingleBzStStoreOperation other) {
		// Only a deleting access operation can supersede a store operation.
		if (!(isDeleteOp)) {
			return false;
		}
		if (isDisjunctTo(other)) {
		return false;
		}
		// Holding other's monitor keeps other threads from moving its shared key iterator
		// mid-scan. The reset call starts at the first key, and one covered key is enough.
		synchronized(other) {
		KeyDefinition currDef = other.getNextKeyDefinition(true);
		while (currDef != null) {
			if (coversKeyDef(currDef)) {
				return true;
			}
		currDef = other.getNextKeyDefinition(false);
		}
		}
		return false;
	}
	/** returns true if this instance supersedes the passed instance */
	public synchronized boolean superseeds(SingleBzStAccessOperation other) {
		// Here the other operation must be the delete; this instance's own isDeleteOp is not
		// consulted.
		if (!(other.isDeleteOp)) {
			return false;
		}
		if (!(selcond.equals("EQ"))) {
			return false;
		}
		// The other selection is reduced to one key built from its selval1 with no parent, so its
		// selcond and selval2 play no part.
		SingleBzStOperation.KeyDefinition defn = new KeyDefinition(other.dataset
																 ,other.group
																 ,other.alias
																 ,other.unique
																 ,other.selval1
																 ,false
																 ,null);
		return congruentToKeyDef(defn); 
	}
	public synchronized String toString() {
		StringBuffer ret = new StringBuffer("");
		ret.append("(SingleAccessOperation:");
		ret.append(crlf);
		ret.append(super.toString());
		ret.append("alias: ");
		ret.append(alias);
		ret.append(crlf);
		ret.append("unique: ");
		ret.append(unique);
		ret.append(crlf);
		ret.append("selval1: ");
		ret.append(selval1);
		ret.append(crlf);
		ret.append("selcond: ");
		ret.append(selcond);
		ret.append(crlf);
		ret.append("selval2: ");
		ret.append(selval2);
		ret.append(crlf);
		ret.append("maxCount: " + maxCount);
		ret.append(crlf);
		ret.append("ascending: " + ascending);
		ret.append(crlf);
		ret.append("SingleAccessOperation)");
		ret.append(crlf);
		return ret.toString();
	}
}
