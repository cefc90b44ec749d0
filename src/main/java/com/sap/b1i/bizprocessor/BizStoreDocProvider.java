/*
 * Caches business-store documents in an LRU pool keyed by dataset, group, document and alias, and
 * serves as its own item factory, so a cache miss builds an empty BizStoreDocument that is filled
 * on its first initialize call. getDocument derives an operation from the "op" parameter; only SEC
 * lookups go through the pool, while every other operation gets a fresh item whose key is
 * invalidated afterwards. The provider registers for document-change notifications under a
 * generated id, and OnDocChange turns the changed URLs into keys and invalidates them. A missing
 * document becomes null, a docNotFound document or an exception, depending on the "miss"
 * parameter. main_ is an interactive console for trying retrievals against a configured database.
 */
package com.sap.b1i.bizprocessor;

import com.sap.b1i.coordservice.COSProperties;
import com.sap.b1i.coordservice.CoordService;
import com.sap.b1i.coordservice.CoordServiceException;
import com.sap.b1i.coordservice.LockClient;
import com.sap.b1i.dblayer.DBLayer;
import com.sap.b1i.utilities.CmdPrompt;
import com.sap.b1i.utilities.LRUCachePool;
import com.sap.b1i.utilities.LRUCachePoolFactoryProvider;
import com.sap.b1i.utilities.LRUCachePoolItem;
import com.sap.b1i.utilities.LRUCachePoolItemFactory;
import com.sap.b1i.utilities.PseudoGUID;
import com.sap.b1i.utilities.UtilException;

import java.sql.SQLException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class implements document caching.
 */
class BizStoreDocProvider extends LRUCachePool implements LRUCachePoolItemFactory, LRUCachePoolFactoryProvider,
		DocChangeNotification {
	/**
	 * Registration key for change notifications; finalize uses the same value to unregister.
	 */
	private String id = PseudoGUID.getPseudoGUIDSequenceKey();

	private static Logger logger = BPLogger.logger;

	/**
	 * Identity is dataset, group, document and alias only; operation and accessor ride along for
	 * the lookup but take no part in comparison, so keys for SEC and SEL on the same document
	 * compare equal.
	 */
	static class DocSearchKey implements Comparable {
		final String dataSet;
		final String group;
		final String document;
		final String alias;
		volatile String operation;
		private BizStoreAccessor accessor;

		/**
		 * Placeholder key for URLs that cannot be parsed, so the array passed to invalidateKeys
		 * holds no nulls.
		 */
		private DocSearchKey() {
			dataSet = "";
			group = "";
			document = "";
			alias = "";
			operation = "";
			accessor = null;
		}

		/**
		 * Parses the URL string and carries no operation or accessor, which is all that
		 * invalidation needs.
		 */
		private DocSearchKey(final String uri) throws BizProcException {
			this(new BizStoreURI(uri), "", null);
		}

		DocSearchKey(final String dataset, String group, String document, String alias, final String operation,
				BizStoreAccessor acc) {
			this.dataSet = dataset;
			this.group = group;
			this.document = document;
			this.alias = alias;
			this.operation = operation;
			this.accessor = acc;
		}

		private DocSearchKey(final BizStoreURI uri, final String operation, BizStoreAccessor acc) {
			this.dataSet = uri.getDataset();
			this.group = uri.getGroup();
			this.document = uri.getDocument();
			this.alias = uri.getAlias();
			this.operation = operation;
			this.accessor = acc;
		}

		/**
		 * Drops the accessor and operation once getDocument is done, so the key no longer
		 * references the caller's accessor; the identity fields stay, so comparison is unchanged.
		 */
		private synchronized void invalidate() {
			accessor = null;
			operation = "";
		}

		private synchronized BizStoreAccessor getAccessor() {
			return accessor;
		}

		/**
		 * Compares field by field in order; for example, equal dataset and group with documents
		 * "a.xml" and "b.xml" gives a negative result before alias is examined. Any other type
		 * fails the cast.
		 */
		public int compareTo(Object other) {
			DocSearchKey oth = (DocSearchKey) other;

			int ret = dataSet.compareTo(oth.dataSet);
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

		public String toString() {
			StringBuffer ret = new StringBuffer();
			ret.append(dataSet);
			ret.append("\n");
			ret.append(group);
			ret.append("\n");
			ret.append(document);
			ret.append("\n");
			ret.append(alias);
			ret.append("\n");
			ret.append(operation);
			return ret.toString();
		}
	};

	/**
	 * Registers this object as the pool's factory provider and as a change listener; a failed
	 * listener registration is only logged, and construction continues.
	 */
	BizStoreDocProvider(String name, int sureItems, int maxItems) {
		super(name, true, false, 0, sureItems, maxItems, 0, 1, 0, null);
		registerFactoryProvider(null, this);
		try {
			BizStoreAccessor.registerDocChangeNotification(id, this);
		} catch (BizProcException ex) {
			ex.dump2Log(logger);
		}
	}

	/**
	 * Unregisters the listener and ignores any error.
	 */
	public void finalize() {
		try {
			BizStoreAccessor.removeDocChangeNotification(id);
		} catch (BizProcException ex) {

		}
	}

	/**
	 * Called back when a document has been changed.<br>
	 * This is done by invalidating the current cached version.
	 * 
	 * @param docUrls
	 *            affected URLs
	 */
	public void OnDocChange(final String[] docUrls) {
		logger.log(Level.FINE, "140", "1");
		// Builds one key per URL in the same order; a parse failure gets an empty key instead of
		// aborting the whole batch.
		DocSearchKey[] keys = new DocSearchKey[docUrls.length];
		for (int i = 0; i < docUrls.length; i++) {
			try {
				keys[i] = new DocSearchKey(docUrls[i]);
				if (logger.isLoggable(Level.FINER)) {
					logger.log(Level.FINER, "030", docUrls[i]);
				}
			} catch (BizProcException ex) {
				keys[i] = new DocSearchKey();
			}
		}
		logger.log(Level.FINE, "140", "2");
		invalidateKeys(keys);
		logger.log(Level.FINE, "140", "3");
	}

	/**
	 * Retrieves one document from cache (or db).
	 * 
	 * @param buri
	 *            URI of document
	 * @param props
	 *            Properties
	 * @param accessor
	 *            accessor to the business store (has to be already inside a transaction!)
	 * @param internalAccess
	 *            if set, a missing document without miss parameter yields a docNotFound document instead of null
	 * @return the document
	 * @throws BizProcException
	 */
	BizStoreDocument getDocument(final BizStoreURI buri, final BFProperties props, final BizStoreAccessor accessor,
			final boolean internalAccess) throws BizProcException {
		// prerequisite - uniqueness of uri
		if (!buri.isUniqueURI()) {
			// Only unique URIs can be resolved to a single cache key, so other URIs are rejected
			// with error 78 before any work is done.
			throw new BizProcException(78);
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.log(Level.FINER, "029", buri.getCanonicalURI(true));
		}

		// Initiator recorded on documents built here, meaning internal documents and docNotFound
		// results.
		final String initiator = "[----]B1iP_BizProcessor";

		DocSearchKey search = null;
		// Stays true unless the operation turns out to be SEC, which is the only cached operation.
		boolean noCaching = true;
		try {
			// handle internal documents
			byte[] idc = InternalDocuments.getInternalDocument(buri, props, accessor);
			// Internal documents are returned directly, without operation checks or caching.
			if (idc != null) {
				return new BizStoreDocument(buri, idc, initiator);
			}

			// A missing or empty op defaults to SEC; the value is then upper-cased, so "sel" is
			// accepted as SEL. Anything other than SEL, SEC, S4U, S4D or SEM raises error 79.
			String operation = buri.getParameter("op");
			if (operation == null) {
				operation = "SEC";
			}
			if (operation.length() == 0) {
				operation = "SEC";
			}
			operation = operation.toUpperCase(Locale.ENGLISH); // NLS-AWARE
			if (!(operation.equals("SEL") || operation.equals("SEC") || operation.equals("S4U") || operation
					.equals("S4D")) && !operation.equals("SEM")) {
				BizProcException ex = new BizProcException(79);
				ex.addInformation("operation", operation);
				throw ex;
			}
			if (operation.equals("SEC")) {
				noCaching = false;
			}
			BizStoreDocument rDoc = null;
			search = new DocSearchKey(buri, operation, accessor);
			logger.log(Level.FINER, "120", accessor);
			// Non-cached operations bypass the pool and call createItem directly, so every such
			// call reads the store again; SEM is handled this way too.
			if (noCaching) {
				rDoc = (BizStoreDocument) createItem(search);
			} else {
				rDoc = (BizStoreDocument) getItem(search, noCaching, noCaching);
			}
			// Returns 1 if another thread is initializing the same pooled document, 2 if the store
			// returned no payload, and 3 on success; an earlier remembered failure is rethrown.
			int init = rDoc.initialize(accessor, operation);
			// Rather than waiting for the other thread, this builds and initializes a private copy
			// that never enters the pool.
			if (init == 1) { // another threads has destroyed the object inbetween
								// retry
				rDoc = (BizStoreDocument) createItem(search);
				init = rDoc.initialize(accessor, operation);
			}
			// With no miss value and no internal access, the result is null. "soft" and "hard"
			// raise error 18, flagged soft only for "soft". Any other value, or internal access
			// with no miss value, yields a docNotFound document; for example, ?miss=xyz returns
			// docNotFound.
			if (init == 2) { // 2 - Element does not exist -> docNotFound processing
				String miss = buri.getParameter("miss");
				if (miss == null) {
					miss = "";
				}

				if ((miss.length() == 0) && !internalAccess) {
					return null;
				}

				// hard: exception is thrown
				// soft: exception is thrown, flagged as soft
				// default: docNotFound document is returned
				int except = 0;

				if (miss.equals("soft")) {
					except = 1; // soft
				} else {
					if (miss.equals("hard")) {
						except = 2; // hard
					}
				}

				if (except > 0) {
					BizProcException ex = new BizProcException(18, (except == 1));
					ex.addInformation("uri", buri.toString());

					// an optional msg parameter is passed on with the exception:
					// ...?miss=hard&msg=Null Pointer occured in [/SapStandard/ProcessDocuments]

					String msg = buri.getParameter("msg");
					if (msg == null) {
						msg = "";
					}
					if (msg.length() > 0) {
						ex.addInformation("bizflow-msg", msg);
					}
					throw ex;
				}

				byte[] dnf = InternalDocuments.docnotfound(buri);
				return new BizStoreDocument(buri, dnf, initiator);
			}

			// SEM initializes with SEC (see initialize) and returns a new metadata document
			// instead of the payload.
			if (operation.equals("SEM")) { // result is the meta data of the
											// object
				return rDoc.getMetaData();
			}

			return rDoc;
		} catch (BizProcException ex) {
			// Removes the key so an item that failed, and remembers its exception, is not served
			// from the pool again.
			if (search != null) {
				invalidateKey(search);
			}
			throw ex;
		} catch (Throwable th) {
			if (search != null) {
				invalidateKey(search);
			}
			// Non-BizProcException throwables are wrapped after the same cleanup.
			throw new BizProcException(th);
		} finally {
			// Keys ignore the operation, so this invalidates the same key a SEC lookup of the
			// document would use.
			if (noCaching) {
				if (search != null) {
					invalidateKey(search);
				}
			}
			if (search != null) {
				// Runs last on every path, including early returns and exceptions.
				search.invalidate();
			}
		}
	}

	/**
	 * Every key is served by this single provider instance.
	 */
	public LRUCachePoolItemFactory createFactory(Object key) throws Exception {
		return this;
	}

	/**
	 * Creation touches no store; only the identity fields are copied, and loading happens in
	 * initialize with the caller's accessor.
	 */
	public LRUCachePoolItem createItem(Object key) throws Exception {
		DocSearchKey dsk = (DocSearchKey) key;

		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "139", dsk.toString());
		}

		BizStoreDocument newDoc = new BizStoreDocument(dsk.dataSet, dsk.group, dsk.document, dsk.alias);

		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "132", newDoc.toString());
		}

		return newDoc;
	}

	public void afterCreate(LRUCachePool embedder) {
	}

	public void mustDestroy() {
	}

	private static void help() {
		System.out.println("BizStoreDocProvider Testing Facilities, available commands:");
		System.out.println("exit            - exit the facility");
		System.out.println("exec <uri> <op> - retrieves the given URI with the given op. (SEL/SEC/S4U/S4D)");
		System.out.println("help            - prints this screen");
	}

	public static void main_(String[] args) {
		if (args.length < 1) {
			System.out.println("Usage: BizStoreDocProvider <cfgFile>");
			return;
		}
		System.out.println("BizStoreDocProvider");
		System.out.println("cfgFile: " + args[0]);

		DBLayer.DBConnection conn = null;
		try {
			COSProperties copdb = new COSProperties(args[0]);
			System.out.println("Configuration-Properties:");
			System.out.println(copdb.toString());
			String hostname = copdb.getStringProperty("cos.hostname");
			COSProperties cop = null;

			// An empty cos.hostname selects default coordination-service properties; otherwise the
			// config file's properties are used.
			if (hostname.length() == 0) {
				cop = new COSProperties(); // use defaults
			} else {
				cop = copdb;
			}

			// If the coordination service fails to start, the console exits.
			boolean ok = CoordService.operate(cop, true);
			if (!ok) {
				System.out
						.println("Error on initialization of Coord-Service, potentilly a re-init has happened!");
				return;
			}

			String DBDriver = copdb.getStringProperty("bpc.jdbc_driver");
			String DBUrl = copdb.getStringProperty("bpc.jdbc_url");
			String DBOwner = copdb.getStringProperty("bpc.jdbc_owner");
			String DBpwd = copdb.getStringProperty("bpc.jdbc_password");

			DBLayer.registerRDBMS(DBDriver, DBUrl, DBOwner, DBOwner, DBpwd);

			conn = DBLayer.getDBConnection();

			BizStoreAccessor acc = new BizStoreAccessor(conn);
			BizStoreDocProvider provider = new BizStoreDocProvider("sure:2,max:4", 2, 4);

			CmdPrompt prm = new CmdPrompt("BizStoreDocProvider", "exit");
			help();
			while (prm.prompt()) {
				String cmd = prm.getNextArg();
				if (cmd == null) {
					continue;
				}
				if (cmd.equals("help")) {
					help();
					continue;
				}
				if (cmd.equals("exec")) {
					String uri = prm.getNextArg();
					if (uri == null) {
						help();
						continue;
					}
					String op = prm.getNextArg();
					if (op == null) {
						help();
						continue;
					}

					// Each exec runs under a new job id, with its own locks and transaction,
					// because getDocument requires an accessor that is already inside a
					// transaction.
					String jobID = PseudoGUID.getPseudoGUIDSequenceKey();
					System.out.println("Retrieval starts, jobID=" + jobID);
					LockClient.JobIDLockObject locks = LockClient.getJobIDLockObject(jobID);

					acc.startTransaction(jobID);
					try {
						// The op argument is appended as the query, and internalAccess is true, so
						// a missing document without a miss parameter produces a docNotFound
						// document.
						BizStoreURI bsu = new BizStoreURI(uri + "?op=" + op);
						BizStoreDocument doc = provider.getDocument(bsu, null, acc, true);
						if (doc == null) {
							System.out.println("DOC NOT FOUND");
						} else {
							System.out.println(doc.toString());
						}
					} catch (BizProcException ex) {
						// Retry-recommended exceptions are reported as locking conflicts; all
						// others print a stack trace.
						if (ex.retryRecommended()) {
							System.out.println("LOCKING CONFLICT!");
						} else {
							System.out.println("EXCEPTION OCCURED:");
							System.out.println("----------");
							ex.printStackTrace(System.out);
							System.out.println("----------");
						}
					}
					// Reached after success or after a caught BizProcException, so the transaction
					// is ended, the commit is made and the job locks are released.
					acc.endTransaction(true);
					conn.Commit();
					locks.releaseJobLocks();

					System.out.println("Execution finished!");
				}
			}
		} catch (SQLException ex) {
			ex.printStackTrace(System.out);
		} catch (BMException ex) {
			ex.printStackTrace(System.out);
		} catch (UtilException ex) {
			ex.printStackTrace(System.out);
		} catch (CoordServiceException ex) {
			ex.printStackTrace(System.out);
		} catch (BizProcException ex) {
			ex.printStackTrace(System.out);
		} finally {
			// Disposes of the connection and shuts down the coordination service, ignoring any
			// errors during cleanup.
			try {
				if (conn != null) {
					conn.dispose();
				}
				CoordService.shutdown();
			} catch (CoordServiceException ex) {
			} catch (SQLException ex) {
			}
		}
	}
}
