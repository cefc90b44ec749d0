/*
 * Runs business-store operations against three tables (index headers, index values and payload
 * documents) inside a transaction tied to a job-ID. Read operations run at once; write and rename
 * requests are queued in an ApplyCollector and written in one deferredWrite pass when
 * endTransaction applies them. Each operation runs numbered helper steps: A1 finds key-values, A2,
 * A3 and A6 take locks through BSALockObject, A4 maps key-values to doc-IDs, A5 finds every key of
 * those docs, and A7 loads payloads. The write pass runs A8 to A11d, then the queued renames.
 * Changed unique keys are then published through a shared DocInvalidator, which also passes
 * incoming events on to registered DocChangeNotification listeners.
 */
package com.sap.b1i.bizprocessor;

import com.sap.b1i.bizprocessor.SingleBzStOperation.IdxDefinition;
import com.sap.b1i.bizprocessor.SingleBzStOperation.KeyDefinition;
import com.sap.b1i.coordservice.Consumer;
import com.sap.b1i.coordservice.CoordServiceException;
import com.sap.b1i.coordservice.LockClient;
import com.sap.b1i.coordservice.LockClient.JobNsLockObject;
import com.sap.b1i.coordservice.PubSubClient;
import com.sap.b1i.dblayer.DBLayer;
import com.sap.b1i.dblayer.DBLayer.DBConnection;
import com.sap.b1i.dblayer.DBReadStmntExecutor;
import com.sap.b1i.dblayer.DBWriteStmntExecutor;
import com.sap.b1i.dblayer.DeleteStmnt;
import com.sap.b1i.dblayer.DeleteStmntDefn;
import com.sap.b1i.dblayer.GarbageCollectStmnt;
import com.sap.b1i.dblayer.GarbageCollectStmntDefn;
import com.sap.b1i.dblayer.InsertStmnt;
import com.sap.b1i.dblayer.InsertStmntDefn;
import com.sap.b1i.dblayer.SelectStmnt;
import com.sap.b1i.dblayer.SelectStmntDefn;
import com.sap.b1i.dblayer.UpdateStmnt;
import com.sap.b1i.dblayer.UpdateStmntDefn;
import com.sap.b1i.utilities.Daemonize;
import com.sap.b1i.utilities.Daemonizer;
import com.sap.b1i.utilities.NamedTimer;
import com.sap.b1i.utilities.PseudoGUID;

import java.io.ByteArrayInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Level;

/**
 * The business-store-accessor executes {@link SingleBzStStoreOperation}s and
 * {@link SingleBzStAccessOperation}s on the business-store. Read-operations are
 * performed immediately, write-operations are collected and performed all at once when
 * {@link #endTransaction(boolean)} is called. Executing operations without a started
 * transaction throws a {@link BizProcException BizProcException(67)}.
 */
public class BizStoreAccessor {

  // the connection received through the constructor
  private DBConnection conn;
  // the collector collects all write-operations until the end of a transaction
  private ApplyCollector collector = null;
  // the JobID is used to perform the locking and thus should be unique !
  private String jobID = null;
  // the corresponding lock-object
  private BSALockObject lObj = null;
  // a lock-object on this instance
  private Object instLck = new Object();
  // the (sub-)module specific logger
  private BSALogger logger = new BSALogger();

  // the canonical line-separator
  private static String crlf = System.getProperty("line.separator");
  // name-space for the lock-objects 
  private static final String BIZSTORE = "com.sap.b1i.bpc:bst";

  // table-identifiers
  private static final String BZSTIDXH  = "BZSTIDXH";
  /**
   * BZSTIDXH rows are index headers, one per dataset, group, alias and unique-flag, keyed by
   * PKEYGUID. BZSTIDXP rows are index values: each carries a key-value and a DOCGUID, and links to
   * its header through FKEYGUID. The select definitions join the two with the JO condition between
   * BZSTIDXH.PKEYGUID and BZSTIDXP.FKEYGUID.
   */
  private static final String BZSTIDXP  = "BZSTIDXP";
  /**
   * BZSTDOC holds payload documents keyed by PKEYGUID, with an ATTRIBUTES string and the binary
   * DOCDATA; A7 reads it, A9 deletes from it by key range and A10 inserts into it.
   */
  private static final String BZSTDOC   = "BZSTDOC"; 
  // column-identifiers
  private static final String PKEYGUID  = "PKEYGUID"; 
  /**
   * Qualified as BZSTIDXP.FKEYGUID in the select definitions, where it is joined against
   * BZSTIDXH.PKEYGUID.
   */
  private static final String FKEYGUID  = "FKEYGUID";
  private static final String DATASET   = "DATASET"; 
  private static final String DGROUP    = "DGROUP"; 
  private static final String KEYALIAS  = "KEYALIAS"; 
  private static final String KEYVALUE  = "KEYVALUE"; 
  private static final String UNIQALIAS = "UNIQALIAS"; 
  /**
   * In BZSTIDXP this column names the document that a key-value points to; A4 reads it, A5 filters
   * on it and A8 deletes by it.
   */
  private static final String DOCGUID   = "DOCGUID"; 
  private static final String ATTRIBUTES= "ATTRIBUTES"; 
  private static final String DOCDATA   = "DOCDATA"; 

  // lock-key of the BizStore-Maintenance-Record
  private static final String MAINTKEY  = "[BST-MAINTENANCE]"; 

  //----------------------------------------//
  // Some common (internal) helper-classes
  //----------------------------------------//

  /**
   * The internal class for all logging in context with the {@link BizStoreAccessor}
   */
  private class BSALogger {
    /**
     * A sequence key taken once per logger, so the log lines of separate accessor instances can be
     * told apart.
     */
    private String id = PseudoGUID.getSequenceKey();
    BSALogger() {}
    void log(Level level, String msg) {
      log(level, msg, "");
    }
    /**
     * Every message is preceded by an extra line carrying this logger's identity (see toString).
     * Both lines are written only when the level is enabled, so callers that build expensive
     * arguments guard the call with isLoggable themselves.
     */
    void log(Level level, String msg, Object obj) {
      // check logger to avoid expensive toString() calls
      if (BPLogger.logger.isLoggable(level)) {
        BPLogger.logger.log(level, "120", this.toString());
        BPLogger.logger.log(level, msg, obj);
      }
    }
    boolean isLoggable(Level level) {
      return BPLogger.logger.isLoggable(level);
    }
    /**
     * Reads the enclosing accessor's lObj and jobID at call time, so the output reflects the
     * current transaction; loCode stays 0 while no lock object exists.
     */
    public String toString() {
      int loCode = 0;
      if (lObj != null) loCode = lObj.hashCode();
      StringBuffer arg = new StringBuffer("ID="+id);
      arg.append(", lObj: "+loCode);
      arg.append(", jobID="); arg.append(jobID);
      return arg.toString();
    }
  }

  // a simple lock-object class  
  private static class BSALockObject {
		private String jobID;
    private JobNsLockObject lObj = null;
    /**
     * True until the first lock acquisition of this job succeeds. Only that first successful call
     * also locks the maintenance record, so later calls in the same job skip it.
     */
    private boolean firstCall = true;
    /**
     * Obtains a job-scoped lock object in the BIZSTORE namespace from the coordination service. A
     * failure there propagates as CoordServiceException and no BSALockObject is built.
     */
    private BSALockObject(String jobID) throws CoordServiceException {
      this.jobID = jobID;
      lObj = LockClient.getJobNsLockObject(jobID, BIZSTORE);
    }
    private String getNameSpace() { return BIZSTORE; }
		private String getJobID() { return jobID; }
    /**
     * Stays usable until dispose clears lObj; every lock method returns false (or does nothing)
     * after that.
     */
    private synchronized boolean isUsable() {
      if (lObj == null) return false;
      return true;
    }
    private synchronized void dispose() {
      if (lObj != null) {
        lObj.dispose();
        lObj = null;
      }
    }
    /**
     * Read-locks all keys in one call. On the first call MAINTKEY is prepended: keys {"k1","k2"}
     * become {MAINTKEY,"k1","k2"}. The caller's array is left untouched; a new one is built.
     */
    private synchronized boolean acquireAllRLocks(String[] keys) throws CoordServiceException {
      if (lObj == null) return false;
      String[] allKeys = keys;
      if (firstCall) {
        // we have to acquire additionally the BizStore-Maintenance-Record
        allKeys = new String[keys.length+1];
        allKeys[0] = MAINTKEY;
        for (int i=0; i<keys.length; i++) allKeys[i+1] = keys[i];
      }
      // firstCall is cleared only on success, so a first attempt that fails still includes
      // MAINTKEY when it is retried.
      boolean ret = lObj.acquireAllRLocks(allKeys, -2);
      if (ret) firstCall = false;
      return ret;
    }
    /**
     * Same first-call rule as acquireAllRLocks, but the keys get write locks while MAINTKEY stays
     * read-only. Keys {"k1","k2"} give allKeys {MAINTKEY,"k1","k2"} and readOnly
     * {true,false,false}.
     */
    private synchronized boolean acquireAllLocks(String[] keys) throws CoordServiceException {
      if (lObj == null) return false;
      if (firstCall) {
        // we have to acquire additionally a Read-Only-Lock on the BizStore-Maintenance-Record
        String[] allKeys = new String[keys.length+1];
        boolean[] readOnly = new boolean[keys.length+1];
        allKeys[0] = MAINTKEY;
        readOnly[0] = true;
        for (int i=0; i<keys.length; i++) {
          allKeys[i+1] = keys[i];
          readOnly[i+1] = false;
        }
        // acquireAllLocks2 takes the per-key read-only flags; the plain acquireAllLocks below is
        // used once the maintenance record is already held.
        boolean ret = lObj.acquireAllLocks2(allKeys, readOnly, -2);
        if (ret) firstCall = false;
        return ret;
      } else {
        return lObj.acquireAllLocks(keys, -2);
      }
    }
    /**
     * Takes MAINTKEY through acquireLock, not the read-only path used by ordinary operations.
     * garbageCollect and performRenames both call it before they touch the tables and release it
     * in a finally block.
     */
    private synchronized boolean acquireMaintLock() throws CoordServiceException {
      if (lObj == null) return false;
      return lObj.acquireLock(MAINTKEY, -2);
    }
    private synchronized void releaseMaintLock() throws CoordServiceException {
      if (lObj == null) return;
      lObj.releaseLock(MAINTKEY);
    }
    /**
     * Used by endTransaction after a write pass; returns false once the lock object is disposed.
     */
    private synchronized boolean Ping() throws CoordServiceException {
      if (lObj == null) return false;
      return lObj.Ping();
    }
  }


	// maps (doc-ID, unique alias) to the key-value naming the document

	private static class DocName {
		/**
		 * Sorted by KeyPair (doc-ID first, then alias), so lookups depend on compareTo, not on
		 * equals or hashCode.
		 */
		private TreeMap docs = new TreeMap();
		/**
		 * Orders first by docID, then by ualias. For example ("D1","b") sorts before ("D2","a"),
		 * and ("D1","a") before ("D1","b"). Null fields are not handled by compareTo.
		 */
		private static class KeyPair implements Comparable {
			private String docID;
			private String ualias;
			private KeyPair(String docID, String ualias) {
				this.docID = docID; this.ualias = ualias;
			}
			public int compareTo(Object other) {
				KeyPair op = (KeyPair) other;
				int ret = docID.compareTo(op.docID);
				if (ret != 0) return ret;
				return ualias.compareTo(op.ualias);
			}
		}
		private synchronized Set keySet() {
			return docs.keySet();
		}
		private synchronized void put(String docID, String ualias, String docName) {
			KeyPair kp = new KeyPair(docID, ualias);
			docs.put(kp, docName);
		}
		/**
		 * Returns "" rather than null when no unique key with that alias was recorded for the doc,
		 * so callers can pass the result straight into addPayloadDoc.
		 */
		private synchronized String getName(String docID, String ualias) {
			KeyPair search = new KeyPair(docID, ualias);
			String ret = (String) docs.get(search);
			if (ret == null) return "";
			return ret;
		}
		public synchronized String toString() {
			StringBuffer ret = new StringBuffer("(DocName");
			Set entries = docs.entrySet(); 
			Iterator it = entries.iterator();
			while (it.hasNext()) {
				Map.Entry curr = (Map.Entry) it.next();
				KeyPair kp = (KeyPair) curr.getKey();
				String docName = (String) curr.getValue();
				ret.append("\ndocId: "); ret.append(kp.docID);
				ret.append(", ualias: ");   ret.append(kp.ualias);
				ret.append(", docName: "); ret.append(docName);
			}
			ret.append("\nDocName)");
			return ret.toString();
		}
	}

	// a payload-doc read from the business-store

  private static class IdPayloadAttr {
    /**
     * One row of BZSTDOC as collected by A7. payload stays null when only attributes were
     * selected.
     */
    private String docID;
    private byte[] payload;
		private String attributes;
    private IdPayloadAttr(String docID, byte[] payload, String attributes) {
      this.docID = docID; this.payload = payload; this.attributes = attributes;
    }
  }


  //----------------------------------------//
  // SelectStmnt A1
  //----------------------------------------//

  private static class A1 implements DBReadStmntExecutor {

    /**
     * Collects key-values as Strings; A2, A3 and A4 later read it by index.
     */
    private Vector results;

    // Query + its parameters
    private String dataset;
    private String dgroup;
    private String keyalias;
    private boolean unique;
    private String selcond;
    private String selval1;
    private String selval2;
    private int maxCount;
    private boolean ascending;

    // Register all SelectStmnts
    static {
      // Registers one ascending and one descending statement per comparison (LT, LE, EQ, GE, GT,
      // LI) plus the two-value BT pair. The A1 constructor looks them up by the names built here.
      registerDefn("LT");
      registerDefn("LE");
      registerDefn("EQ");
      registerDefn("GE");
      registerDefn("GT");
      registerDefn("LI");
      registerBtwDefn();
    }
    /**
     * The statement selects KEYVALUE from the joined header and value tables. The condition string
     * lines up with the where-columns: EQ on DATASET, DGROUP, KEYALIAS and UNIQALIAS, JO for the
     * join, and selcond on KEYVALUE. The descending variant differs only by the leading minus on
     * the order column.
     */
    private static void registerDefn(String selcond) {
      SelectStmntDefn defn = null;
      // ascending
      defn = new SelectStmntDefn("SEL_A1_ASC_"+selcond,
                                 BZSTIDXH+" "+BZSTIDXP,
                                 KEYVALUE,
                                 DATASET+" "+DGROUP+" "+KEYALIAS+" "+
                                 UNIQALIAS+" "+ BZSTIDXH+"."+PKEYGUID+" "+
                                 BZSTIDXP+"."+FKEYGUID+" "+KEYVALUE,
                                 KEYVALUE,
                                 "EQ EQ EQ EQ JO "+selcond,
                                 -1);
      DBLayer.registerSelectStmntDefn(defn);
      // descending
      defn = new SelectStmntDefn("SEL_A1_DESC_"+selcond,
                                 BZSTIDXH+" "+BZSTIDXP,
                                 KEYVALUE,
                                 DATASET+" "+DGROUP+" "+KEYALIAS+" "+
                                 UNIQALIAS+" "+ BZSTIDXH+"."+PKEYGUID+" "+
                                 BZSTIDXP+"."+FKEYGUID+" "+KEYVALUE,
                                 "-"+KEYVALUE,
                                 "EQ EQ EQ EQ JO "+selcond,
                                 -1);
      DBLayer.registerSelectStmntDefn(defn);
    }
    /**
     * BT lists KEYVALUE twice with GE and LE, so it needs a sixth parameter, which setSelCriteria
     * sets only when selcond is "BT".
     */
    private static void registerBtwDefn() {
      SelectStmntDefn defn = null;
      defn = new SelectStmntDefn("SEL_A1_ASC_BT",
                                 BZSTIDXH+" "+BZSTIDXP,
                                 KEYVALUE,
                                 DATASET+" "+DGROUP+" "+KEYALIAS+" "+
                                 UNIQALIAS+" "+ BZSTIDXH+"."+PKEYGUID+" "+
                                 BZSTIDXP+"."+FKEYGUID+" "+KEYVALUE+" "+ 
                                 KEYVALUE,
                                 KEYVALUE,
                                 "EQ EQ EQ EQ JO GE LE",
                                 -1);
       DBLayer.registerSelectStmntDefn(defn);
      defn = new SelectStmntDefn("SEL_A1_DESC_BT",
                                 BZSTIDXH+" "+BZSTIDXP,
                                 KEYVALUE,
                                 DATASET+" "+DGROUP+" "+KEYALIAS+" "+
                                 UNIQALIAS+" "+ BZSTIDXH+"."+PKEYGUID+" "+
                                 BZSTIDXP+"."+FKEYGUID+" "+KEYVALUE+" "+ 
                                 KEYVALUE,
                                 "-"+KEYVALUE,
                                 "EQ EQ EQ EQ JO GE LE",
                                 -1);
       DBLayer.registerSelectStmntDefn(defn);
    }

    /**
     * With selcond "EQ" no query runs: selval1 itself becomes the only key-value, so it is passed
     * on even if it is not stored. For the other conditions the statement name is built from the
     * sort order and the condition, e.g. "SEL_A1_DESC_GE".
     */
    private A1(SingleBzStAccessOperation currOp, Vector results, DBConnection conn)
        throws SQLException {
      // store parameters
      dataset = currOp.dataset;
      dgroup = currOp.group;
      keyalias = currOp.alias;
      unique = currOp.unique;
      selcond = currOp.selcond;
      selval1 = currOp.selval1;
      selval2 = currOp.selval2;
      maxCount = currOp.maxCount;
      ascending = currOp.ascending;
      this.results = results;
      if (selcond.equals("EQ")) {
        results.add(selval1);
      } else {
        String stmnt = null;
        if (currOp.ascending) stmnt = "SEL_A1_ASC_"+selcond;
        else                  stmnt = "SEL_A1_DESC_"+selcond; 
        SelectStmnt sel = conn.getSelectStmnt(stmnt);
        // An unregistered condition, e.g. selcond "XX", yields no statement and ends the operation
        // with an SQLException whose message starts with the condition.
        if (sel == null) throw new SQLException(selcond+" ???");
        sel.execute(this, maxCount);
      }
    }
    /**
     * Parameter positions follow the non-join where-columns: dataset, group, alias, then "U" or
     * "N" for the unique flag, then the compared value; position 6 exists only in the BT
     * statements.
     */
    public void setSelCriteria(PreparedStatement stmnt) throws SQLException {
      stmnt.setString(1, dataset);
      stmnt.setString(2, dgroup);
      stmnt.setString(3, keyalias);
      if (unique) stmnt.setString(4, "U");
      else        stmnt.setString(4, "N");
      stmnt.setString(5, selval1);
      if (selcond.equals("BT")) stmnt.setString(6, selval2);
    }
    /**
     * maxCount 0 means no limit. Otherwise rows are added until i reaches maxCount; with maxCount
     * 3 and five rows, three key-values are added.
     */
    public void evalResultSet(PreparedStatement stmnt, ResultSet res) 
        throws SQLException {
      synchronized(results) {
        int i = 0;
        while (res.next() && (i!=maxCount || maxCount==0)) {
          i++;
          String keyvalue = res.getString(1);
          results.add(keyvalue);
        }
      }
    }
    @Override
    public String toString() {
      StringBuffer res = new StringBuffer();
      res.append("dataset: "); res.append(dataset); res.append(crlf);
      res.append("dgroup: "); res.append(dgroup); res.append(crlf);
      res.append("keyalias: "); res.append(keyalias);
      if (unique) res.append(" (unique)"); else res.append(" (not unique)");
      res.append(crlf);
      res.append("selcond: "); res.append(selcond); res.append(crlf);
      res.append("selval#1: "); res.append(selval1); res.append(crlf);
      res.append("selval#2: "); res.append(selval2); res.append(crlf);
      res.append("maxCount: "+maxCount); res.append(crlf);
      res.append("ascending: "+ascending); res.append(crlf);
      res.append("results (key-values):"); res.append(crlf);
      synchronized(results) {
        res.append(results.toString()); res.append(crlf);
      }
      return res.toString();
    }
  }

  //----------------------------------------//
  // locking-step 1
  //----------------------------------------//

  private static class A2 {
    /**
     * Kept only so toString can log which keys were read-locked.
     */
    private String[] keys = null;
    /**
     * Builds one canonical URI per key-value from the operation's dataset, group, alias and unique
     * flag, then read-locks them all at once. If the locks are not granted, a RetryableException
     * carrying the namespace, job-ID and keys is thrown.
     */
    private A2(SingleBzStAccessOperation currOp, Vector keyList, BSALockObject lObj)
        throws SQLException, CoordServiceException, RetryableException {
      // acquire all relevant R-Locks
      keys = new String[keyList.size()];
      for (int i=0; i<keyList.size(); i++) {
        keys[i] = BizStoreURI.mkCanonicalURI(currOp.dataset, 
          currOp.group, (String)keyList.get(i), currOp.alias, null, 
          currOp.unique, true);
      }
      // On the job's first lock call this also takes the maintenance record (see
      // BSALockObject.acquireAllRLocks).
      boolean ret = lObj.acquireAllRLocks(keys);
      if (!ret) {
        RetryableException ex = new RetryableException(
                                      lObj.getNameSpace(), 
                                      lObj.getJobID(), 
                                      keys);
        throw ex;
      }
    }
    public String toString() {
      StringBuffer ret = new StringBuffer();
      ret.append("R-Locks:"); ret.append(crlf);
      if (keys != null) {
        for (int i=0; i<keys.length; i++) { 
          ret.append(keys[i]);
          ret.append(crlf);
        }
      }
      return ret.toString();
    }
  }

  //----------------------------------------//
  // locking-step 2
  //----------------------------------------//

  private static class A3 {
    private String[] keys = null;
    /**
     * Same URI building as A2, but the keys get write locks. Used by the S4U, S4D, DEL, K4U and
     * K4D paths before any document is looked up.
     */
    private A3(SingleBzStAccessOperation currOp, Vector keyList, BSALockObject lObj)
        throws SQLException, CoordServiceException, RetryableException {
      // acquire all relevant W-Locks
      keys = new String[keyList.size()];
      for (int i=0; i<keyList.size(); i++) {
        keys[i] = BizStoreURI.mkCanonicalURI(currOp.dataset, 
          currOp.group, (String)keyList.get(i), currOp.alias, null, 
          currOp.unique, true);
      }
      acquire(lObj);
    }
    /**
     * For store operations, the keys come from the operation's own key definitions instead of a
     * query. The loop holds the operation's monitor so the getNextKeyDefinition(true) /
     * getNextKeyDefinition(false) cursor is not moved by another thread.
     */
    private A3(SingleBzStStoreOperation currOp, BSALockObject lObj )
        throws SQLException, CoordServiceException, RetryableException {
      // calculate the initial set of W-Locks
      synchronized (currOp) { 
        // The array is sized from getKeyCount, so the cursor must yield exactly that many
        // definitions; each definition uses its own alias and unique flag.
        keys = new String[currOp.getKeyCount()];
        KeyDefinition currKey = currOp.getNextKeyDefinition(true);
        int i = 0;
        while (currKey != null) {
          keys[i] = BizStoreURI.mkCanonicalURI(currOp.dataset, 
            currOp.group, currKey.keyval, currKey.alias, null,
            currKey.unique, true);
          currKey = currOp.getNextKeyDefinition(false);
          i++;
        }
      }
      acquire(lObj);
    }
    /**
     * Shared by both constructors; a refused lock set becomes a RetryableException listing every
     * requested key.
     */
    private void acquire(BSALockObject lObj)
        throws SQLException, CoordServiceException, RetryableException {
      boolean ret = lObj.acquireAllLocks(keys);
      if (!ret) {
        RetryableException ex = new RetryableException(
                                      lObj.getNameSpace(), 
                                      lObj.getJobID(), 
                                      keys);
        throw ex;
      }
    }
    public String toString() {
      StringBuffer ret = new StringBuffer();
      ret.append("W-Locks:"); ret.append(crlf);
      if (keys != null) {
        for (int i=0; i<keys.length; i++) { 
          ret.append(keys[i]);
          ret.append(crlf);
        }
      }
      return ret.toString();
    }
  }

  //----------------------------------------//
  // SelectStmnt A4
  //----------------------------------------//

  private static class A4 implements DBReadStmntExecutor {

    /**
     * Maps doc-ID to Boolean: TRUE when some unique alias led to the doc. TreeMap keeps doc-IDs
     * sorted and unique.
     */
    private TreeMap results;

    // Query + its parameters
    private String dataset;
    private String dgroup;
    private String keyalias;
    /**
     * A Boolean object, not a primitive, because it is stored directly as the map value in
     * evalResultSet.
     */
    private Boolean unique;
    private int maxCount = 0;
    private int currCount = 0;
    private String currVal = null;
    private SingleBzStStoreOperation destOp = null;
    /**
     * While true, the next row read is taken as the store operation's old doc-ID; it is set only
     * around the primary-key query in the store-operation constructor.
     */
    private boolean target = false;

    // Register all SelectStmnts
    static {
      // One statement serves both scenarios: DOCGUID of every value row whose header matches
      // dataset, group, alias and unique flag and whose KEYVALUE equals the current value.
      SelectStmntDefn defn = new SelectStmntDefn("SEL_A4",
                                                 BZSTIDXH+" "+BZSTIDXP,
                                                 DOCGUID,
                                                 DATASET+" "+DGROUP+" "+KEYALIAS+" "+
                                                 UNIQALIAS+" "+ BZSTIDXH+"."+PKEYGUID+" "+
                                                 BZSTIDXP+"."+FKEYGUID+" "+KEYVALUE,
                                                 "",
                                                 "EQ EQ EQ EQ JO EQ",
                                                 0);
      DBLayer.registerSelectStmntDefn(defn);
    }
    // scenario I (store-operation)
    private A4(SingleBzStStoreOperation currOp, TreeMap results, DBConnection conn) 
          throws SQLException {
      // store parameters
      destOp = currOp;
      dataset = currOp.dataset;
      dgroup = currOp.group;
      this.results = results;
      // Walks the store operation's key definitions under its monitor and queries only the unique
      // ones. Non-unique keys can be shared by many docs, so they are not used to find the
      // document being replaced.
      SelectStmnt sel = conn.getSelectStmnt("SEL_A4");
      synchronized(currOp) {
        KeyDefinition currKey = currOp.getNextKeyDefinition(true);
        while (currKey != null) {
          // we query for the "keyalias/unique"
          keyalias = currKey.alias;
          unique = currKey.unique;
          currVal = currKey.keyval;
          // unique is auto-boxed from currKey.unique here, so the Boolean later put into results
          // reflects this key.
          if (unique) {
            // The first row returned for the primary key becomes the old doc-ID of the
            // store-operation. target is cleared right after that row, or after the query when
            // the primary key is not stored yet.
            if (currKey.pKey) target = true;
            sel.execute(this, maxCount);
            target = false;
          }
          currKey = currOp.getNextKeyDefinition(false);
        }
      }
    }
    // scenario II (access-operation)
    private A4(SingleBzStAccessOperation currOp, TreeMap results, DBConnection conn, Vector input) 
          throws SQLException {
      // store parameters ==> scalar values
      keyalias = currOp.alias;
      unique = currOp.unique;
      dataset = currOp.dataset;
      dgroup = currOp.group;
      // store parameters ==> vector's
      maxCount = currOp.maxCount;
      this.results = results;
      SelectStmnt sel = conn.getSelectStmnt("SEL_A4");
      // Runs the same statement once per key-value found by A1, with currVal switched before each
      // execute.
      for (int i=0; i<input.size(); i++) {
        // Stops before querying further key-values once the cap is reached. With maxCount 2 and
        // one doc found per value, only the first two key-values are queried.
        if (currCount==maxCount && maxCount!=0) return;
        currVal = (String) input.get(i);
        sel.execute(this, maxCount);
      }
    }
    public void setSelCriteria(PreparedStatement stmnt) throws SQLException {
      stmnt.setString(1,dataset);
      stmnt.setString(2,dgroup);
      stmnt.setString(3,keyalias);
      if (unique.booleanValue()) stmnt.setString(4,"U");
      else                       stmnt.setString(4,"N");
      stmnt.setString(5,currVal);
    }
    /**
     * currCount counts only newly added doc-IDs, so a doc reached by two key-values counts once.
     */
    public void evalResultSet(PreparedStatement stmnt, ResultSet res) 
        throws SQLException {
      synchronized(results) {
        while (res.next() && (currCount!=maxCount || maxCount==0)) {
          String docID = res.getString(1);
          if (target) {
            // the doc-ID of the primary key is the old doc-ID of the store-operation
            destOp.setOldDocID(docID);
            target = false;
          }
          // A doc found first via a non-unique alias (FALSE) is upgraded to TRUE if a unique alias
          // also reaches it; TRUE is never downgraded.
          Boolean ret = (Boolean)results.get(docID);
          if (ret==null) {
            results.put(docID,unique); 
            currCount++;
          } else {
            // a unique alias takes precedence over a non-unique one
            if (!ret.booleanValue() && unique.booleanValue()) results.put(docID,unique);
          }
        }
      }
    }
    @Override
    public String toString() {
      StringBuffer res = new StringBuffer();
      res.append("dataset: "); res.append(dataset); res.append(crlf);
      res.append("dgroup: "); res.append(dgroup); res.append(crlf);
      res.append("maxCount: "+maxCount); res.append(crlf);
      res.append("results (doc-ID's):"); res.append(crlf);
      res.append(results.toString()); res.append(crlf);
      return res.toString();
    }
  }


  //----------------------------------------//
  // SelectStmnt A5 (runtime)
  //----------------------------------------//

  private static class A5 implements DBReadStmntExecutor {

    /**
     * A TreeSet of KeyDefinition, so duplicates and ordering follow KeyDefinition's own
     * comparison.
     */
    private TreeSet results;
		private DocName    nameList;

    // Query + its parameters
    private String docGuid;
    /**
     * The Boolean stored by A4 for the current doc-ID.
     */
    private boolean causedByUAlias;

    // Register all SelectStmnts
    static {
      // Selects dataset, group, alias, unique flag and key-value of every value row pointing at
      // one DOCGUID, joined to its header, i.e. all keys naming that document.
      SelectStmntDefn defn = new SelectStmntDefn("SEL_A5",
                                                 BZSTIDXH+" "+BZSTIDXP,
                                                 DATASET+" "+DGROUP+" "+KEYALIAS+" "+
                                                 UNIQALIAS+" "+KEYVALUE,
                                                 DOCGUID+" "+
                                                 BZSTIDXH+"."+PKEYGUID+" "+
                                                 BZSTIDXP+"."+FKEYGUID,
                                                 "",
                                                 "EQ JO",
                                                 0);
      DBLayer.registerSelectStmntDefn(defn);
    }
    /**
     * Runs one query per doc-ID in input, holding the input map's monitor throughout. nameList may
     * be null when the caller needs no doc names.
     */
    private A5(TreeSet results, DBConnection conn, TreeMap input, DocName nameList, boolean isStoreOp) 
          throws SQLException {
      // store parameters
      this.results = results;
			this.nameList= nameList;
      SelectStmnt sel = conn.getSelectStmnt("SEL_A5");
      synchronized(input) {
        Set keys = input.keySet();
        Iterator it = keys.iterator();
        while (it.hasNext()) {
          docGuid = (String)it.next();
          // The cast assumes every value in input is a Boolean, as A4 stores it.
          causedByUAlias = ((Boolean)input.get(docGuid)).booleanValue();
          // for STO-operations only the docs found via unique aliases are relevant !!!
          if (isStoreOp && !causedByUAlias) continue;
          // now query for all key-values to this doc 
          sel.execute(this, 0);
        }
      }
    }
    public void setSelCriteria(PreparedStatement stmnt) throws SQLException {
      stmnt.setString(1,docGuid);
    }
    /**
     * UNIQALIAS "U" marks a unique key; any other value counts as non-unique. A row (ds, grp,
     * "id", "U", "4711") becomes a unique KeyDefinition, and nameList records "4711" for this doc
     * under alias "id".
     */
    public void evalResultSet(PreparedStatement stmnt, ResultSet res) 
        throws SQLException {
      synchronized (results) {
        while (res.next()) {
          String dataset = res.getString(1);
          String group = res.getString(2);
          String keyAlias = res.getString(3);
          String uniqAlias = res.getString(4);
          String keyValue = res.getString(5);
          boolean unique = uniqAlias.equals("U");
          KeyDefinition currDef = new KeyDefinition(dataset, group, keyAlias, 
                                        unique, keyValue, false, null);
          results.add(currDef);
					// populate the internal helper class
					if (nameList != null && unique) nameList.put(docGuid, keyAlias, keyValue);
        }
      }
    }
    @Override
    public String toString() {
      StringBuffer res = new StringBuffer();
      res.append("results (key-definitions):"); res.append(crlf);
      synchronized(results) {
        res.append(results.toString()); res.append(crlf);
      }
			if (nameList != null) res.append(nameList.toString());
      return res.toString();
    }
  }

  //----------------------------------------//
  // locking-step 3
  //----------------------------------------//

  private static class A6 {
    /**
     * Canonical URIs of every key found by A5; also used by toString.
     */
    private Vector Wkeys = new Vector(); 
    /**
     * Builds each URI from the operation's dataset and group with the found key's value, alias and
     * unique flag, then write-locks the whole set in one call.
     */
    private A6(SingleBzStOperation currOp, BSALockObject lObj, TreeSet input)
        throws SQLException, CoordServiceException, RetryableException {
      // acquire all relevant R/RW-Locks
      synchronized (input) {
        Iterator it = input.iterator();
        while (it.hasNext()) {
          KeyDefinition currDef = (KeyDefinition) it.next();
          Wkeys.add(BizStoreURI.mkCanonicalURI(currOp.dataset, 
            currOp.group, currDef.keyval, currDef.alias, null, 
            currDef.unique, true));
        }
      }
      // When A5 found nothing, no lock call is made at all, so an empty key set never reaches the
      // coordination service.
      if (Wkeys.size() > 0) {
        String[] rw = new String[Wkeys.size()];
        rw = (String[]) Wkeys.toArray(rw);
        boolean ret = lObj.acquireAllLocks(rw);
        if (!ret) {
          RetryableException ex = new RetryableException(
                                        lObj.getNameSpace(), 
                                        lObj.getJobID(), 
                                        rw);
          throw ex;
        }
      }
    }
    public String toString() {
      StringBuffer ret = new StringBuffer();
      ret.append("R/W-Locks:"); ret.append(crlf);
      if (Wkeys != null) {
        ret.append(Wkeys.toString());
        ret.append(crlf);
      }
      return ret.toString();
    }
  }

  //----------------------------------------//
  // SelectStmnt A7 (runtime)
  //----------------------------------------//

  private static class A7 implements DBReadStmntExecutor {

    /**
     * Receives IdPayloadAttr entries in the order the doc-IDs are iterated, which is the sorted
     * order of the TreeMap.
     */
    private Vector results;

    // Query + its parameters
    private String currVal = null;
    private String currDocID = null;
    private boolean dataAlso;

    // Register all SelectStmnts
    static {
      // SEL_A7a returns attributes and document data, SEL_A7b attributes only; both look up one
      // BZSTDOC row by PKEYGUID.
      SelectStmntDefn defn = new SelectStmntDefn("SEL_A7a",
                                                 BZSTDOC,
                                                 ATTRIBUTES+" "+DOCDATA,
                                                 PKEYGUID,
                                                 "",
                                                 "EQ",
                                                 0);
      DBLayer.registerSelectStmntDefn(defn);
      defn = new SelectStmntDefn("SEL_A7b",
                                 BZSTDOC,
                                 ATTRIBUTES,
                                 PKEYGUID,
                                 "",
                                 "EQ",
                                 0);
      DBLayer.registerSelectStmntDefn(defn);
    }
    /**
     * Picks the statement by dataAlso, then queries each doc-ID. historyVers 0 reads the current
     * document; any other value reads the key computed by RingRanger.calculateHistoryKey for that
     * version.
     */
    private A7(Vector results, DBConnection conn, TreeMap docIDs, 
               boolean dataAlso, int historyVers) throws SQLException {
      // store parameters
      this.results = results;
      this.dataAlso = dataAlso;
      SelectStmnt sel = null;
      if (dataAlso) sel = conn.getSelectStmnt("SEL_A7a"); 
      else          sel = conn.getSelectStmnt("SEL_A7b");
      Set keys = docIDs.keySet();
      Iterator it = keys.iterator();
      while (it.hasNext()) {
        String docID = (String)it.next();
        // we need only to query payload-doc's not the key-refs !
        if (!docID.startsWith("D")) continue;
        // calc and execute new select-statement...
        currDocID = docID;
        // currDocID keeps the doc-ID, while currVal is the key actually bound into the query.
        if (historyVers == 0) {
          currVal = docID;
        } else {
          currVal = RingRanger.calculateHistoryKey(docID, historyVers);
        }
        sel.execute(this, 0);
      }
    }
    public void setSelCriteria(PreparedStatement stmnt) throws SQLException {
      stmnt.setString(1,currVal);
    }
    public void evalResultSet(PreparedStatement stmnt, ResultSet res) 
        throws SQLException {
      synchronized (results) {
        while (res.next()) { 
  		    String attributes = res.getString(1);
          byte[] payload = null;
          if (dataAlso) payload = res.getBytes(2);
          // The result carries the doc-ID, not the key actually queried (currVal), which differs
          // from it when a history version was requested.
          IdPayloadAttr pl = new IdPayloadAttr(currDocID, payload, attributes);
          results.add(pl);
        }
      }
    }
    @Override
    public String toString() {
      StringBuffer res = new StringBuffer();
      res.append("#of result-documents: "+results.size()); 
      res.append(crlf);
      return res.toString();
    }
  }
  //----------------------------------------//
  // DeleteStmnt A8 (runtime)
  //----------------------------------------//

  private static class A8 implements DBWriteStmntExecutor {

    /**
     * Doc-IDs whose index values are deleted; only the map's keys are used.
     */
    private TreeMap input; 
    private Iterator it;

    static {
      // Deletes all BZSTIDXP rows whose DOCGUID matches the bound value, i.e. every key-value
      // pointing at that document.
      DeleteStmntDefn defn = new DeleteStmntDefn("DEL_A8",
                                                 BZSTIDXP, 
                                                 DOCGUID);
      DBLayer.registerDeleteStmntDefn(defn);
    }
    /**
     * Batches one DELETE per doc-ID through the addAnotherParamSet callback; the iterator is kept
     * in a field so the callback can continue where the previous call stopped.
     */
    private A8(DBConnection conn, TreeMap input)
        throws SQLException {
      this.input = input;
      DeleteStmnt del = conn.getDeleteStmnt("DEL_A8",1);
      synchronized(input) {
        Set keys = input.keySet();
        it = keys.iterator();
        // execute runs only when there is at least one doc-ID, because addAnotherParamSet calls
        // next() without first checking for one.
        if (it.hasNext()) del.execute(this);
      } 
    }
    /**
     * Binds the next doc-ID and returns true while more remain. For keys {D1,D2} the first call
     * binds D1 and returns true, the second binds D2 and returns false.
     */
    public boolean addAnotherParamSet(PreparedStatement stmnt) 
        throws SQLException {
      String docGuid = (String) it.next();
      stmnt.setString(1, docGuid);
      if (it.hasNext()) return true;
      return false;
    }
    public boolean evalUpdateCounts(PreparedStatement stmnt, 
                                    int[] counts) 
        throws SQLException {
      return false;
    }
    public String toString() {
      StringBuffer res = new StringBuffer();
      res.append("doc-ID's to delete:"); res.append(crlf);
      synchronized(input) {
        res.append(input.toString());
        res.append(crlf);
      }
      return res.toString();
    }
  }

  //----------------------------------------//
  // DeleteStmnt A9 (runtime)
  //----------------------------------------//

  private static class A9 implements DBWriteStmntExecutor {

    /**
     * Maps doc-ID to RingRanger.RangeInfo; only the RangeInfo values are iterated.
     */
    private TreeMap input; 
		private Iterator it;
		private RingRanger.RangeInfo rInf = null;
		private boolean second = false;

    static {
      // Deletes BZSTDOC rows whose PKEYGUID lies between two bound bounds (GE, LE), so one
      // statement removes a whole range of history entries.
      DeleteStmntDefn defn = new DeleteStmntDefn("DEL_A9",
                                                 BZSTDOC, 
                                                 PKEYGUID+" "+PKEYGUID, 
																								 "GE LE");
      DBLayer.registerDeleteStmntDefn(defn);
    }
    private A9(DBConnection conn, TreeMap input)
        throws SQLException {
      this.input = input;
      DeleteStmnt del = conn.getDeleteStmnt("DEL_A9",1);
      synchronized(input) {
        Collection values = input.values();
        it = values.iterator();
				// Finds the first RangeInfo with a "D" prefix; without one, no statement runs.
				if (setNextValidDeletion(false)) del.execute(this);
      } 
    }
    /**
     * With reUse true the current RangeInfo is kept, because its second range is still pending.
     * Otherwise the iterator advances to the next "D"-prefixed entry, and rInf becomes null when
     * none is left.
     */
    private boolean setNextValidDeletion(boolean reUse) {
			if (reUse) return true;
			while (it.hasNext()) {
				rInf = (RingRanger.RangeInfo) it.next();
				if (rInf.prefix.startsWith("D")) return true;
			}
			rInf = null;
			return false;
		}
    /**
     * A single-statement range binds prefix+lowerDel to prefix+upperDel. Otherwise two calls split
     * it: first prefix+"0000" to prefix+lowerDel with second set true, then prefix+upperDel to
     * prefix+"ZZZZ". For a split range, setNextValidDeletion(true) keeps rInf after the first
     * half, and the second half then advances.
     */
    public boolean addAnotherParamSet(PreparedStatement stmnt) 
        throws SQLException {
			if (rInf.singleStmnt) {
				stmnt.setString(1, rInf.prefix+rInf.lowerDel);
				stmnt.setString(2, rInf.prefix+rInf.upperDel);
			} else if (second) {
				stmnt.setString(1, rInf.prefix+rInf.upperDel);
				stmnt.setString(2, rInf.prefix+"ZZZZ");
				second = false;
			} else {
				stmnt.setString(1, rInf.prefix+"0000");
				stmnt.setString(2, rInf.prefix+rInf.lowerDel);
				second = true;
			}
			return setNextValidDeletion(second);
    }
    public boolean evalUpdateCounts(PreparedStatement stmnt, 
                                    int[] counts) 
        throws SQLException {
      return false;
    }
    public String toString() {
      StringBuffer res = new StringBuffer();
      res.append("doc-ID's to delete the payload for:"); res.append(crlf);
      synchronized(input) {
        res.append(input.toString());
        res.append(crlf);
      }
      return res.toString();
    }
  }

  //----------------------------------------//
  // InsertStmnt A10 (runtime)
  //----------------------------------------//

  private static class A10 implements DBWriteStmntExecutor {

    /**
     * The collector's WriteOperation vector; it is the cursor into it.
     */
    private Vector input; 
		private int it = 0;
		private String currDocGuid = null;
		private byte[] currPayload = null;
		private String currAttributes = null;

    static {
      InsertStmntDefn defn = new InsertStmntDefn("INS_A10",
                                                 BZSTDOC, 
                                                 3);
      DBLayer.registerInsertStmntDefn(defn);
    }
    private A10(DBConnection conn, Vector input)
        throws SQLException {
      this.input = input;
      InsertStmnt ins = conn.getInsertStmnt("INS_A10",1);
      synchronized(input) {
        if (setNextValidPayloadDoc()) ins.execute(this);
      }
    }
    /**
     * Skips delete-only entries, access operations and store operations other than STO (so STK
     * writes no payload). For the next STO it loads the new doc-ID, payload 0 and the raw
     * attributes 0.
     */
    private boolean setNextValidPayloadDoc() {
			ApplyCollector.WriteOperation wOp;
			// loop through all collected operations and search for "STO"
			while (it < input.size()) {   
        wOp = (ApplyCollector.WriteOperation) input.get(it);
				it++;     // prepare for next pass !
        // delete only ???
        if (wOp.deleteOnly) continue;
        // access or store operation ???
        if (!wOp.currOp.isStoreOp) continue;
        SingleBzStStoreOperation currOp = (SingleBzStStoreOperation) wOp.currOp;
        // check for "STO"
        if (!currOp.operation.equals("STO")) continue;
        // looks good !!! so collect the prerequisites...
        currDocGuid = currOp.getNewDocID();
        currPayload = currOp.getPayloadDoc(0);
				currAttributes = currOp.getRawPayloadAttributes(0);
        // A missing payload is stored as a one-byte array so the binary stream always has a
        // length.
        if (currPayload == null) currPayload = new byte[1]; 
				return true;
			}
			currDocGuid = null;
			currPayload = null;
			currAttributes = null;
			return false;
		}
    /**
     * Binds doc-ID, attributes and payload stream in that order, then advances; the return value
     * tells the batch whether another row follows.
     */
    public boolean addAnotherParamSet(PreparedStatement stmnt) 
        throws SQLException {
			stmnt.setString(1, currDocGuid);
			stmnt.setString(2, currAttributes);
			stmnt.setBinaryStream(3, new ByteArrayInputStream(currPayload), 
														 currPayload.length);
			return setNextValidPayloadDoc();
    }
    public boolean evalUpdateCounts(PreparedStatement stmnt, 
                                    int[] counts) 
        throws SQLException {
      return false;
    }
    /**
     * Resets the cursor and walks the vector again to list doc-IDs, so it must not be called while
     * execute is still pulling rows.
     */
    public String toString() {
      StringBuffer res = new StringBuffer();
      res.append("doc-ID's to store the payload for:"); res.append(crlf);
      synchronized(input) {
				it = 0;
				while (setNextValidPayloadDoc()) {
					res.append(currDocGuid);
					res.append(crlf);
				}
      }
      return res.toString();
    }
  }

  //----------------------------------------//
  // SelectStmnt A11a (runtime)
  //----------------------------------------//

  private static class A11a implements DBReadStmntExecutor {

    /**
     * Starts true and turns false as soon as one header lookup finds no row.
     */
    private boolean complete = true;
		private TreeMap input;

		/**
		 * The definition being looked up; evalResultSet writes the found PKEYGUID back into it.
		 */
		private IdxDefinition currIdx = null;

    // Register all SelectStmnts
    static {
      // Looks up a header's PKEYGUID by dataset, group, alias and unique flag.
      SelectStmntDefn defn = new SelectStmntDefn("SEL_A11a",
                                                 BZSTIDXH,
                                                 PKEYGUID,
                                                 DATASET+" "+DGROUP+" "+KEYALIAS+
                                                 " "+UNIQALIAS,
                                                 "",
                                                 "EQ EQ EQ EQ",
                                                 0);
      DBLayer.registerSelectStmntDefn(defn);
    }
		
		/**
		 * One single-row query per IdxDefinition. Found keys are stored into the definitions
		 * themselves, so A11b, A11c and A11d later see them through the same map.
		 */
		private A11a(TreeMap input, DBConnection conn)
        throws SQLException {
      this.input = input;
      SelectStmnt sel = conn.getSelectStmnt("SEL_A11a");
      synchronized(input) {
				Collection values = input.values();
        Iterator it = values.iterator();
				while (it.hasNext()) {
					currIdx = (IdxDefinition) it.next();
          sel.execute(this,1);
				} 
      } 
    }
    public void setSelCriteria(PreparedStatement stmnt) throws SQLException {
      stmnt.setString(1,currIdx.dataset);
      stmnt.setString(2,currIdx.group);
      stmnt.setString(3,currIdx.alias);
      stmnt.setString(4,currIdx.unique?"U":"N");
    }
    /**
     * Only the first row is read; when there is none, pkeyGuid is left as it was and complete
     * becomes false.
     */
    public void evalResultSet(PreparedStatement stmnt, ResultSet res) 
        throws SQLException {
		  if (res.next()) {
				currIdx.pkeyGuid = res.getString(1);
			} else {
				complete = false;
			}
    }
		private boolean headersComplete() {
			return complete;
		}
    public String toString() {
      StringBuffer res = new StringBuffer();
      if (complete) res.append("Headers complete:");
			else					res.append("Headers missing:");
			res.append(crlf);
      synchronized(input) {
        res.append(input.toString());
				res.append(crlf);
      }
      return res.toString();
    }
  }

  //----------------------------------------//
  // locking-step 4 (runtime)
  //----------------------------------------//

  private static class A11b {
		/**
		 * Canonical URIs of the missing headers, built with "-" as the key-value.
		 */
		private Vector output = new Vector();
    private String[] keys = null;
    /**
     * Runs only when A11a reported missing headers. It write-locks one URI per definition whose
     * pkeyGuid is still empty, so two jobs creating the same header are ordered by the lock
     * service.
     */
    private A11b(TreeMap input, BSALockObject lObj, boolean /*A11a*/actionRequired)
        throws SQLException, CoordServiceException, RetryableException {
			if (!actionRequired) return;
      synchronized(input) {
				Collection values = input.values();
        Iterator it = values.iterator();
				while (it.hasNext()) {
					// only the missing Idx-Headers need a W-Lock
					IdxDefinition currIdx = (IdxDefinition) it.next();
					// A non-empty pkeyGuid means A11a found the header, so no lock is needed for
					// it.
					if (currIdx.pkeyGuid.length() > 0) continue;
					output.add(BizStoreURI.mkCanonicalURI(currIdx.dataset, 
											    currIdx.group, "-", currIdx.alias, 
												  null, currIdx.unique, true));
				}
      }
			// acquire all W-Locks
			keys = new String[output.size()];
      keys = (String[]) output.toArray(keys);
      // As elsewhere, a refused lock set becomes a RetryableException listing every requested key.
      boolean ret = lObj.acquireAllLocks(keys);
      if (!ret) {
        RetryableException ex = new RetryableException(
                                      lObj.getNameSpace(), 
                                      lObj.getJobID(), 
                                      keys);
        throw ex;
      }
    }
    public String toString() {
      StringBuffer ret = new StringBuffer();
      ret.append("Idx-Header W-Locks:"); ret.append(crlf);
      if (keys != null) {
        for (int i=0; i<keys.length; i++) { 
          ret.append(keys[i]);
          ret.append(crlf);
        }
      }
      return ret.toString();
    }
  }
  //----------------------------------------//
  // InsertStmnt A11c (runtime)
  //----------------------------------------//

  private static class A11c implements DBWriteStmntExecutor {

    /**
     * Inserts the missing headers, first as one batch, then row by row if the batch fails.
     */
    private TreeMap input; 
		private Iterator it;
		private IdxDefinition currIdx = null;
		private BSALogger logger;
		private boolean singleStepMode = false;

    static {
      // INS_A11c writes the five header columns in the order bound by addAnotherParamSet. UPD_A11c
      // sets PKEYGUID on the header matching dataset, group, alias and unique flag.
      InsertStmntDefn defnI = new InsertStmntDefn("INS_A11c",
                                                  BZSTIDXH, 
                                                  5);
      DBLayer.registerInsertStmntDefn(defnI);
      UpdateStmntDefn defnU = new UpdateStmntDefn("UPD_A11c",
                                                  BZSTIDXH, 
                                                  PKEYGUID,
                                                  DATASET+" "+DGROUP+" "+
																								  KEYALIAS+" "+UNIQALIAS);
      DBLayer.registerUpdateStmntDefn(defnU);
    }
    /**
     * logger is the accessor's BSALogger, passed in because this nested class is static. Nothing
     * is written when A11a found every header.
     */
    private A11c(TreeMap input, DBConnection conn, boolean /*A11a*/ actionRequired, BSALogger logger)
        throws SQLException {
      this.input = input;
			this.logger = logger;
			if (!actionRequired) return;
      InsertStmnt ins = conn.getInsertStmnt("INS_A11c",1);
      synchronized(input) {
				try {
					Collection values = input.values();
					it = values.iterator();
					// In batch mode only definitions without a key are sent, each receiving a
					// fresh pseudo-GUID from setNextValidIdxHeader.
					if (setNextValidIdxHeader()) ins.execute(this);
				} catch (SQLException ex) {
					// batch failed ==> insert one by one, updating existing headers
					if (logger.isLoggable(Level.INFO)) logger.log(Level.INFO, "134");
					// In single-step mode every definition is visited, including those that
					// already hold a key from A11a or from the failed batch. Each is inserted on
					// its own; when the insert fails, UPD_A11c writes this key onto the existing
					// header so the database and the in-memory pkeyGuid agree. Only an update
					// failure is rethrown.
					singleStepMode = true;
					UpdateStmnt upd = conn.getUpdateStmnt("UPD_A11c",1);
					Collection values = input.values();
					it = values.iterator();
          while (setNextValidIdxHeader()) {
						try {
							ins.execute(this);
						} catch (SQLException ex2) {
							if (logger.isLoggable(Level.INFO)) logger.log(Level.INFO, "135", currIdx.pkeyGuid);
							try {
								upd.execute(this);
							} catch (SQLException ex3) {
								if (logger.isLoggable(Level.WARNING)) logger.log(Level.WARNING, "136", currIdx.pkeyGuid);
								throw ex3;
							}
						}
					}
				}
      } 
    }
    /**
     * Assigns a new pseudo-GUID to a definition without a key and returns it. Definitions that
     * already have a key are returned only in single-step mode; returns false at the end.
     */
    private boolean setNextValidIdxHeader() {
			while (it.hasNext()) {   // loop through all IdxDefs
				currIdx = (IdxDefinition) it.next();
				if (currIdx.pkeyGuid.length() > 0) {
					if (singleStepMode) return true;
				} else {
					// not existent ==> create Idx-Header
					currIdx.pkeyGuid = PseudoGUID.getPseudoGUIDSequenceKey();
					return true;
				}
			}
			return false;
		}
    /**
     * Returning false in single-step mode limits each execute call to exactly one row.
     */
    public boolean addAnotherParamSet(PreparedStatement stmnt) 
        throws SQLException {
			stmnt.setString(1, currIdx.pkeyGuid);
			stmnt.setString(2, currIdx.dataset);
			stmnt.setString(3, currIdx.group);
			stmnt.setString(4, currIdx.alias);
			stmnt.setString(5, currIdx.unique?"U":"N");
			if (singleStepMode) return false;
			return setNextValidIdxHeader();
    }
    public boolean evalUpdateCounts(PreparedStatement stmnt, 
                                    int[] counts) 
        throws SQLException {
      return false;
    }
    public String toString() {
      StringBuffer res = new StringBuffer();
      res.append("Available Idx-Headers:"); res.append(crlf);
      synchronized(input) {
        res.append(input.toString());
				res.append(crlf);
      }
      return res.toString();
    }
  }
  //----------------------------------------//
  // InsertStmnt A11d (runtime)
  //----------------------------------------//

  private static class A11d implements DBWriteStmntExecutor {

		/**
		 * idxdefs supplies the header keys, idxvals the KeyDefinitions to write.
		 */
		private TreeMap idxdefs; 
		private Vector idxvals; 
		private Iterator it;

    static {
      InsertStmntDefn defn = new InsertStmntDefn("INS_A11d",
                                                 BZSTIDXP, 
                                                 4);
      DBLayer.registerInsertStmntDefn(defn);
    }
    /**
     * Requires A11a or A11c to have given every header a pkeyGuid, because each value row copies
     * its header's key.
     */
    private A11d(TreeMap idxdefs, Vector idxvals, DBConnection conn)
        throws SQLException {
      this.idxdefs = idxdefs;
			this.idxvals = idxvals;
      InsertStmnt ins = conn.getInsertStmnt("INS_A11d",1);

      synchronized(idxvals) {
				synchronized(idxdefs) {
					it = idxvals.iterator();
					if (it.hasNext()) ins.execute(this);
				}
      } 
    }
    /**
     * Finds the header of the current key definition by a search instance built from it. Then it
     * binds a fresh row GUID, the header key, the key-value and the new doc-ID; true while more
     * definitions remain.
     */
    public boolean addAnotherParamSet(PreparedStatement stmnt) 
        throws SQLException {
      KeyDefinition currDef = (KeyDefinition) it.next();
			IdxDefinition currIdx = (IdxDefinition) idxdefs.get(IdxDefinition.getSearchInstance(currDef));
			// create the Idx-Value-Record
			stmnt.setString(1, PseudoGUID.getPseudoGUIDSequenceKey());
			stmnt.setString(2, currIdx.pkeyGuid);
			stmnt.setString(3, currDef.keyval);
			stmnt.setString(4, currDef.getNewDocID());
			return it.hasNext();
    }
    public boolean evalUpdateCounts(PreparedStatement stmnt, 
                                    int[] counts) 
        throws SQLException {
      return false;
    }
    public String toString() {
      StringBuffer res = new StringBuffer();
      res.append("Written Idx-Values:"); res.append(crlf);
      synchronized(idxvals) {
        res.append(idxvals.toString());
				res.append(crlf);
      }
      return res.toString();
    }
  }

	//----------------------------------------//
  // SelectStmnt DSS (runtime)
  //----------------------------------------//

  private static class DSS implements DBReadStmntExecutor {

    /**
     * Distinct dataset names found, kept sorted.
     */
    private TreeSet results;

    // Query + its parameters
    private String selcond;
    private String selval1;
    private String selval2;
    private int maxCount;
    private boolean ascending;

    // Register all SelectStmnts
    static {
      registerDefn("LT");
      registerDefn("LE");
      registerDefn("EQ");
      registerDefn("GE");
      registerDefn("GT");
      registerDefn("LI");
      registerBtwDefn();
    }
    /**
     * Selects DATASET from the joined tables, compared with selcond and ordered by dataset,
     * ascending or, with the minus, descending.
     */
    private static void registerDefn(String selcond) {
      SelectStmntDefn defn = null;
      // ascending
      defn = new SelectStmntDefn("SEL_DSS_ASC_"+selcond,
                                  BZSTIDXH+" "+BZSTIDXP,
                                  DATASET,
                                  DATASET+" "+ BZSTIDXH+"."+PKEYGUID+" "+
                                 BZSTIDXP+"."+FKEYGUID,
                                  DATASET,
                                  selcond+" JO",
                                  -1);
      DBLayer.registerSelectStmntDefn(defn);
      // descending
      defn = new SelectStmntDefn("SEL_DSS_DESC_"+selcond,
                                  BZSTIDXH+" "+BZSTIDXP,
                                  DATASET,
                                  DATASET+" "+ BZSTIDXH+"."+PKEYGUID+" "+
                                 BZSTIDXP+"."+FKEYGUID,
                                  "-"+DATASET,
                                  selcond+" JO",
                                  -1);
      DBLayer.registerSelectStmntDefn(defn);
    }
    /**
     * DATASET appears twice, with GE and LE, so BT needs a second parameter.
     */
    private static void registerBtwDefn() {
      SelectStmntDefn defn = null;
      defn = new SelectStmntDefn("SEL_DSS_ASC_BT",
                                 BZSTIDXH+" "+BZSTIDXP,
                                 DATASET,
                                 DATASET+" "+ DATASET+" "+
                                 BZSTIDXH+"."+PKEYGUID+" "+BZSTIDXP+"."+FKEYGUID,
                                 DATASET,
                                 "GE LE JO",
                                 -1);
       DBLayer.registerSelectStmntDefn(defn);
      defn = new SelectStmntDefn("SEL_DSS_DESC_BT",
                                 BZSTIDXH+" "+BZSTIDXP,
                                 DATASET,
                                 DATASET+" "+ DATASET+" "+
                                 BZSTIDXH+"."+PKEYGUID+" "+BZSTIDXP+"."+FKEYGUID,
                                 "-"+DATASET,
                                 "GE LE JO",
                                 -1);
       DBLayer.registerSelectStmntDefn(defn);
    }

    /**
     * Same name scheme as A1 but without the EQ shortcut: an "EQ" query still runs, so the dataset
     * is returned only if it exists.
     */
    private DSS(SingleBzStAccessOperation currOp, TreeSet results, DBConnection conn)
        throws SQLException {
      // store parameters
      selcond = currOp.selcond;
      selval1 = currOp.selval1;
      selval2 = currOp.selval2;
      maxCount = currOp.maxCount;
      ascending = currOp.ascending;
      this.results = results;
      String stmnt = null;
      if (currOp.ascending) stmnt = "SEL_DSS_ASC_"+selcond;
      else                  stmnt = "SEL_DSS_DESC_"+selcond; 
      SelectStmnt sel = conn.getSelectStmnt(stmnt);
      if (sel == null) throw new SQLException(selcond+" ???");
      sel.execute(this, maxCount);
    }
    /**
     * Position 1 is the compared value, position 2 the upper bound for BT only.
     */
    public void setSelCriteria(PreparedStatement stmnt) throws SQLException {
      stmnt.setString(1, selval1);
      if (selcond.equals("BT")) stmnt.setString(2, selval2);
    }
    /**
     * Same cap as A1: maxCount 0 means no limit; with maxCount 5 at most five rows are added.
     * Duplicate names collapse in the TreeSet.
     */
    public void evalResultSet(PreparedStatement stmnt, ResultSet res) 
        throws SQLException {
      synchronized(results) {
        int i = 0;
        while (res.next() && (i!=maxCount || maxCount==0)) {
          i++;
          String dataset = res.getString(1);
          results.add(dataset);
        }
      }
    }
    @Override
    public String toString() {
      StringBuffer res = new StringBuffer();
      res.append("selcond: "); res.append(selcond); res.append(crlf);
      res.append("selval#1: "); res.append(selval1); res.append(crlf);
      res.append("selval#2: "); res.append(selval2); res.append(crlf);
      res.append("maxCount: "+maxCount); res.append(crlf);
      res.append("ascending: "+ascending); res.append(crlf);
      res.append("results (key-values):"); res.append(crlf);
      synchronized(results) {
        res.append(results.toString()); res.append(crlf);
      }
      return res.toString();
    }
  }

	//----------------------------------------//
  // SelectStmnt GRP (runtime)
  //----------------------------------------//

  private static class GRP implements DBReadStmntExecutor {

    /**
     * Distinct group names within one dataset.
     */
    private TreeSet results;

    // Query + its parameters
		private String dataset;
    private String selcond;
    private String selval1;
    private String selval2;
    private int maxCount;
    private boolean ascending;

    // Register all SelectStmnts
    static {
      registerDefn("LT");
      registerDefn("LE");
      registerDefn("EQ");
      registerDefn("GE");
      registerDefn("GT");
      registerDefn("LI");
      registerBtwDefn();
    }
    /**
     * Fixes DATASET with EQ and applies selcond to DGROUP.
     */
    private static void registerDefn(String selcond) {
      SelectStmntDefn defn = null;
      // ascending
      defn = new SelectStmntDefn("SEL_GRP_ASC_"+selcond,
                                  BZSTIDXH+" "+BZSTIDXP,
                                  DGROUP,
                                  DATASET+" "+DGROUP+" "+ BZSTIDXH+"."+PKEYGUID+" "+
                                  BZSTIDXP+"."+FKEYGUID,
                                  DGROUP,
                                  "EQ "+selcond+" JO",
                                  -1);
      DBLayer.registerSelectStmntDefn(defn);
      // descending
      defn = new SelectStmntDefn("SEL_GRP_DESC_"+selcond,
                                  BZSTIDXH+" "+BZSTIDXP,
                                  DGROUP,
                                  DATASET+" "+DGROUP+" "+ BZSTIDXH+"."+PKEYGUID+" "+
                                  BZSTIDXP+"."+FKEYGUID,
                                  "-"+DGROUP,
                                  "EQ "+selcond+" JO",
                                  -1);
      DBLayer.registerSelectStmntDefn(defn);
    }
    private static void registerBtwDefn() {
      SelectStmntDefn defn = null;
      defn = new SelectStmntDefn("SEL_GRP_ASC_BT",
                                 BZSTIDXH+" "+BZSTIDXP,
                                 DGROUP,
                                 DATASET+" "+DGROUP+" "+ DGROUP+" "+
								 BZSTIDXH+"."+PKEYGUID+" "+BZSTIDXP+"."+FKEYGUID,
                                 DGROUP,
                                 "EQ GE LE JO",
                                 -1);
      DBLayer.registerSelectStmntDefn(defn);
      defn = new SelectStmntDefn("SEL_GRP_DESC_BT",
                                 BZSTIDXH+" "+BZSTIDXP,
                                 DGROUP,
                                 DATASET+" "+DGROUP+" "+ DGROUP+" "+
								 BZSTIDXH+"."+PKEYGUID+" "+BZSTIDXP+"."+FKEYGUID,
                                 "-"+DGROUP,
                                 "EQ GE LE JO",
                                 -1);
      DBLayer.registerSelectStmntDefn(defn);
    }
	
    /**
     * dataset is passed separately, although the caller hands in currOp.dataset.
     */
    private GRP(SingleBzStAccessOperation currOp, TreeSet results, DBConnection conn, String dataset)
        throws SQLException {
      // store parameters
      this.dataset = dataset;
      selcond = currOp.selcond;
      selval1 = currOp.selval1;
      selval2 = currOp.selval2;
      maxCount = currOp.maxCount;
      ascending = currOp.ascending;
      this.results = results;
      String stmnt = null;
      if (currOp.ascending) stmnt = "SEL_GRP_ASC_"+selcond;
      else                  stmnt = "SEL_GRP_DESC_"+selcond; 
      SelectStmnt sel = conn.getSelectStmnt(stmnt);
      if (sel == null) throw new SQLException(selcond+" ???");
      sel.execute(this, maxCount);
    }
    /**
     * Dataset first, then the compared value, plus the upper bound for BT.
     */
    public void setSelCriteria(PreparedStatement stmnt) throws SQLException {
      stmnt.setString(1, dataset);
      stmnt.setString(2, selval1);
      if (selcond.equals("BT")) stmnt.setString(3, selval2);
    }
    public void evalResultSet(PreparedStatement stmnt, ResultSet res) 
        throws SQLException {
      synchronized(results) {
        int i = 0;
        while (res.next() && (i!=maxCount || maxCount==0)) {
          i++;
          String group = res.getString(1);
          results.add(group);
        }
      }
    }
    @Override
    public String toString() {
      StringBuffer res = new StringBuffer();
      res.append("dataset: "); res.append(dataset); res.append(crlf);
      res.append("selcond: "); res.append(selcond); res.append(crlf);
      res.append("selval#1: "); res.append(selval1); res.append(crlf);
      res.append("selval#2: "); res.append(selval2); res.append(crlf);
      res.append("maxCount: "+maxCount); res.append(crlf);
      res.append("ascending: "+ascending); res.append(crlf);
      res.append("results (key-values):"); res.append(crlf);
      synchronized(results) {
        res.append(results.toString()); res.append(crlf);
      }
      return res.toString();
    }
  }

	//----------------------------------------//
  // SelectStmnt ALS (runtime)
  //----------------------------------------//

  private static class ALS implements DBReadStmntExecutor {

    /**
     * Entries are strings "alias|U" or "alias|N", kept sorted and unique.
     */
    private TreeSet results;

    // Query + its parameters
		private String dataset;
		private String group;
    private String selcond;
    private String selval1;
    private String selval2;
    private int maxCount;
    private boolean ascending;

    // Register all SelectStmnts
    static {
      registerDefn("LT");
      registerDefn("LE");
      registerDefn("EQ");
      registerDefn("GE");
      registerDefn("GT");
      registerDefn("LI");
      registerBtwDefn();
    }
    /**
     * Returns alias and unique flag for a fixed dataset and group, comparing the alias with
     * selcond; both columns set the order.
     */
    private static void registerDefn(String selcond) {
      SelectStmntDefn defn = null;
      // ascending
      defn = new SelectStmntDefn("SEL_ALS_ASC_"+selcond,
                                  BZSTIDXH+" "+BZSTIDXP,
                                  KEYALIAS+" "+UNIQALIAS,
                                  DATASET+" "+DGROUP+" "+KEYALIAS+" "+ BZSTIDXH+"."+PKEYGUID+" "+
                                  BZSTIDXP+"."+FKEYGUID,
                                  KEYALIAS+" "+UNIQALIAS,
                                  "EQ EQ "+selcond+" JO",
                                  -1);
      DBLayer.registerSelectStmntDefn(defn);
      // descending
      defn = new SelectStmntDefn("SEL_ALS_DESC_"+selcond,
                                  BZSTIDXH+" "+BZSTIDXP,
                                  KEYALIAS+" "+UNIQALIAS,
                                  DATASET+" "+DGROUP+" "+KEYALIAS+" "+ BZSTIDXH+"."+PKEYGUID+" "+
                                  BZSTIDXP+"."+FKEYGUID,
                                  "-"+KEYALIAS+" -"+UNIQALIAS,
                                  "EQ EQ "+selcond+" JO",
                                  -1);
      DBLayer.registerSelectStmntDefn(defn);
    }
    private static void registerBtwDefn() {
      SelectStmntDefn defn = null;
      defn = new SelectStmntDefn("SEL_ALS_ASC_BT",
                                 BZSTIDXH+" "+BZSTIDXP,
                                 KEYALIAS+" "+UNIQALIAS,
                                 DATASET+" "+DGROUP+" "+KEYALIAS+" "+ KEYALIAS+" "+
								 BZSTIDXH+"."+PKEYGUID+" "+BZSTIDXP+"."+FKEYGUID,
                                 KEYALIAS+" "+UNIQALIAS,
                                 "EQ EQ GE LE JO",
                                 -1);
      DBLayer.registerSelectStmntDefn(defn);
      defn = new SelectStmntDefn("SEL_ALS_DESC_BT",
                                 BZSTIDXH+" "+BZSTIDXP,
                                 KEYALIAS+" "+UNIQALIAS,
                                 DATASET+" "+DGROUP+" "+KEYALIAS+" "+ KEYALIAS+" "+
								 BZSTIDXH+"."+PKEYGUID+" "+BZSTIDXP+"."+FKEYGUID,
                                 "-"+KEYALIAS+" -"+UNIQALIAS,
                                 "EQ EQ GE LE JO",
                                 -1);
      DBLayer.registerSelectStmntDefn(defn);
    }
	
    /**
     * Binds dataset and group as equality filters before the alias comparison.
     */
    private ALS(SingleBzStAccessOperation currOp, TreeSet results, DBConnection conn, String dataset, String group)
        throws SQLException {
      // store parameters
      this.dataset = dataset;
      this.group = group;
      selcond = currOp.selcond;
      selval1 = currOp.selval1;
      selval2 = currOp.selval2;
      maxCount = currOp.maxCount;
      ascending = currOp.ascending;
      this.results = results;
      String stmnt = null;
      if (currOp.ascending) stmnt = "SEL_ALS_ASC_"+selcond;
      else                  stmnt = "SEL_ALS_DESC_"+selcond; 
      SelectStmnt sel = conn.getSelectStmnt(stmnt);
      if (sel == null) throw new SQLException(selcond+" ???");
      sel.execute(this, maxCount);
    }
    public void setSelCriteria(PreparedStatement stmnt) throws SQLException {
      stmnt.setString(1, dataset);
      stmnt.setString(2, group);
      stmnt.setString(3, selval1);
      if (selcond.equals("BT")) stmnt.setString(4, selval2);
    }
    /**
     * An alias "orderNo" with UNIQALIAS "U" becomes "orderNo|U"; executeALS later splits this
     * string again.
     */
    public void evalResultSet(PreparedStatement stmnt, ResultSet res) 
        throws SQLException {
      synchronized(results) {
        int i = 0;
        while (res.next() && (i!=maxCount || maxCount==0)) {
          i++;
          String alias  = res.getString(1);
					String unique = res.getString(2);
          results.add(alias+"|"+unique);
        }
      }
    }
    @Override
    public String toString() {
      StringBuffer res = new StringBuffer();
      res.append("dataset: "); res.append(dataset); res.append(crlf);
      res.append("group: "); res.append(group); res.append(crlf);
      res.append("selcond: "); res.append(selcond); res.append(crlf);
      res.append("selval#1: "); res.append(selval1); res.append(crlf);
      res.append("selval#2: "); res.append(selval2); res.append(crlf);
      res.append("maxCount: "+maxCount); res.append(crlf);
      res.append("ascending: "+ascending); res.append(crlf);
      res.append("results (key-values):"); res.append(crlf);
      synchronized(results) {
        res.append(results.toString()); res.append(crlf);
      }
      return res.toString();
    }
  }


	//----------------------------------------//
  // UpdateStmnt DSSRenamer (runtime)
  //----------------------------------------//

  private static class DSSRenamer implements DBWriteStmntExecutor {

    /**
     * Renames a dataset on every header row that carries the old name.
     */
    private String oldDSS;
    private String newDSS;

    private UpdateStmnt upd;

    static {
      // Sets DATASET on BZSTIDXH rows whose DATASET equals the old name; the new value is bound
      // first.
      UpdateStmntDefn defn = new UpdateStmntDefn("DSSRenamer",
                                                 BZSTIDXH,
                                                 DATASET,
                                                 DATASET);
      DBLayer.registerUpdateStmntDefn(defn);
    }
    private DSSRenamer(String oldDSS, String newDSS, DBConnection conn) throws SQLException {
      this.oldDSS = oldDSS;
      this.newDSS = newDSS;
      this.upd = conn.getUpdateStmnt("DSSRenamer",1);
    }
    private void rename() throws SQLException {
      this.upd.execute(this);
    }
    /**
     * New name at position 1, old name at position 2; returning false ends the batch after this
     * one row set.
     */
    public boolean addAnotherParamSet(PreparedStatement stmnt) throws SQLException {
      stmnt.setString(1,newDSS);
      stmnt.setString(2,oldDSS);
			return false;
    }
    public boolean evalUpdateCounts(PreparedStatement stmnt, int[] counts) throws SQLException {
      return false;
    }
		public String toString() { 
			StringBuffer res = new StringBuffer();
			res.append("(DSSRenamer");         res.append(crlf);
			res.append("oldDSS: ");      res.append(oldDSS);    res.append(crlf); 
			res.append("newDSS: ");      res.append(newDSS);    res.append(crlf); 
			res.append("DSSRenamer)");         res.append(crlf);
			return res.toString();
		}
  }

	//----------------------------------------//
  // UpdateStmnt GRPRenamer (runtime)
  //----------------------------------------//

  private static class GRPRenamer implements DBWriteStmntExecutor {

    /**
     * Renames a group only within one dataset.
     */
    private String dataset;
    private String oldGRP;
    private String newGRP;

    private UpdateStmnt upd;

    static {
      // Sets DGROUP where DATASET and DGROUP match.
      UpdateStmntDefn defn = new UpdateStmntDefn("GRPRenamer",
                                                 BZSTIDXH,
                                                 DGROUP,
                                                 DATASET+" "+DGROUP);
      DBLayer.registerUpdateStmntDefn(defn);
    }
    private GRPRenamer(String dataset, String oldGRP, String newGRP, DBConnection conn) throws SQLException {
      this.dataset = dataset;
      this.oldGRP = oldGRP;
      this.newGRP = newGRP;
      this.upd = conn.getUpdateStmnt("GRPRenamer",1);
    }
    private void rename() throws SQLException {
      this.upd.execute(this);
    }
    /**
     * Order: new group, dataset, old group.
     */
    public boolean addAnotherParamSet(PreparedStatement stmnt) throws SQLException {
      stmnt.setString(1,newGRP);
      stmnt.setString(2,dataset);
      stmnt.setString(3,oldGRP);
			return false;
    }
    public boolean evalUpdateCounts(PreparedStatement stmnt, int[] counts) throws SQLException {
      return false;
    }
		public String toString() { 
			StringBuffer res = new StringBuffer();
			res.append("(GRPRenamer");         res.append(crlf);
			res.append("dataset: ");     res.append(dataset);   res.append(crlf); 
			res.append("oldGRP: ");      res.append(oldGRP);    res.append(crlf); 
			res.append("newGRP: ");      res.append(newGRP);    res.append(crlf); 
			res.append("GRPRenamer)");         res.append(crlf);
			return res.toString();
		}
  }

	//----------------------------------------//
  // UpdateStmnt ALSRenamer (runtime)
  //----------------------------------------//

  private static class ALSRenamer implements DBWriteStmntExecutor {

    /**
     * Renames an alias within one dataset and group, only for headers with the given unique flag.
     */
    private String dataset;
		private String group;
    private String oldAlias;
    private String unique;
    private String newAlias;

    private UpdateStmnt upd;

    static {
      // Sets KEYALIAS where dataset, group, alias and unique flag match.
      UpdateStmntDefn defn = new UpdateStmntDefn("ALSRenamer",
                                                 BZSTIDXH,
                                                 KEYALIAS,
                                                 DATASET+" "+DGROUP+" "+
                                                 KEYALIAS+" "+UNIQALIAS);
      DBLayer.registerUpdateStmntDefn(defn);
    }
    private ALSRenamer(String dataset, String group, String oldAlias, boolean unique, String newAlias, DBConnection conn) throws SQLException {
      this.dataset = dataset;
      this.group = group;
      this.oldAlias = oldAlias;
			this.unique = unique?"U":"N";
      this.newAlias = newAlias;
      this.upd = conn.getUpdateStmnt("ALSRenamer",1);
    }
    private void rename() throws SQLException {
      this.upd.execute(this);
    }
    /**
     * Order: new alias, dataset, group, old alias, "U" or "N".
     */
    public boolean addAnotherParamSet(PreparedStatement stmnt) throws SQLException {
      stmnt.setString(1, newAlias);
      stmnt.setString(2, dataset);
      stmnt.setString(3, group);
      stmnt.setString(4, oldAlias);
      stmnt.setString(5, unique);
			return false;
    }
    public boolean evalUpdateCounts(PreparedStatement stmnt, int[] counts) throws SQLException {
      return false;
    }
		public String toString() { 
			StringBuffer res = new StringBuffer();
			res.append("(ALSRenamer");         res.append(crlf);
			res.append("dataset: ");     res.append(dataset);   res.append(crlf); 
			res.append("group: ");       res.append(group);     res.append(crlf); 
			res.append("oldAlias: ");    res.append(oldAlias);  res.append(crlf); 
			res.append("unique: ");      res.append(unique);    res.append(crlf); 
			res.append("newAlias: ");    res.append(newAlias);  res.append(crlf); 
			res.append("ALSRenamer)");         res.append(crlf);
			return res.toString();
		}
  }

  //----------------------------------------//
  // queue to collect write-operations 
  //----------------------------------------//

  private static class ApplyCollector {

    /**
     * Shared with the accessor, so collector messages carry the accessor's identity line.
     */
    private BSALogger logger;
    /**
     * Counts addOperation calls since creation or the last purge; deferredWrite runs its write
     * steps only when it is above zero.
     */
    private int sequenceNo = 0;
		private String jobID;
		/**
		 * WriteOperations in the order they were added, minus those dropped as superseded.
		 */
		private Vector operations = new Vector();
		/**
		 * RenameOperations, applied in order after the writes.
		 */
		private Vector renames = new Vector();

    // inner classes  
    private static class WriteOperation {
      /**
       * Bundles an operation with the doc-IDs it replaces or deletes and the unique keys whose
       * documents change.
       */
      final int sequenceNo;
      final TreeMap oldDocIDs;
      final TreeSet aliasInst2Delete; 
      final SingleBzStOperation currOp;
      final boolean deleteOnly;
      private WriteOperation(int sequenceNo, TreeMap oldDocIDs, TreeSet aliasInst2Delete, 
			                       SingleBzStOperation currOp, boolean deleteOnly) {
        this.sequenceNo = sequenceNo;
        this.oldDocIDs = oldDocIDs;
        this.aliasInst2Delete = aliasInst2Delete;
        this.currOp = currOp;
        this.deleteOnly = deleteOnly;
      }
      //---
      private boolean overlaps(WriteOperation wOp) {
			  // Delegates to superseeds of the newer operation, cast by the older one's kind; true
			  // means the older one can be dropped.
			  if (wOp.currOp.isStoreOp) return currOp.superseeds((SingleBzStStoreOperation) wOp.currOp);
			  else                      return currOp.superseeds((SingleBzStAccessOperation) wOp.currOp);
			}
      public String toString() { 
        StringBuffer ret = new StringBuffer();
        ret.append("(WriteOperation:");     ret.append(crlf);
        ret.append("seq.#: "+sequenceNo); ret.append(crlf);
        if (deleteOnly)
             ret.append("Deletion only");
        else ret.append("Deletion + Write");
        ret.append(crlf);
        ret.append("old doc-ID's:");    ret.append(crlf); 
        ret.append(oldDocIDs.toString());      ret.append(crlf);
        ret.append("alias-instances 2 delete:"); ret.append(crlf); 
        ret.append(aliasInst2Delete.toString() );       ret.append(crlf);
        ret.append(currOp.toString());     
        ret.append("WriteOperation)");              ret.append(crlf);
        return ret.toString();
      }
    }

    // inner classes  
    private static class RenameOperation {
      /**
       * The kind of rename is given by which fields are set: alias set means an alias rename, only
       * group set a group rename, neither a dataset rename. newArg holds the new name in every
       * case.
       */
      private final String dataset; /*arg#1*/ private final String group;    /*arg#1'*/
      private final String alias;   /*arg#2*/ private final boolean unique; /*arg#2'*/
      private final String newArg;          
			// ctor's
      private RenameOperation (String dataset, String group, String oldAlias, boolean unique, String newAlias) {
				this.dataset = dataset; this.group = group; this.alias = oldAlias; this.unique = unique; this.newArg = newAlias;
      }
			private RenameOperation (String dataset, String oldGrp, String newGrp) {
				this.dataset = dataset; this.group = oldGrp; this.alias = null; this.unique = true; this.newArg = newGrp;
      }
			private RenameOperation (String oldDss, String newDss) {
				this.dataset = oldDss; this.group = null; this.alias = null; this.unique = true; this.newArg = newDss;
      }
			//---
			private boolean isOk() {
				// Rejects empty names; a null alias or group is accepted, as dataset and group
				// renames leave them null. A dataset rename with selval1 "" fails here.
				if (alias != null && alias.length() == 0) return false;
				if (group != null && group.length() == 0) return false;
				if (dataset.length() == 0)                return false;
				if (newArg.length() == 0)                 return false;
				return true;
      }
      public String toString() { 
        StringBuffer ret = new StringBuffer();
        ret.append("(RenameOperation:");  ret.append(crlf);
        ret.append("dataset: "); ret.append(dataset);     ret.append(crlf); 
        ret.append("group: ");   ret.append(group);       ret.append(crlf); 
        ret.append("alias: ");   ret.append(alias);       ret.append(crlf); 
        ret.append("unique: "+unique); ret.append(crlf);
        ret.append("newArg: ");  ret.append(newArg);      ret.append(crlf); 
        ret.append("RenameOperation)");       ret.append(crlf);
        return ret.toString();
      }
    }

    // business-methods  
    private ApplyCollector(String jobID, BSALogger logger) {
      this.jobID = jobID;
			this.logger = logger;
    }

		/**
		 * Keeps only the unique KeyDefinitions as the keys to invalidate. It drops every queued
		 * operation that the new one supersedes, appends the new one and locks the operation.
		 * After that, its in-memory keys are final for deferredWrite.
		 */
		private synchronized void addOperation(TreeMap oldDocIDs, TreeSet retrAliasInstances, SingleBzStOperation currOp, boolean deleteOnly) {
			sequenceNo++;
			TreeSet aliasInst2Delete = new TreeSet();
			Iterator is = retrAliasInstances.iterator();
			while (is.hasNext()) {
				KeyDefinition currDef = (KeyDefinition) is.next();
				// Non-unique keys are not used as document names, so they are not invalidated.
				if (!currDef.unique) continue;
				aliasInst2Delete.add(currDef);
			}
			WriteOperation wOp = new WriteOperation(sequenceNo, oldDocIDs, aliasInst2Delete, currOp, deleteOnly);
			if (logger.isLoggable(Level.FINER)) logger.log(Level.FINER, "011", wOp.toString());
			// drop all older operations superseded by the new one
			Iterator it = operations.iterator();
			// Compares the new operation against each queued one and removes matches through the
			// iterator, so the vector is safe to change while walking it.
			while (it.hasNext()) {
				WriteOperation oldOp = (WriteOperation) it.next();
				if (wOp.overlaps(oldOp)) {
					it.remove();		
					if (logger.isLoggable(Level.FINER)) logger.log(Level.FINER, "012", oldOp.toString());
				}
			}
			operations.add(wOp);
			currOp.lock();
		}
		/**
		 * Dataset rename: currOp.dataset is the old name and selval1 the new one.
		 */
		private synchronized boolean addRenameDSS(SingleBzStAccessOperation currOp) {
			RenameOperation op = new RenameOperation(currOp.dataset, currOp.selval1);
			if (!op.isOk()) return false;
			renames.add(op);
			return true;
    }
		private synchronized boolean addRenameGRP(SingleBzStAccessOperation currOp) {
			RenameOperation op = new RenameOperation(currOp.dataset, currOp.group, currOp.selval1);
			if (!op.isOk()) return false;
			renames.add(op);
			return true;
    }
		private synchronized boolean addRenameALS(SingleBzStAccessOperation currOp) {
			RenameOperation op = new RenameOperation(currOp.dataset, currOp.group, currOp.alias, currOp.unique, currOp.selval1);
			if (!op.isOk()) return false;
			renames.add(op);
			return true;
    }
    /**
     * Clears everything queued but keeps the job-ID, so the transaction can continue with new
     * operations.
     */
    private synchronized void purgeContent() {
			sequenceNo = 0;
			operations.clear();
			renames.clear();
		}
		/**
		 * Writes every queued operation, then the renames, then publishes invalidations. It
		 * requires the lock object of the running transaction, because A11b may need further write
		 * locks.
		 */
		private synchronized void deferredWrite(DBConnection conn, BSALockObject lObj) 
				throws SQLException, CoordServiceException, BizProcException, RetryableException {

			// Collects unique and new keys across all operations for the final notification.
			TreeSet allInvKeys = new TreeSet();

      // if operations to write, do it now
      if (sequenceNo > 0) {

			  // A) collect all old doc-id's and delete their Idx-Values: DELETE A8
			  TreeMap allDocIDs = new TreeMap();
			  // Step A: builds one RangeInfo per old doc-ID. Since a TreeMap keeps one entry per
			  // key, a doc-ID reached by several operations keeps the range of the last one in
			  // queue order.
			  for (int i=0; i<operations.size(); i++) {
				  WriteOperation wOp = (WriteOperation) operations.get(i); 
          Set keys = wOp.oldDocIDs.keySet();
          Iterator it = keys.iterator();
          while (it.hasNext()) {
            String docID = (String)it.next();
            boolean causedByUAlias = ((Boolean)wOp.oldDocIDs.get(docID)).booleanValue();
            // For write operations, only docs reached through a unique alias are replaced; docs
            // reached only by non-unique keys keep their data.
            if (!wOp.deleteOnly && !causedByUAlias) continue;
				    boolean justDelete = false;
						if (wOp.currOp.isDeleteOp) justDelete = true;
						if (wOp.currOp.isStoreOp && wOp.currOp.operation.equals("STK")) justDelete = true;
						// A doc that is not the operation's own old doc (e.g. another doc owning a
						// unique key being taken over) is deleted outright, not kept as history.
						if (!docID.equals(wOp.currOp.getOldDocID())) justDelete = true;
	          RingRanger.RangeInfo rInf = RingRanger.calculateNextRange(
	                              docID, wOp.currOp.historyCounter, justDelete);
	          allDocIDs.put(docID, rInf);
          }
				}
        // Deletes all index values of the collected doc-IDs; the new ones are inserted again in
        // step D.
        A8 a8 = new A8(conn, allDocIDs);
        if (logger.isLoggable(Level.FINER))
          logger.log(Level.FINER, "016", a8.toString());

			  // B) delete the payload-doc's outside the kept history-range: DELETE A9
			  A9 a9 = new A9(conn, allDocIDs);
        if (logger.isLoggable(Level.FINER))
          logger.log(Level.FINER, "017", a9.toString());
			  // C) write (new) payload-doc's: INSERT A10
			  A10 a10 = new A10(conn, operations);
        if (logger.isLoggable(Level.FINER))
          logger.log(Level.FINER, "018", a10.toString());

			  // D) make sure all Idx-Headers exist and write the Idx-Values: A11a-A11d
				TreeMap allIdxDefs = new TreeMap();
				// allIdxDefs merges the header definitions of all write operations; allKeyDefs
				// lists every key-value to write.
				Vector  allKeyDefs = new Vector();
			  for (int i=0; i<operations.size(); i++) {
				  WriteOperation wOp = (WriteOperation) operations.get(i);  
					// Unique keys of delete-only operations are invalidated too, although they add
					// no index data.
					allInvKeys.addAll(wOp.aliasInst2Delete);
					if (wOp.deleteOnly) continue;
					synchronized(wOp.currOp) {
						allIdxDefs.putAll(wOp.currOp.getIdxDefs());
						allKeyDefs.addAll(wOp.currOp.getKeyDefs());
						// The new keys are also invalidated, so listeners learn about documents
						// that now exist under them.
						allInvKeys.addAll(wOp.currOp.getKeyDefs());
					}
				}
        // A11a fills in existing header keys; A11b and A11c run only when one is missing; A11d
        // then inserts the value rows.
        A11a a11a = new A11a(allIdxDefs, conn);
        if (logger.isLoggable(Level.FINER))
          logger.log(Level.FINER, "019", a11a.toString());
        A11b a11b = new A11b(allIdxDefs, lObj, !a11a.headersComplete());
        if (logger.isLoggable(Level.FINER))
          logger.log(Level.FINER, "020", a11b.toString());
        A11c a11c = new A11c(allIdxDefs, conn, !a11a.headersComplete(), logger);
        if (logger.isLoggable(Level.FINER))
          logger.log(Level.FINER, "021", a11c.toString());
        A11d a11d = new A11d(allIdxDefs, allKeyDefs, conn);
        if (logger.isLoggable(Level.FINER))
          logger.log(Level.FINER, "022", a11d.toString());
			}

			// Renames run after the writes, so they also apply to headers just created in step D.
			if (renames.size() > 0) performRenames(conn, lObj);

			// notify all interested parties regarding changes
		  DocInvalidator div = DocInvalidator.getInvalidator();
			// A rename can touch any cached name, so it invalidates everything instead of listing
			// keys; otherwise only the collected keys are published.
			if (renames.size() > 0) div.invalidateAll();
			else if (sequenceNo > 0) div.invalidate(allInvKeys);
		}

		/**
		 * Holds the maintenance lock for all renames and releases it in finally. Each rename that
		 * fails with SQLException is retried once after a full garbage collection. A second
		 * failure, or a failure after a collection has already run, becomes BizProcException 142,
		 * 141 or 140 for alias, group or dataset, with the names attached.
		 */
		private void performRenames(DBConnection conn, BSALockObject lObj) throws BizProcException, CoordServiceException, RetryableException {
      boolean bstGCdone = false;
			RenameOperation curr = null;
			try {
			  // the maintenance-record must be W-Locked
			  if (!lObj.acquireMaintLock()) {
          // The lock was refused; the caller may retry the transaction.
          RetryableException ex = new RetryableException(lObj.getNameSpace(), 
                                                         lObj.getJobID(), 
                                                         MAINTKEY);
          throw ex;
				}
				for (int i=0; i<renames.size(); i++) {
					curr = (RenameOperation) renames.get(i);  
					// Checked in the same order as RenameOperation sets its fields: alias first,
					// then group, else dataset.
					if (curr.alias != null) {
						ALSRenamer alsR = new ALSRenamer(curr.dataset, curr.group, curr.alias, curr.unique, curr.newArg, conn);
						try {
							alsR.rename();
						} catch (SQLException ex) {
							// on failure garbage-collect once and retry
							if (bstGCdone) throw ex;
							// Runs without a limit (-1) and at most once per performRenames call,
							// tracked by bstGCdone.
							garbageCollectInternal(conn, -1, null);
							bstGCdone = true;
							// retry...
							alsR.rename();
						}
					} else if (curr.group != null) {
						GRPRenamer grpR = new GRPRenamer(curr.dataset, curr.group, curr.newArg, conn);
						try {
							grpR.rename();
						} catch (SQLException ex) {
							if (bstGCdone) throw ex;
							garbageCollectInternal(conn, -1, null);
							bstGCdone = true;
							grpR.rename();
						}
					} else {
						DSSRenamer dssR = new DSSRenamer(curr.dataset, curr.newArg, conn);
						try {
							dssR.rename();
						} catch (SQLException ex) {
							if (bstGCdone) throw ex;
							garbageCollectInternal(conn, -1, null);
							bstGCdone = true;
							dssR.rename();
						}
					}
        }
			} catch (SQLException ex) {
				// curr is still null when the failure happened before the first rename, so the
				// plain SQLException is wrapped.
				if (curr == null) throw new BizProcException(ex);
				if (curr.alias != null) {
					BizProcException ex2 =  new BizProcException(142);  
					ex2.addInformation("dataset", curr.dataset);    
					ex2.addInformation("group", curr.group);        
					ex2.addInformation("oldAlias", curr.alias);     
					ex2.addInformation("unique", ""+curr.unique);   
					ex2.addInformation("newAlias", curr.newArg);        
					throw ex2;
				} else if (curr.group != null) {
					BizProcException ex2 =  new BizProcException(141);  
					ex2.addInformation("dataset", curr.dataset);    
					ex2.addInformation("oldGroup", curr.group);        
					ex2.addInformation("newGroup", curr.newArg);        
					throw ex2;
				} else {
					BizProcException ex2 =  new BizProcException(140);  
					ex2.addInformation("oldDataset", curr.dataset);    
					ex2.addInformation("newDataset", curr.newArg);        
					throw ex2;
				}
			} finally {
				// Runs on every exit, including a refused lock or a rename error.
				lObj.releaseMaintLock();
			}
		}

		public synchronized String toString() { 
			StringBuffer ret = new StringBuffer();
			ret.append("(ApplyCollector:");   ret.append(crlf);
				ret.append("jobID: "); ret.append(jobID);   ret.append(crlf);
				ret.append(operations.toString());   ret.append(crlf);
				ret.append(renames.toString());  ret.append(crlf);
			ret.append("ApplyCollector)");     ret.append(crlf);
			return ret.toString();
    }
  }

  //----------------------------------------//
  // helper-class for the notification about
  // changes of business-objects
  //----------------------------------------//

  private static class DocInvalidator extends TimerTask implements Consumer, Daemonize {

    /**
     * Maps caller keys to their DocChangeNotification; registering the same key again replaces the
     * earlier notifier.
     */
    private TreeMap docNotifyMap = new TreeMap();
    private PubSubClient psc;
    private NamedTimer ti;
    private static Object syncOnInit = new Object();
    private static DocInvalidator singleton = null;

    // the AsyncNotifier class runs a notifier-callback in its own thread, so a
    // slow callback doesn't block the other ones

    private static class AsyncNotifier extends Thread {
      /**
       * Starts itself from the constructor, so creating one is enough to deliver the event.
       */
      private String[] docURLs;
      private DocChangeNotification notifier;
      private volatile static long threadNo = 0;

      private AsyncNotifier(String[] docURLs, DocChangeNotification notifier) {
        // threadNo is shared by all instances and only used for thread names; ++ on a volatile
        // field is not atomic, so two threads can get the same number.
        super("DocInvalidator AsyncNotifier-"+ (++threadNo));
        this.docURLs = docURLs;
        this.notifier = notifier;
        start();
      }
      public void run() {
        notifier.OnDocChange(docURLs);
      }
    }

    //---

    private static DocInvalidator getInvalidator() throws BizProcException {
      // Creates the singleton on first use under syncOnInit. Every later call returns the same
      // instance, even one that dispose has deactivated.
      synchronized(syncOnInit) {
        if (singleton == null) singleton = new DocInvalidator();
        return singleton;
      }
    }

    /**
     * Subscribes to a fixed pub/sub namespace and name, starts a daemon timer that pings every
     * 1000 ms after a first delay of 1000 ms, and registers for daemonization. A
     * coordination-service error becomes BizProcException.
     */
    private DocInvalidator() throws BizProcException {
      try {
			  psc = new PubSubClient("com.sap.b1i.bpc:doc", "DOCINVAL");
			  psc.Subscribe(this);
        ti = new NamedTimer("BizStoreAccessor.DocInvalidator-Ping",true);
        ti.schedule(this, 1000/*initial delay(ms)*/, 1000/*frequency(ms)*/);
        Daemonizer.registerDaemonization(this);
      } catch (CoordServiceException e) {
        throw new BizProcException(e);
      }
		}

    /**
     * Stops the ping timer; the subscription stays as it is.
     */
    public void daemonize() {
      ti.cancel();
    }

    // needed by Daemonize-interface
    public String getTaskName() {
      return ti.getName();
    }

    /**
     * Timer callback. Ping failures are ignored, so a lost connection does not stop the timer.
     */
    public void run() {
      try {
        psc.Ping();    // check if active ...
      } catch (CoordServiceException ex) {
        // don't bother ...
      }
    }

    /**
     * Throws 68 once dispose has cleared psc, so no listener can be registered on a dead
     * subscription.
     */
    private synchronized void registerDocChangeNotification(String key, DocChangeNotification notifier) throws BizProcException {
      if (psc == null) {
        throw new BizProcException(68);
      }
      docNotifyMap.put(key, notifier);
		}
    private synchronized void removeDocChangeNotification(String key) throws BizProcException {
      if (psc == null) {
        throw new BizProcException(68);
      }
      docNotifyMap.remove(key);
    }

    /**
     * Called by the pub/sub client for each event. Each registered notifier gets its own
     * AsyncNotifier thread with the event's messages; after dispose, events are dropped.
     */
    public synchronized void ConsumeEvent(String nameSpace, String event, String[] messages) {
      if (psc == null) {
        return;
      }
      Collection entries = docNotifyMap.values(); 
      Iterator it = entries.iterator();
      while (it.hasNext()) {
        DocChangeNotification curr = (DocChangeNotification) it.next();
        new AsyncNotifier(messages, curr);
      }
    }
		/**
		 * Publishes an empty URI array, which serves as the invalidate-everything message used
		 * after renames.
		 */
		private synchronized void invalidateAll() throws BizProcException {
      if (psc == null) {
        throw new BizProcException(68);
      }
			try {
        String[] docURLs = new String[0];
			  psc.Publish(docURLs);
			} catch (CoordServiceException e) {
       throw new BizProcException(e);
      }
		}

		/**
		 * An empty array returns without publishing, so it is never confused with invalidateAll.
		 */
		private synchronized void invalidate(String[] docURLs) throws BizProcException {
      if (psc == null) {
        throw new BizProcException(68);
      }
			if (docURLs.length == 0) return;
			try {
			  psc.Publish(docURLs);
			} catch (CoordServiceException e) {
        throw new BizProcException(e);
      }
		}

		/**
		 * Turns unique KeyDefinitions into canonical URIs and publishes them in one message; no
		 * message is sent when none is unique.
		 */
		private synchronized void invalidate(TreeSet keyDefs) throws BizProcException {
      if (psc == null) {
        throw new BizProcException(68);
      }
			Vector docURLs = new Vector();
			synchronized(keyDefs) {
				Iterator it = keyDefs.iterator();
				while (it.hasNext()) {
					KeyDefinition currDef = (KeyDefinition) it.next();
					// we are just interested in the unique keys !
					if (!currDef.unique) continue;
                    // The unique flag is passed as true, matching the filter above.
                    docURLs.add(BizStoreURI.mkCanonicalURI(currDef.dataset, 
									    currDef.group,currDef.keyval,
									    currDef.alias,null,
                                        true,true));
				}
      }
			if (docURLs.size() == 0) return;
			String[] docArray = new String[docURLs.size()];
      docArray = (String[]) docURLs.toArray(docArray);
			try {
			  psc.Publish(docArray);
			} catch (CoordServiceException e) {
        throw new BizProcException(e);
      }
		}

    private synchronized void Ping() throws BizProcException {
      if (psc == null) {
        throw new BizProcException(68);
      }
      try {
        psc.Ping();
      } catch (CoordServiceException ex) {
        throw new BizProcException(ex);
      }
    }

    /**
     * Unsubscribes once and clears the listeners; psc null marks the instance as inactive for all
     * other methods.
     */
    private synchronized void dispose() {
      if (psc == null) {
        return;
      }
      try {
        psc.Unsubscribe();
      } catch (CoordServiceException e) {
        // nothing to recover
      }
      docNotifyMap.clear();
      psc = null;
    }
    /**
     * Runs dispose when the object is finalized.
     */
    public void finalize() {
      dispose();
    }
  }

  //----------------------------------------//
  // runtime-garbage-collector
  //----------------------------------------//

	private static class BST_GarbageCollector {
    /**
     * -1 until the statement has run; garbageCollectInternal maps negative counts to 0.
     */
    private int affectedRows = -1;
		private boolean didConstrain = false;

    // Register the garbage-collection-statements (unlimited and limited)
    static {
      // Both statements remove BZSTIDXH rows whose PKEYGUID has no matching FKEYGUID in BZSTIDXP;
      // the second one also accepts a row limit.
      GarbageCollectStmntDefn defn = new GarbageCollectStmntDefn(
			                                   "BST_GarbageCollector",
                                         BZSTIDXH, 
                                         PKEYGUID+" "+FKEYGUID,
                                         BZSTIDXP, 
					                               true);
       DBLayer.registerGarbageCollectStmntDefn(defn);
       defn = new GarbageCollectStmntDefn(
			                                   "BST_GarbageCollector_Limit",
                                         BZSTIDXH, 
                                         PKEYGUID+" "+FKEYGUID,
                                         BZSTIDXP, 
					                               true,true);
       DBLayer.registerGarbageCollectStmntDefn(defn);
		}

    /**
     * maxItems -1 or lower picks the unlimited statement; 0 or more picks the limited one with
     * setMaxRows(maxItems).
     */
    private BST_GarbageCollector(DBConnection conn, int maxItems) throws SQLException {
      GarbageCollectStmnt gc = null;
      if (maxItems <= -1) {
        gc = conn.getGarbageCollectStmnt("BST_GarbageCollector",1);
      } else {
        gc = conn.getGarbageCollectStmnt("BST_GarbageCollector_Limit",1);
        gc.setMaxRows(maxItems);
      }
      gc.execute();
      affectedRows = gc.getAffectedRows();
  		didConstrain = gc.doesConstrain();
    }
    private int getAffectedRows() {
      return affectedRows;
    }
		private boolean doesConstrain() {
		  return didConstrain;
    }
  }

  //----------------------------------------//
  // business-methods
  //----------------------------------------//

  /**
   * Constructor
   * @param conn a {@link DBConnection} which will be used internally
   */
  public BizStoreAccessor(DBConnection conn) {
    // The accessor starts without a transaction; startTransaction must be called before any
    // operation.
    this.conn = conn;
    logger.log(Level.FINE, "122");
  }

  /**
   * This method does return the {@link DBConnection} received
   * from its constructor, merely for convenience reasons.
   * @return The {@link DBConnection} received from its constructor.
   */
  public DBConnection getConnection() {
    return conn;
  }

  /**
   * Convenience-method, equivalent to
   * execMultipleOps(new SingleBzStOperation[] { singleOp })
   * @see #execMultipleOps
   * @throws BizProcException see execMultipleOps()
   */
  public void execSingleOp(SingleBzStOperation singleOp) throws BizProcException {
    // Wraps the single operation in an array, so it takes the same path and the same transaction
    // checks.
    SingleBzStOperation[] operations = { singleOp };
    execMultipleOps(operations);
  }

  /**
   * Executes the given operations within the transaction started by
   * {@link #startTransaction(String)}. Read-operations are performed immediately,
   * write- and rename-operations are collected and written when
   * {@link #endTransaction(boolean)} is called.
   * @param multipleOps the operations to execute
   * @throws BizProcException 67 if no transaction has been started, 66 on an unknown
   *         operation, or wrapping lock-, coordination-service- and database-errors
   */
  public void execMultipleOps(SingleBzStOperation[] multipleOps) 
        throws BizProcException {
    // instLck serializes all operations and transaction calls on this instance.
    synchronized(instLck) {
      if (lObj == null) {
        BizProcException ex = new BizProcException(67);
        throw ex;
      }
      execInternal(multipleOps);
    }
  }

  /**
   * Runs operations in array order and stops at the first exception; operations already queued in
   * the collector stay queued.
   */
  private void execInternal(SingleBzStOperation[] multipleOps)
        throws BizProcException {
    // execute all operations sequentially
    int opCnt = multipleOps.length;
    // Dispatch is by the operation's code; the cast assumes the code matches the operation class,
    // e.g. STO and STK must be SingleBzStStoreOperation.
    for (int i=0; i<opCnt; i++) {
      SingleBzStOperation currOp = multipleOps[i];
      if (logger.isLoggable(Level.FINER)) {
        logger.log(Level.FINER, "001", currOp.toString());
      }
      // run different commands on the business-store
      if        (currOp.operation.equals("SEL")) {
        // SEL reads data with read locks, SEC and HIS read data without locking, SEM reads
        // attributes only without locking.
        executeSEL((SingleBzStAccessOperation) currOp, true, true);
      } else if (currOp.operation.equals("SEC")) {
        executeSEL((SingleBzStAccessOperation) currOp, true, false);
      } else if (currOp.operation.equals("HIS")) {
        executeSEL((SingleBzStAccessOperation) currOp, true, false);
      } else if (currOp.operation.equals("SEM")) {
        executeSEL((SingleBzStAccessOperation) currOp, false, false);
      } else if (currOp.operation.equals("S4U")) {
        executeS4U((SingleBzStAccessOperation) currOp);
      } else if (currOp.operation.equals("S4D")) {
        executeS4D((SingleBzStAccessOperation) currOp);
      } else if (currOp.operation.equals("DEL")) {
        executeDEL((SingleBzStAccessOperation) currOp);
      } else if (currOp.operation.equals("KEY")) {
        executeKEY((SingleBzStAccessOperation) currOp, true);
      } else if (currOp.operation.equals("KEC")) {
        executeKEY((SingleBzStAccessOperation) currOp, false);
			} else if (currOp.operation.equals("K4U")) {
        executeK4U((SingleBzStAccessOperation) currOp);
			} else if (currOp.operation.equals("K4D")) {
        executeK4D((SingleBzStAccessOperation) currOp);
			} else if (currOp.operation.equals("DSS")) {
        executeDSS((SingleBzStAccessOperation) currOp);
			} else if (currOp.operation.equals("GRP")) {
        executeGRP((SingleBzStAccessOperation) currOp);
			} else if (currOp.operation.equals("ALS")) {
        executeALS((SingleBzStAccessOperation) currOp);
      } else if (currOp.operation.equals("RED")) {
				executeRED((SingleBzStAccessOperation) currOp);
			} else if (currOp.operation.equals("REG")) {
				executeREG((SingleBzStAccessOperation) currOp);
			} else if (currOp.operation.equals("REI")) {
				executeREI((SingleBzStAccessOperation) currOp);
      } else if (currOp.operation.equals("STO")) {
        executeSTO((SingleBzStStoreOperation) currOp);
      } else if (currOp.operation.equals("STK")) {
        executeSTK((SingleBzStStoreOperation) currOp);
      } else {
        // An unknown code raises 66 with the code attached; earlier operations of the same call
        // have already run.
        BizProcException bpe = new BizProcException(66);  
        bpe.addInformation("operation", currOp.operation);
        throw bpe;
      }
    }
  }

  /**
   * Looks up doc-IDs (read-locking them if asked), then collects their keys and document names
   * with A5 and their payloads with A7. Each payload is added with the value of its unique key
   * under the operation's alias as name. currOp.historyCounter selects the history version for A7.
   */
  private void executeSEL(SingleBzStAccessOperation currOp, boolean dataAlso, boolean performLocking)
        throws BizProcException {
    // TreeMap<docID, Boolean>: true if found via a unique alias
    TreeMap docIDs = exec_SEL_KEY(currOp, performLocking);
    try {
 		  // get all keys related to this doc's
      // TreeSet<KeyDefinition>...
  		TreeSet    resultsA5 = new TreeSet();
      DocName    docNames  = new DocName();
	  	// docNames is filled here and read below through getName(docID, currOp.alias).
	  	A5 a5a = new A5(resultsA5, conn, docIDs, docNames, false);
      if (logger.isLoggable(Level.FINER)) {
        logger.log(Level.FINER, "009", a5a.toString());
      }
      // populate the result with all relevant data
  		// Vector<IdPayloadAttr>...
  		Vector     resultsA7 = new Vector();
		  // A7 reads only "D"-prefixed doc-IDs, so the result holds only payload documents.
		  A7 a7a = new A7(resultsA7, conn, docIDs, dataAlso, currOp.historyCounter);
      if (logger.isLoggable(Level.FINER)) {
        logger.log(Level.FINER, "007", a7a.toString());
      }
      // now put all into the operation
      for (int i=0; i<resultsA7.size(); i++) {
        IdPayloadAttr curr = (IdPayloadAttr) resultsA7.get(i);
				String docName = docNames.getName(curr.docID, currOp.alias);
        currOp.addPayloadDoc(curr.payload, docName, curr.attributes);
      }
			// update the in-mem key-representation
		  currOp.lock();
    } catch (SQLException e) {
      throw new BizProcException(e);
    }
  }

  /**
   * Like executeSEL, but only the keys of the found documents are added to the operation; no
   * payload is read.
   */
  private void executeKEY(SingleBzStAccessOperation currOp, boolean performLocking)
        throws BizProcException {
    // TreeMap<docID, Boolean>: true if found via a unique alias
    TreeMap docIDs = exec_SEL_KEY(currOp, performLocking);
    try {
 	    // populate the result with all relevant key-definitions
      // TreeSet<KeyDefinition>...
      TreeSet    resultsA5 = new TreeSet();
      A5 a5a = new A5(resultsA5, conn, docIDs, null, false);
      if (logger.isLoggable(Level.FINER)) {
        logger.log(Level.FINER, "009", a5a.toString());
      }
      // now put all into the operation
			Iterator it = resultsA5.iterator();
			while (it.hasNext()) {
        KeyDefinition currDef = (KeyDefinition) it.next();
        currOp.addKeyDefinition(currDef.alias, currDef.unique, currDef.keyval);
			}
			// update the in-mem key-representation
		  currOp.lock();
    } catch (SQLException e) {
      throw new BizProcException(e);
    }
  }

  /**
   * Shared lookup of SEL and KEY: A1 finds key-values, A2 optionally read-locks them and A4 maps
   * them to doc-IDs, capped by maxCount. All checked exceptions become BizProcException.
   */
  private TreeMap exec_SEL_KEY(SingleBzStAccessOperation currOp, boolean performLocking) 
        throws BizProcException {
    try {
      // get the key-values for this alias
      // Vector<String>...
      Vector     resultsA1  = new Vector();
		  A1 a1 = new A1(currOp, resultsA1, conn);
      if (logger.isLoggable(Level.FINER)) {
        logger.log(Level.FINER, "002", a1.toString());
      }
      // R-lock these keys
      if (performLocking) {
        // Locks are taken before the doc lookup, so the docs found below belong to keys this job
        // already holds.
        A2 a2 = new A2(currOp, resultsA1, lObj);
        if (logger.isLoggable(Level.FINER)) {
          logger.log(Level.FINER, "005", a2.toString());
        }
      }
  	  // obtain all involved doc's
      // TreeMap<docID, Boolean>: true if found via a unique alias
	  	TreeMap    resultsA4 = new TreeMap();
	  	A4 a4 = new A4(currOp, resultsA4, conn, resultsA1);
      if (logger.isLoggable(Level.FINER)) {
        logger.log(Level.FINER, "006", a4.toString());
      }
      return resultsA4;
    } catch (CoordServiceException e) {
      throw new BizProcException(e);
    } catch (RetryableException e) {
      throw new BizProcException(e);
    } catch (SQLException e) {
      throw new BizProcException(e);
    }
  }


  /**
   * Locks the matching docs and their keys and fills the operation with payloads, but queues
   * nothing; the returned doc map is discarded.
   */
  private void executeS4U(SingleBzStAccessOperation currOp)
        throws BizProcException {
    //TreeSet<KeyDefinition>...
    TreeSet    retrAliasInstances = new TreeSet();
    exec_S4U_S4D_DEL_K4U_K4D(currOp, 2, retrAliasInstances); 
  }

  private void executeS4D(SingleBzStAccessOperation currOp)
        throws BizProcException {
    //TreeSet<KeyDefinition>...
    TreeSet    retrAliasInstances = new TreeSet();
    // TreeMap<docID, Boolean>: true if found via a unique alias
    TreeMap    docs2Delete = exec_S4U_S4D_DEL_K4U_K4D(currOp, 2, retrAliasInstances);
		// Queued as delete-only, so the found documents and their index values are removed at
		// endTransaction.
		collector.addOperation(docs2Delete, retrAliasInstances, currOp, true);
  }

  /**
   * Queues deletion of the found documents without returning any data to the operation.
   */
  private void executeDEL(SingleBzStAccessOperation currOp)
        throws BizProcException {
    //TreeSet<KeyDefinition>...
    TreeSet    retrAliasInstances = new TreeSet();
    // TreeMap<docID, Boolean>: true if found via a unique alias
    TreeMap    docs2Delete = exec_S4U_S4D_DEL_K4U_K4D(currOp, 0, retrAliasInstances);
		collector.addOperation(docs2Delete, retrAliasInstances, currOp, true);
  }

  /**
   * Returns the found keys and keeps them locked for a later update, without queuing any write.
   */
  private void executeK4U(SingleBzStAccessOperation currOp)
        throws BizProcException {
    //TreeSet<KeyDefinition>...
    TreeSet    retrAliasInstances = new TreeSet();
    exec_S4U_S4D_DEL_K4U_K4D(currOp, 1, retrAliasInstances) ;
  }

  private void executeK4D(SingleBzStAccessOperation currOp)
        throws BizProcException {
    //TreeSet<KeyDefinition>...
    TreeSet    retrAliasInstances = new TreeSet();
    // TreeMap<docID, Boolean>: true if found via a unique alias
    TreeMap    docs2Delete = exec_S4U_S4D_DEL_K4U_K4D(currOp, 1, retrAliasInstances);
		// Same lookup as K4U, then queues the found docs for deletion.
		collector.addOperation(docs2Delete, retrAliasInstances, currOp, true); 
  }

			// kindOfResults == 0 => DEL
			// kindOfResults == 1 => K4U/K4D
			// kindOfResults == 2 => S4U/S4D
  private TreeMap exec_S4U_S4D_DEL_K4U_K4D(SingleBzStAccessOperation currOp, int kindOfResults,
			                                     TreeSet retrAliasInstances)
        throws BizProcException {
    // A1 finds key-values, A3 write-locks them, A4 finds the docs, A5 collects every key of those
    // docs, and A6 write-locks those keys too. kindOfResults then decides what goes back into
    // currOp. The doc map is returned in every case for callers that queue a deletion.
    try {
      // get the key-values for this alias
      // Vector<String>...
      Vector     resultsA1  = new Vector();
		  A1 a1 = new A1(currOp, resultsA1, conn);
      if (logger.isLoggable(Level.FINER)) {
        logger.log(Level.FINER, "002", a1.toString());
      }
      // W-lock these keys
      A3 a3 = new A3(currOp, resultsA1, lObj);
      if (logger.isLoggable(Level.FINER)) {
        logger.log(Level.FINER, "008", a3.toString());
      }
  	  // obtain all involved doc's
      // TreeMap<docID, Boolean>: true if found via a unique alias
	  	TreeMap    resultsA4 = new TreeMap();
	  	A4 a4 = new A4(currOp, resultsA4, conn, resultsA1);
      if (logger.isLoggable(Level.FINER)) {
        logger.log(Level.FINER, "006", a4.toString());
      }
  	  // get all keys related to this doc's
      // TreeSet<KeyDefinition>...
		  DocName docNames = new DocName();
	  	A5 a5a = new A5(retrAliasInstances, conn, resultsA4, docNames, false);
      if (logger.isLoggable(Level.FINER)) {
        logger.log(Level.FINER, "009", a5a.toString());
      }
      // lock each fields subject to modification
		  A6 a6 = new A6(currOp, lObj, retrAliasInstances);
      if (logger.isLoggable(Level.FINER)) {
        logger.log(Level.FINER, "010", a6.toString());
      }
      // DEL needs no keys or payloads in the operation, only the lock.
      if (kindOfResults == 0) {
			  currOp.lock();
        return resultsA4;
      }
      // Every key of the affected docs, unique or not, is handed to the operation.
      if (kindOfResults == 1) {
			  Iterator it = retrAliasInstances.iterator();
				while (it.hasNext()) {
					KeyDefinition currDef = (KeyDefinition) it.next();
					currOp.addKeyDefinition(currDef.alias, currDef.unique, currDef.keyval);
        }
        currOp.lock();
        return resultsA4;
      }
      // PAYLOAD POPULATED ONLY FOR S4U/S4D !!!
      // get all required payload's
      // Vector<IdPayloadAttr(docID)>...
      Vector     resultsA7 = new Vector();
	  	// Payloads are read at the current version (0), not from the history.
	  	A7 a7 = new A7(resultsA7, conn, resultsA4, true, 0);
      if (logger.isLoggable(Level.FINER)) {
        logger.log(Level.FINER, "007", a7.toString());
      }
      // now populate the operation
      for (int i=0; i<resultsA7.size(); i++) {
        IdPayloadAttr curr = (IdPayloadAttr) resultsA7.get(i);
				String docName = docNames.getName(curr.docID, currOp.alias);
        currOp.addPayloadDoc(curr.payload, docName, curr.attributes);
      }
			// update the in-mem key-representation
	    currOp.lock();
      return resultsA4;
    } catch (CoordServiceException e) {
      throw new BizProcException(e);
    } catch (RetryableException e) {
      throw new BizProcException(e);
    } catch (SQLException e) {
      throw new BizProcException(e);
    }
  }

  /**
   * Both store operations share exec_STO_STK; they differ only in deferredWrite, where STK writes
   * no payload and its old document is deleted outright.
   */
  private void executeSTO(SingleBzStStoreOperation currOp)
        throws BizProcException {
    exec_STO_STK(currOp);
  }

  private void executeSTK(SingleBzStStoreOperation currOp)
        throws BizProcException {
    exec_STO_STK(currOp);
  }

  //--
  // STO and STK share the same preparation, they differ only
  // when the collected operations get written
  //--

  private void exec_STO_STK(SingleBzStStoreOperation currOp)
        throws BizProcException {
    // Write-locks the operation's keys, finds docs already named by its unique keys (A4 also
    // records the old doc-ID), collects every key of those docs and write-locks them. Then the
    // operation is queued as a write that replaces those docs.
    try {
      // lock each key of the operation
		  A3 a3 = new A3(currOp, lObj);
      if (logger.isLoggable(Level.FINER)) {
        logger.log(Level.FINER, "008", a3.toString());
      }
	  	// obtain all involved doc's
      // TreeMap<docID, Boolean>: true if found via a unique alias
      TreeMap    resultsA4 = new TreeMap();
	  	// Uses the store-operation constructor, which sets the old doc-ID from the primary key's
	  	// row, if any.
	  	A4 a4 = new A4(currOp, resultsA4, conn);
      if (logger.isLoggable(Level.FINER)) {
        logger.log(Level.FINER, "006", a4.toString());
      }
  	  // get all keys related to this doc's
      // TreeSet<KeyDefinition>...
      TreeSet    resultsA5 = new TreeSet();
	  	// With isStoreOp true, only docs found through a unique alias are followed.
	  	A5 a5a = new A5(resultsA5, conn, resultsA4, null, true);
      if (logger.isLoggable(Level.FINER)) {
        logger.log(Level.FINER, "009", a5a.toString());
      }
		  A6 a6 = new A6(currOp, lObj, resultsA5);
      if (logger.isLoggable(Level.FINER)) {
        logger.log(Level.FINER, "010", a6.toString());
      }
      // resultsA5 holds all keys of the replaced docs; addOperation keeps the unique ones for
      // invalidation.
      collector.addOperation(resultsA4, resultsA5, currOp, false);
    } catch (CoordServiceException e) {
      throw new BizProcException(e);
    } catch (RetryableException e) {
      throw new BizProcException(e);
    } catch (SQLException e) {
      throw new BizProcException(e);
    }
  }

	private void executeRED(SingleBzStAccessOperation currOp)
        throws BizProcException {
    // A rename that fails isOk (an empty name) is not queued and raises an error.
    if (!collector.addRenameDSS(currOp)) throw new BizProcException(140);
  }

	/**
	 * A group rename with an empty old or new name is refused with 141.
	 */
	private void executeREG(SingleBzStAccessOperation currOp)
        throws BizProcException {
    if (!collector.addRenameGRP(currOp)) throw new BizProcException(141);
  }

	/**
	 * An alias rename with an empty alias or new name is refused with 142.
	 */
	private void executeREI(SingleBzStAccessOperation currOp)
        throws BizProcException {
    if (!collector.addRenameALS(currOp)) throw new BizProcException(142);
  }

  /**
   * Returns the matching dataset names as key definitions with an empty alias and non-unique flag,
   * the name carried as the key-value.
   */
  private void executeDSS(SingleBzStAccessOperation currOp)
        throws BizProcException {
    try {
      // TreeSet<String>...
      TreeSet    resultsDSS = new TreeSet();
		  DSS dss = new DSS(currOp, resultsDSS, conn);
      if (logger.isLoggable(Level.FINER)) {
        logger.log(Level.FINER, "115", dss.toString());
      }
			Iterator it = resultsDSS.iterator();
			while (it.hasNext()) {
        String currDS = (String) it.next();
        // The dataset name goes into the key-value position because the operation has no field of
        // its own for it.
        currOp.addKeyDefinition("", false, currDS);
			}
			// update the in-mem key-representation
		  currOp.lock();
    } catch (SQLException e) {
      throw new BizProcException(e);
    }
  }

  /**
   * Like executeDSS, but lists the group names within currOp.dataset.
   */
  private void executeGRP(SingleBzStAccessOperation currOp)
        throws BizProcException {
    try {
      // TreeSet<String>...
      TreeSet    resultsGRP = new TreeSet();
		  GRP grp = new GRP(currOp, resultsGRP, conn, currOp.dataset);
      if (logger.isLoggable(Level.FINER)) {
        logger.log(Level.FINER, "116", grp.toString());
      }
      // now put all into the operation
			Iterator it = resultsGRP.iterator();
			while (it.hasNext()) {
        String currGrp = (String) it.next();
        currOp.addKeyDefinition("", false, currGrp);
			}
			// update the in-mem key-representation
		  currOp.lock();
    } catch (SQLException e) {
      throw new BizProcException(e);
    }
  }

  /**
   * Returns the aliases of currOp.dataset and currOp.group as key definitions with the alias and
   * its unique flag set and an empty key-value.
   */
  private void executeALS(SingleBzStAccessOperation currOp)
        throws BizProcException {
    try {
      // TreeSet<String> of "alias|U" resp. "alias|N"...
      TreeSet    resultsALS = new TreeSet();
		  ALS als = new ALS(currOp, resultsALS, conn, currOp.dataset, currOp.group);
      if (logger.isLoggable(Level.FINER)) {
        logger.log(Level.FINER, "117", als.toString());
      }
			Iterator it = resultsALS.iterator();
			while (it.hasNext()) {
        String currAliasPlusUnique = (String) it.next();
				// Splits "alias|U" by position: for "id|U" (length 4), substring(0,2) is "id" and
				// charAt(3) is 'U'. Since the suffix is always two characters, aliases containing
				// "|" stay intact.
				int len = currAliasPlusUnique.length();
        String alias = currAliasPlusUnique.substring(0,len-2);
        boolean unique = currAliasPlusUnique.charAt(len-1)=='U';
        currOp.addKeyDefinition(alias, unique, "");
			}
			// update the in-mem key-representation
		  currOp.lock();
    } catch (SQLException e) {
      throw new BizProcException(e);
    }
  }

  /**
   * Releases the lock-object and drops the collector and the job-ID,
   * i.e. ends any running transaction without writing.
   * @throws BizProcException
   */
  public void reset() throws BizProcException {
    // The finally block clears the fields even if dispose or logging throws, so the accessor
    // always ends up without a transaction.
    synchronized(instLck) {
      try {
        if (lObj != null) lObj.dispose();
        logger.log(Level.FINER, "028");
      } finally {
        // Dropping the collector discards every queued write and rename without touching the
        // database.
        lObj = null;
        collector = null;
        jobID = null;
      }
    }
  }

  /**
   * A short overview, mainly for debugging.
   * @return the logger-identification of this instance
   */
  public String toString() { 
    StringBuffer ret = new StringBuffer("(BizStoreAccessor\n");
    ret.append(logger.toString());
    ret.append("\nBizStoreAccessor)");
    return ret.toString();
  }

  /**
   * Starts a transaction: acquires the lock-object for the given job-ID and
   * prepares the deferred write. A still running transaction gets discarded.
   * @param jobID the job-ID used for locking
   * @throws BizProcException 35 if the lock-object is not usable, or wrapping
   *         coordination-service errors
   */
  public void startTransaction(String jobID) throws BizProcException {
    // The job-ID must identify the job: locks are held per job-ID, and the first lock call of the
    // job also takes the maintenance record.
    synchronized(instLck) {
      try {
        // A transaction still running is discarded. reset disposes its lock-object and drops its
        // collected operations and job-ID, so none is left running if the steps below fail.
        if (lObj != null) {
          logger.log(Level.WARNING, "121");
          reset();
        }
        // The lock object is created before the collector and the job-ID are set. If it fails,
        // jobID stays null and endTransaction does nothing.
        lObj = new BSALockObject(jobID);
        if (lObj == null) {
          BizProcException ex = new BizProcException(35);
          throw ex;
        }
        // An unusable lock object is disposed through reset before the error 35 is thrown.
        if (!lObj.isUsable()) {
          reset();
          BizProcException ex = new BizProcException(35);
          throw ex;
        }
			  // A new collector starts with sequence number 0 and empty queues.
			  collector = new ApplyCollector(jobID, logger);
		    this.jobID = jobID;
        logger.log(Level.FINER, "003", jobID);
      } catch (CoordServiceException ex) {
        throw new BizProcException(ex);
      }
    }
  }

	/**
	 * Purges the full contents of a transaction, the transaction itself stays open.
	 * @throws BizProcException
	 */
	public void purgeTransaction() throws BizProcException {
    // Does nothing without a running transaction; otherwise the queues are cleared and the locks
    // kept.
    synchronized(instLck) {
			// jobID, not lObj, is the marker used here, as in endTransaction.
			if (jobID == null) return;
			collector.purgeContent();
		 }
	}

  /**
   * Ends the transaction started before via {@link #startTransaction(String)}
   * and resets this accessor afterwards.
   * @param apply if true the collected write-operations get written to the
   *              business-store; if false they are dropped
   * @throws BizProcException wrapping coordination-service-, lock- and database-errors
   */
  public void endTransaction(boolean apply) throws BizProcException {
    // Writes or drops using the accessor's own connection and always resets afterwards.
    endTransaction(apply, conn, true);
  }

  /**
   * Ends the transaction started before via {@link #startTransaction(String)}.
   * @param apply if true the collected write-operations get written to the
   *              business-store; if false they are dropped
   * @param thisConn the connection used for writing
   * @param cleanup if true this accessor is reset afterwards
   * @throws BizProcException wrapping coordination-service-, lock- and database-errors
   */
	public void endTransaction(boolean apply, DBConnection thisConn, boolean cleanup) throws BizProcException {

    // Returns silently when no transaction is running, so a second call is harmless.
    synchronized (instLck) {
      // no transaction running
      if (jobID == null) return;
      try {
        if (apply) {
          logger.log(Level.FINER, "014", jobID);
          if (logger.isLoggable(Level.FINER)) {
						logger.log(Level.FINER, "015", collector.toString());
          }
					// Writes with thisConn, which may differ from the constructor's connection,
					// while the locks of this accessor's job stay in use.
					collector.deferredWrite(thisConn, lObj);
          // Pings the lock object after writing; its boolean result is not checked.
          lObj.Ping();
        } else {
          logger.log(Level.FINER, "013", jobID);
				  // With cleanup true, reset in finally discards the collector anyway, so purging
				  // is needed only when the transaction stays open.
				  if (!cleanup) collector.purgeContent();
        }
        logger.log(Level.FINER, "004", jobID);
      } catch (CoordServiceException ex) {
        throw new BizProcException(ex);
			} catch (RetryableException ex) {
        throw new BizProcException(ex);
			} catch (SQLException ex) {
        throw new BizProcException(ex);
      } finally {
        // With cleanup true the locks are released even when the write failed, so a failed
        // transaction cannot be retried on this state.
        if (cleanup) reset();
      }
    }
	}


  /**
   * Returns the job-ID of the running transaction.
   * @return the job-ID, or null if no transaction is running
   */
  public String getJobID() {
    // Read under instLck, so it never sees a half-started or half-reset transaction.
    synchronized (instLck) {
      return jobID;
    }
  }

  /**
   * Runs the business-store garbage-collection without a limit.
   * @return the number of deleted rows, at least 0
   */
  public int garbageCollect() throws BizProcException {
    // -1 selects the unlimited statement; constraint information is not reported.
    return garbageCollect(-1, null);
  }

  /**
   * Runs the business-store garbage-collection while holding the lock on the
   * maintenance-record.
   * @param maxItems the maximum number of rows to delete, -1 (or less) for no limit
   * @param didConstrain if not null, "true" or "false" gets appended, telling whether
   *        the run was constrained
   * @return the number of deleted rows, at least 0
   */
  public int garbageCollect(int maxItems, StringBuffer didConstrain) throws BizProcException {
    // Needs a running transaction for its lock object. It takes the maintenance lock so that no
    // rename or other collection runs at the same time.
    synchronized(instLck) {
      if (lObj == null) {
        BizProcException ex = new BizProcException(67);
        throw ex;
      }
			logger.log(Level.FINER, "137");
			try {
        // A refused maintenance lock surfaces as BizProcException wrapping a RetryableException
        // naming MAINTKEY.
        if (!lObj.acquireMaintLock()) {
          RetryableException ex = new RetryableException(
                                        lObj.getNameSpace(), 
                                        lObj.getJobID(), 
                                        MAINTKEY);
          throw new BizProcException(ex);
        }
        // With maxItems 100 at most 100 rows go; didConstrain then receives "true" or "false" from
        // the statement.
        return garbageCollectInternal(conn, maxItems, didConstrain); 
			} catch (SQLException ex) {
        throw new BizProcException(ex);
			} catch (CoordServiceException ex) {
        throw new BizProcException(ex);
			} finally {
				// The release runs even after a failure; an error while releasing replaces the
				// original exception.
				try {
           lObj.releaseMaintLock();
				} catch (CoordServiceException ex) {
          throw new BizProcException(ex);
				}
			  logger.log(Level.FINER, "138");
			}
    }
  }

  /**
   * Static so that performRenames in the static ApplyCollector can call it with the connection
   * passed in. It returns the affected row count, never below 0, and appends the constraint flag
   * when a buffer is given.
   */
  private static int garbageCollectInternal(DBConnection conn, int maxRows, StringBuffer didConstrain) 
		    throws SQLException {
    BST_GarbageCollector col = new BST_GarbageCollector(conn, maxRows);
    int ret = col.getAffectedRows();
    boolean constrain = col.doesConstrain();
		if (didConstrain != null) {
			if (constrain) didConstrain.append("true");
			else           didConstrain.append("false");
		}
    // A count of -1 (statement not run or count unknown) becomes 0.
    if (ret < 0) ret = 0;
    return ret;
  }

  /**
   * Sets the global history-depth for stored documents.
   * @param newDepth the new history-depth
   * @return the result of {@link SingleBzStStoreOperation#setGlbHistoryDepth(int)}
   */
  public static int setGlbHistoryDepth(int newDepth) {
  	// Static, so it applies to all accessors, not to one transaction.
  	return SingleBzStStoreOperation.setGlbHistoryDepth(newDepth);
  }

  /**
   * Creates the shared DocInvalidator on first use; the notifier then receives every published
   * message on its own thread.
   */
  public static void registerDocChangeNotification(String key, DocChangeNotification notifier) throws BizProcException {
    DocInvalidator div = DocInvalidator.getInvalidator();
		div.registerDocChangeNotification(key, notifier);
	}
  /**
   * Removing an unknown key has no effect beyond the usual check for a disposed invalidator.
   */
  public static void removeDocChangeNotification(String key) throws BizProcException {
    DocInvalidator div = DocInvalidator.getInvalidator();
		div.removeDocChangeNotification(key);
	}

	//----------------------------------------//
  // test-methods
  //----------------------------------------//

	private static void execSEL_1(BizStoreAccessor acc) throws BizProcException {
    // Sample call: SEL with a BT range on a non-unique alias, no count limit, ascending.
    SingleBzStAccessOperation bOp =
      new SingleBzStAccessOperation("hugo","boss","SEL",
	                                  "depp","false","a","b","BT",0,true);
		acc.execSingleOp(bOp);
	}
	
	private static void execKEY_1(BizStoreAccessor acc) throws BizProcException {
    // KEY with an LI pattern on a unique alias, then prints each key definition put back into the
    // operation.
    SingleBzStAccessOperation bOp =
      new SingleBzStAccessOperation("hugo","boss","KEY",
	                                  "depp","true","bb*","","LI",0,true);
		acc.execSingleOp(bOp);
    KeyDefinition currK = bOp.getNextKeyDefinition(true);
    while (currK != null) {
      System.out.println(currK.toString());
      currK = bOp.getNextKeyDefinition(false);
    }
	}
	
	/**
	 * K4U leaves the found keys write-locked and in the operation, which are then printed.
	 */
	private static void execK4U_1(BizStoreAccessor acc) throws BizProcException {
    SingleBzStAccessOperation bOp =
      new SingleBzStAccessOperation("hugo","boss","K4U",
	                                  "depp","true","bb*","","LI",0,true);
		acc.execSingleOp(bOp);
    KeyDefinition currK = bOp.getNextKeyDefinition(true);
    while (currK != null) {
      System.out.println(currK.toString());
      currK = bOp.getNextKeyDefinition(false);
    }
	}
	
	/**
	 * K4D prints the found keys; their documents stay queued for deletion until endTransaction.
	 */
	private static void execK4D_1(BizStoreAccessor acc) throws BizProcException {
    SingleBzStAccessOperation bOp =
      new SingleBzStAccessOperation("hugo","boss","K4D",
	                                  "depp","true","bb*","","LI",0,true);
		acc.execSingleOp(bOp);
    KeyDefinition currK = bOp.getNextKeyDefinition(true);
    while (currK != null) {
      System.out.println(currK.toString());
      currK = bOp.getNextKeyDefinition(false);
    }
	}
	
	/**
	 * S4U with an EQ value, so A1 skips the query and uses that value directly.
	 */
	private static void execS4U_1(BizStoreAccessor acc) throws BizProcException {
    SingleBzStAccessOperation bOp =
      new SingleBzStAccessOperation("hugo","boss","S4U",
	                                  "depp","true","bbb","","EQ",0,true);
		acc.execSingleOp(bOp);
	}
	
	/**
	 * S4D with an EQ value; the found document is queued for deletion.
	 */
	private static void execS4D_1(BizStoreAccessor acc) throws BizProcException {
    SingleBzStAccessOperation bOp =
      new SingleBzStAccessOperation("hugo","boss","S4D",
	                                  "depp","true","bbb","","EQ",0,true);
		acc.execSingleOp(bOp);
	}

	/**
	 * DEL with an EQ value; nothing is returned to the operation.
	 */
	private static void execDEL_1(BizStoreAccessor acc) throws BizProcException {
    SingleBzStAccessOperation bOp =
      new SingleBzStAccessOperation("hugo","boss","DEL",
	                                  "depp","true","ccc4","","EQ",0, true);
		acc.execSingleOp(bOp);
	}

	private static void execSTO_1(BizStoreAccessor acc) throws BizProcException {
    // STO with a null payload, which A10 stores as a one-byte array, plus one extra non-unique
    // key.
    SingleBzStStoreOperation bOp =
      new SingleBzStStoreOperation("hugo","boss","STO",(byte[]) null,"depp","bbb");
    bOp.addKeyDefinition("depp",false,"aaa");
		acc.execSingleOp(bOp);
	}

	private static void execSTO_2(BizStoreAccessor acc) throws BizProcException {
    // Same keys as the first sample but in a different dataset.
    SingleBzStStoreOperation bOp =
      new SingleBzStStoreOperation("egon","boss","STO",new byte[100],"depp","bbb");
    bOp.addKeyDefinition("depp",false,"aaa");
		acc.execSingleOp(bOp);
	}

	private static void execSTO_3(BizStoreAccessor acc) throws BizProcException {
    // STO under a different unique key-value with the same non-unique extra key.
    SingleBzStStoreOperation bOp =
      new SingleBzStStoreOperation("hugo","boss","STO",new byte[100],"depp","ccc");
    bOp.addKeyDefinition("depp",false,"aaa");
		acc.execSingleOp(bOp);
	}

	private static void execSTO_4(BizStoreAccessor acc) throws BizProcException {
    // Adds a second unique key besides the primary one, so A4 can find a document owned by that
    // key.
    SingleBzStStoreOperation bOp =
      new SingleBzStStoreOperation("hugo","boss","STO",new byte[100],"depp","bbb");
    bOp.addKeyDefinition("depp",true,"ccc");
    bOp.addKeyDefinition("depp",false,"aaa");
		acc.execSingleOp(bOp);
	}

	private static void execSTO_5(BizStoreAccessor acc) throws BizProcException {
    SingleBzStStoreOperation bOp =
      new SingleBzStStoreOperation("hugo","boss","STO",new byte[100],"depp","ddd");
    // The same unique key is added twice, showing how duplicate key definitions pass through
    // locking and writing.
    bOp.addKeyDefinition("depp",true,"eee");
    bOp.addKeyDefinition("depp",true,"eee");
    bOp.addKeyDefinition("depp",true,"bbb");
    bOp.addKeyDefinition("depp",false,"ccc");
		acc.execSingleOp(bOp);
	}

  /**
   * The trailing underscore keeps the JVM from using this as an entry point; it runs one
   * transaction against a locally registered database.
   */
  public static void main_(String[] args) {

	  Thread.currentThread().setName("Wurzel");

    // Registers the JDBC driver, URL and login that DBLayer.getDBConnection uses below.
    DBLayer.registerRDBMS("com.sap.dbtech.jdbc.DriverSapDB", "jdbc:sapdb://localhost/TST", "DBA", "DBA", "DBA");

    DBConnection dc = null;
    try {
			dc = DBLayer.getDBConnection();
      BizStoreAccessor acc = new BizStoreAccessor(dc);
      acc.startTransaction("12345");
      execK4D_1(acc);
      acc.endTransaction(true);

		  // The write pass does not commit here; the sample commits the connection itself after
		  // endTransaction.
		  dc.Commit();    

    } catch (SQLException ex) {
      System.out.println(ex.toString());    
    } catch (BizProcException ex) {
      System.out.println(ex.toString());
			if (ex.retryRecommended()) System.out.println("RETRY RECOMMENDED !!!");
      ex.printStackTrace(System.out);
    } finally {
      if (dc != null) try {dc.dispose();} catch (SQLException ex) {}
    }
  }
}
