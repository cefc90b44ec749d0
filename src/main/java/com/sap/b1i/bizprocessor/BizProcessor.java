package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.LRUCachePool;
import com.sap.b1i.utilities.UtilException;
import com.sap.b1i.utilities.XMLProfile;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Executes business flows and XSL transformations on a BizStore through
 * a <EM>BizStoreAccessor</EM>. Atoms and documents are kept in static
 * pools shared by all instances.
 */
public class BizProcessor
{
  private BizStoreAccessor		acc;
  /**
   * Each instance has its own canceller. The cancel methods are not synchronized, so another
   * thread can cancel while process holds this instance's lock.
   */
  private Canceller			cancel = new Canceller();
  /**
   * Volatile so wasActiveCancellation() can read it without waiting for the lock held by a running
   * process call.
   */
  private volatile boolean		wasActiveCancellation = false;
  private IncludeAtom			currFlow = null;
  private PlMsgDumper			dumper = null;
  /**
   * -2 is the floor of the instance dump size: setPlMsgDumper(null) restores it and
   * setInstanceMaxDumpSize clamps to it.
   */
  private int				maxDumpSize = -2;
  /**
   * These three pairs are read by the static pool initializers below, which run in declaration
   * order after them. Each pool therefore gets the values they hold at class load, all 0 here, and
   * later changes to the fields do not resize a pool.
   */
  private static int			sureDocs = 0, maxDocs = 0;
  private static int			sureInst = 0, maxInst = 0;
  private static int			sureItems = 0, maxItems = 0;
  private static Logger			logger = BPLogger.logger;
  private static GlobalMessageLevelScriptObjectProvider[] glbMsgLvlScrObjProv = 
	new GlobalMessageLevelScriptObjectProvider[0];
  
  static InternalDocumentProvider	provider = null;
  static InternalCommandProvider	commands = null;
  static BizStoreDocProvider		docCache = new BizStoreDocProvider
	("documentCache", sureDocs, maxDocs);
  static NotifiedURIPool		outputAtPool = new NotifiedURIPool
	("outputAtPool", sureInst, maxInst, sureItems, maxItems, 
	 new OutputAtFactProvider());
  static LRUCachePool			splitAtPool = new LRUCachePool
	("splitAtPool", false, 0, sureInst, maxInst, sureItems, maxItems,
	 new SplitAtFactProvider());
  static LRUCachePool			joinAtPool = new LRUCachePool
	("joinAtPool", false, 0, sureInst, maxInst, sureItems, maxItems,
	 new JoinAtFactory());
  static LRUCachePool			branchAtPool = new LRUCachePool
	("branchAtPool", false, 0, sureInst, maxInst, sureItems, maxItems,
	 new BranchAtFactProvider());
  static LRUCachePool			unbranchAtPool = new LRUCachePool
	("unbranchAtPool", false, 0, sureInst, maxInst, sureItems, maxItems,
	 new UnbranchAtFactory());
  static NotifiedURIPool		xformAtPool = new NotifiedURIPool
	("xformAtPool", sureInst, maxInst, sureItems, maxItems, 
	 new BizFlowDocProvider(0));
  static NotifiedURIPool		validateAtPool = new NotifiedURIPool
	("validateAtPool", sureInst, maxInst, sureItems, maxItems, 
	 new BizFlowDocProvider(1));
  static NotifiedURIPool		includeAtPool = new NotifiedURIPool
	("includeAtPool", sureInst, maxInst, sureItems, maxItems, 
	 new BizFlowDocProvider(2));
  static NotifiedURIPool		persistAtPool = new NotifiedURIPool
	("persistAtPool", sureInst, maxInst, sureItems, maxItems, 
	 new PersistAtFactProvider());
  static NotifiedURIPool		callAtPool = new NotifiedURIPool
	("callAtPool", sureInst, maxInst, sureItems, maxItems, 
	 new CallAtFactProvider());
  static LRUCachePool			callAtClassPool = new LRUCachePool
	("callAtClassPool", false, 0, sureInst, maxInst, sureItems, maxItems,
	 new CallAtClassFactProvider());



  // ****************************************************************
  // Methods for instance managing

  /**
   * Initializes a BizProcessor instance based on the given BizStoreAccessor.
   *
   * @param acc BizStoreAccessor managing BizStore connection
   * @throws BizProcException
   */

  public BizProcessor(BizStoreAccessor acc) throws BizProcException
  {
    this.acc = acc;
  }



  /**
   * Gets the BizStoreAccessor associated with this BizProcessor instance.
   *
   * @return BizStoreAccessor associated with this BizProcessor instance.
   */

  public BizStoreAccessor getAccessor()
  {
    return acc;
  }



  // ****************************************************************
  // Business methods

  /**
   * Applies an XSL stylesheet to a message. The stylesheet is either
   * the stored one named by [sheetName] or, when given, the inlined
   * one. Missing arguments get defaults: profile "sapxml", stack size
   * 0 and an empty message.
   *
   * @param inMsg message to be transformed (can be null)
   * @param sheetName XSL Stylesheet BizStore URI
   * @param profileName Profile mnemonic label
   * @param stackSize maximum stack size of the underlying processor
   * @param reportError whether to report occurred XSL exceptions
   * @param xp_inlined inlined XSL stylesheet, or NULL
   * @param nsList list of namespace/module id pairs, or NULL
   * @return XSL-transformed message
   * @throws BizProcException
   */

  public synchronized 
  BizProcMessage processXSL(BizProcMessage inMsg, String sheetName,
	String profileName, long stackSize, boolean reportError,
	String xp_inlined, String nsList) throws BizProcException
  {
    if (profileName == null)
      profileName = "sapxml";
    if (stackSize < 0)
      stackSize = 0;
    // With an inlined sheet the name is replaced by "(*)", so pooled atoms are told apart by the
    // inlined text. A null sheet becomes "", so the key array never holds null.
    if (xp_inlined != null)
      sheetName = "(*)";
    else
      xp_inlined = "";
    if (nsList == null)
      nsList = "";
    if (inMsg == null)
      inMsg = new BizProcMessage();

    // Every argument takes part in the key, as text, together with the accessor. For example,
    // stackSize -5 and reportError true give "0" and "true". Calls that differ in any one of them
    // use different pooled atoms.
    KeyWithBzStAccessor	key = new KeyWithBzStAccessor(new String[] {
	sheetName, profileName, "" + stackSize, "" + reportError
	, xp_inlined, "false", nsList }, acc);
    XformAtom		atom = null;
    // Set only when something throws. It is passed to releaseItem so the pool learns the atom
    // failed.
    boolean		error = false;

    try
    {
      atom = (XformAtom) xformAtPool.getItem(key, false, false);
      if (atom == null)
      {
        BizProcException	ex = new BizProcException(128);

        ex.addInformation("uri", sheetName);
        throw ex;
      }

      atom.addInput(inMsg, "0", acc);
      atom.process(acc, inMsg.setBFProperties(null), false);

      // The output is taken before the finally block hands the atom back to the pool.
      return atom.getOutput(0, acc);
    }
    catch (Throwable th)
    {
      error = true;
      throw new BizProcException(th);
    }
    finally
    {
      // Only an atom that was actually obtained is released.
      if (atom != null)
        xformAtPool.releaseItem(key, atom, error);
    }
  }



  /**
   * Starts business flow execution with document conversion and the
   * accessor's job ID.
   *
   * @param bizflow unified URI of BizFlow Definition or BizFlow Document
   * @param inData Input data (as a BizProcMessage instance)
   * @throws BizProcException
   */

  public void process(String bizflow, BizProcMessage inData)
	throws BizProcException
  {
    process(bizflow, inData, true);
  }



  /**
   * Starts business flow execution with the accessor's job ID.
   *
   * @param bizflow unified URI of BizFlow Definition or BizFlow Document
   * @param inData Input data (as a BizProcMessage instance)
   * @param doConvert true to convert BFDocuments to flows
   * @throws BizProcException
   */

  public void process(String bizflow, BizProcMessage inData, boolean doConvert)
	throws BizProcException
  {
    process(bizflow, inData, doConvert, acc.getJobID());
  }



  /**
   * Starts business flow execution under the given job ID. A URI
   * starting with the BizFlow upload path does not run a flow but
   * stores the message payload as the document named by the "uri"
   * property.
   *
   * @param bizflow unified URI of BizFlow Definition or BizFlow Document
   * @param inData Input data (as a BizProcMessage instance)
   * @param doConvert true to convert BFDocuments to flows
   * @param jobId job identifier string
   * @throws BizProcException
   */

  public synchronized void process(String bizflow, BizProcMessage inData
        ,boolean doConvert,String jobId) throws BizProcException
  {
    // Releases the flow of the previous run first, so its outputs are no longer readable once a
    // new run starts.
    reset();
    try
    {
      // The outer finally marks the canceller idle and records the cancellation state on every
      // exit: normal end, upload return or exception.
      cancel.setBusy();
      logger.log(Level.CONFIG, "095", getVersion());

    BizStoreURI	bsu = new BizStoreURI(bizflow);

    if (! bsu.isUnifiedURI())
    {
      BizProcException	ex = new BizProcException(120);

      ex.addInformation("uri", bsu.toString());
      throw ex;
    }

    BFProperties	currProps = inData.setBFProperties(null);
    // A flow URI whose unified form starts with BP_BF_UPLOAD does not run a flow. It stores the
    // payload as the document named by the "uri" property.
    boolean		bfDUploadflag = bsu.getUnifiedURI(true)
				.startsWith(BizProcessorConstants.BP_BF_UPLOAD);

    // uploads store the payload as the document given by the "uri" property

    if (bfDUploadflag)
    {
      // A missing "uri" property fails with code 122, and a non-unified one with code 123.
      String		docURIs = currProps.getProperty("uri");

      if (docURIs == null)
      {
        throw new BizProcException(122);
      }

      BizStoreURI	docURI = new BizStoreURI(docURIs);

      if (! docURI.isUnifiedURI())
      {
        BizProcException	ex = new BizProcException(123);

        ex.addInformation("doc-uri", docURI.toString());
        throw ex;
      }

      logger.log(Level.FINER, "085", docURI);

      byte[]	payload = inData.getUtf8XmlPayload(acc);
      SingleBzStStoreOperation sOp = new SingleBzStStoreOperation(docURI.getDataset()
	,docURI.getGroup(),"STO",payload,"unified"
	,docURI.getDocument(),0,inData.getInitiator());
      acc.execSingleOp(sOp);

      // currFlow stays null after an upload, so getOutput and getErrorOutput then fail with code
      // 124 and getCardinality returns 0.
      return;
    }

    // run the flow through a pooled include atom

    KeyWithBzStAccessor	key = new KeyWithBzStAccessor(acc);

    // Include atoms are keyed by the unified flow URI plus "false", bound to this accessor.
    key.addString(bsu.getUnifiedURI(true));
    key.addString("false");
    logger.log(Level.FINER, "084", bsu);

    try
    {
      // The flow is not released in the finally block. It stays in currFlow so its outputs can be
      // read after process returns, until reset() or finalize() releases it.
      currFlow = (IncludeAtom) includeAtPool.getItem(key, false, false);
      if (currFlow == null)
      {
        BizProcException	ex = new BizProcException(121);

        ex.addInformation("uri", bsu.toString());
        throw ex;
      }

      currFlow.addInput(inData, "", acc);

      currFlow.processOuter(acc, this, cancel, currProps, doConvert
	, jobId, dumper, maxDumpSize, inData.getInitiator());
    }
    catch (BizProcException ex)
    {
      throw ex;
    }
    catch (Throwable th)
    {
      throw new BizProcException(th);
    }
    finally
    {
      // Runs whether or not the flow was obtained or completed.
      key.invalidateAccessor();
    }
    }
    finally
    {
      cancel.setIdle();
      // Read after setIdle so the value covers the whole run just ended.
      wasActiveCancellation = cancel.wasActiveCancellation();
    }
  }



  /**
   * Asks this BizProcessor instance to cancel current flow execution.
   *
   * @param synchronous passed on to the canceller
   * @return result of the cancellation request
   */

  public boolean cancel(boolean synchronous)
  {
    return cancel.cancel(synchronous);
  }



  /**
   * Asks this BizProcessor instance to cancel current flow execution,
   * with a grace period.
   *
   * @param synchronous passed on to the canceller
   * @param gracePeriod grace period for the cancellation
   * @return result of the cancellation request
   */

  public boolean cancel(boolean synchronous, int gracePeriod)
  {
    return cancel.cancel(synchronous, gracePeriod);
  }



  /**
   * Was the last execution actively cancelled ?
   *
   * @return true if the last execution was actively cancelled
   */

  public boolean wasActiveCancellation()
  {
    return wasActiveCancellation;
  }



  /**
   * Waits up to the given time for the next execution to go idle.
   *
   * @param timeout millis to wait
   * @return result of the canceller's wait
   */

  public static int wait4NextCompletion(long timeout)
  {
    return Canceller.wait4NextGoingIdle(timeout);
  }


  /**
   * Asks to cancel all running executions.
   *
   * @param synchronous passed on to the canceller
   * @return result of the cancellation request
   */

  public static boolean cancelAll(boolean synchronous)
  {
    return Canceller.cancelAll(synchronous, -1);
  }



  /**
   * Asks to cancel all running executions, with a grace period.
   *
   * @param synchronous passed on to the canceller
   * @param gracePeriod grace period for the cancellation
   * @return result of the cancellation request
   */

  public static boolean cancelAll(boolean synchronous, int gracePeriod)
  {
    return Canceller.cancelAll(synchronous, gracePeriod);
  }



  /**
   * Sets the cancellation grace period.
   *
   * @param newPeriod new grace period
   * @return value returned by the canceller
   */

  public static int setGracePeriod(int newPeriod)
  {
    return Canceller.setGracePeriod(newPeriod);
  }



  // ****************************************************************
  // Get methods.

  /**
   * Gets the number of outputs of the current flow.
   *
   * @return cardinality, 0 if there is no current flow
   * @throws BizProcException
   */

  public synchronized int getCardinality() throws BizProcException
  {
    // Unlike the other getters, a missing flow gives 0 here instead of code 124.
    if (currFlow == null)
      return 0;
    return currFlow.getCardinality();
  }



  /**
   * Gets the message at the given output of the current flow.
   *
   * @param index output number
   * @return output message
   * @throws BizProcException if there is no current flow
   */

  public synchronized BizProcMessage getOutput(int index)
    throws BizProcException
  {
    if (currFlow == null)
    {
      throw new BizProcException(124);
    }
    try
    {
      return currFlow.getOutput(index, acc);
    }
    catch (Throwable th)
    {
      throw new BizProcException(th);
    }
  }



  /**
   * Gets the error output message of the current flow.
   *
   * @param convertErrMsg whether to convert the error message
   * @return error message
   * @throws BizProcException if there is no current flow
   */

  public BizProcMessage getErrorOutput(boolean convertErrMsg)
    throws BizProcException
  {
    return getErrorOutput(convertErrMsg, null);
  }



  /**
   * Gets the error output message of the current flow.
   *
   * @param convertErrMsg whether to convert the error message
   * @param ex exception to build the error output from, or null
   * @return error message
   * @throws BizProcException if there is no current flow
   */

  public synchronized BizProcMessage getErrorOutput(boolean convertErrMsg, BizProcException ex)
    throws BizProcException
  {
    if (currFlow == null)
    {
      throw new BizProcException(124);
    }

    return currFlow.getErrorOutput(acc, convertErrMsg, ex);
  }



  /**
   * Gets the payload type of the given output of the current flow.
   *
   * @param index output number
   * @return payload type of specified output
   * @throws BizProcException if there is no current flow
   */

  public synchronized String getPlType(int index) throws BizProcException
  {
    if (currFlow == null)
    {
      throw new BizProcException(124);
    }

    try
    {
      return currFlow.getPlType(index);
    }
    catch (Throwable th)
    {
      throw new BizProcException(th);
    }
  }



  /**
   * Gets the payload type of the error output of the current flow.
   *
   * @return payload type of the error output
   * @throws BizProcException if there is no current flow
   */

  public String getErrOutPlType() throws BizProcException
  {
    return getErrOutPlType(null);
  }



  /**
   * Gets the payload type of the error output of the current flow.
   *
   * @param ex exception to build the error output from, or null
   * @return payload type of the error output
   * @throws BizProcException if there is no current flow
   */

  public synchronized String getErrOutPlType(BizProcException ex)
    throws BizProcException
  {
    if (currFlow == null)
    {
      throw new BizProcException(124);
    }

    try
    {
      return currFlow.getErrOutPlType(ex, acc);
    }
    catch (Throwable th)
    {
      throw new BizProcException(th);
    }
  }



  // ****************************************************************
  // Document and store methods.

  /**
   * Gets the payload of a document stored in the Business Store,
   * converted according to the parameters of the URI.
   *
   * @param uri document URI (as a BizStoreURI)
   * @return document payload, or null if there is no such document
   * @throws BizProcException
   */

  public BizProcMessage getDocument(BizStoreURI uri)
    throws BizProcException
  {
    try
    {
      // A null result means the document does not exist. It is returned as null, not as an error.
      BizStoreDocument	doc = docCache.getDocument(uri, null, acc, false);
      if (doc == null)
        return null;

      // The URI's parameters decide how the payload is converted.
      String	cnvProps = uri.getParameters();

      return doc.getPayload(cnvProps, acc);
    }
    catch (BizProcException ex)
    {
      throw ex;
    }
    catch (Throwable th)
    {
      throw new BizProcException(th);
    }
  }



  /**
   * Runs garbage collection on the accessor.
   *
   * @return result of the accessor's garbage collection
   * @throws BizProcException
   */

  public int garbageCollect() throws BizProcException
  {
    return acc.garbageCollect();
  }



  // ****************************************************************
  // Diagnostic methods.

  /**
   * Gets table of current executions in the system.
   *
   * @return table of current executions
   */

  public static String[][] getCurrentExecutions()
  {
    return IncludeAtom.getCurrentExecutions();
  }



  /**
   * Tells whether the URI refers to an internal document.
   *
   * @param uri BizStore URI to be examined
   * @return true for an internal document URI
   */

  public static boolean isInternalDocumentUri(BizStoreURI uri)
  {
    return InternalDocuments.isInternalDocumentUri(uri);
  }



  // ****************************************************************
  // Other non-business interface methods.

  /**
   * Releases the current flow and marks the canceller idle.
   */

  public synchronized void reset()
  {
    if (currFlow != null)
    {
      // The flow returns itself to its pool, so this must run before the reference is dropped.
      currFlow.releaseItem();
      currFlow = null;
    }
    // Also runs when no flow is held, so a reset always leaves the canceller idle.
    cancel.setIdle();
  }



  /**
   * Sets the message dumper of this instance. Null also resets the
   * instance maximum dump size to -2.
   *
   * @param dumper instance of a message dumper
   */

  public synchronized void setPlMsgDumper(PlMsgDumper dumper)
  {
    this.dumper = dumper;
    // Clearing the dumper also resets the instance dump size. Setting a dumper keeps the current
    // size.
    if (dumper == null)
      maxDumpSize = -2;
  }



  /**
   * Sets the maximum dump size of this instance. Values below -2 are
   * taken as -2.
   *
   * @param newSize maximum dump size
   */

  public synchronized void setInstanceMaxDumpSize(int newSize)
  {
    // The instance floor is -2, while setMaxDumpSize clamps the global value to -1.
    if (newSize < -2)
      newSize = -2;
    maxDumpSize = newSize;
  }



  /**
   * Gets Version stamp for this core library.
   *
   * @return Version stamp.
   */

  public static String getVersion()
  {
    return Version.getVersion();
  }



  /**
   * Sets the global history depth of the accessors.
   *
   * @param newDepth new history depth
   * @return value returned by the accessor
   */

  public static int setGlbHistoryDepth(int newDepth)
  {
    return BizStoreAccessor.setGlbHistoryDepth(newDepth);
  }



  /**
   * Sets the limit of worker threads.
   *
   * @param newLimit limit of threads to be used
   */

  public static void setThLimit(int newLimit)
  {
    QedWorkerThreadPool.setThLimit(newLimit);
  }



  /**
   * Registers the internal document provider.
   *
   * @param provider application-defined provider
   */

  public static void setInternalDocProvider(InternalDocumentProvider provider)
  {
    BizProcessor.provider = provider;
  }



  /**
   * Registers the internal command provider.
   *
   * @param commands application-defined commands
   */

  public static void setInternalCommandProvider(InternalCommandProvider commands)
  {
    BizProcessor.commands = commands;
  }



  /**
   * Sets the global message-level script object providers. Null keeps
   * the current ones.
   *
   * @param providers new providers, or null
   * @return previous array of global message-level providers
   * @see GlobalMessageLevelScriptObjectProvider
   */

  public static GlobalMessageLevelScriptObjectProvider[] setGlobalMessageLevelScriptObjects
	(GlobalMessageLevelScriptObjectProvider[] providers)
  {
    synchronized(BizProcessor.class)
    {
      GlobalMessageLevelScriptObjectProvider[] tmp = glbMsgLvlScrObjProv;
      if(providers != null)
        glbMsgLvlScrObjProv = providers;
      return tmp;
    }
  }

  /**
   * Sets whether the best XSL profile may be used.
   *
   * @param allow true allows the best profile
   * @throws BizProcException of cause UtilException
   */

  public static void setAllowBestXslProfile(boolean allow) 
	throws BizProcException
  {
    try
    {
      XMLProfile.willAllowBest(allow);
    }
    catch (UtilException ex)
    {
      throw new BizProcException(ex);
    }
  }

  /**
   * Sets the global maximum dump size. Values below -1 are taken as -1.
   *
   * @param newSize maximum dump size
   */

  public static void setMaxDumpSize(int newSize)
  {
    // The global floor is -1, one above the instance floor of -2.
    if(newSize < -1) newSize = -1;
    IncludeAtom.setMaxDumpSize(newSize);
  }

  /**
   * Gets the limit of worker threads.
   *
   * @return limit of threads to be used
   */

  public static int getThLimit()
  {
    return QedWorkerThreadPool.getThLimit();
  }



  // ****************************************************************
  // Cleanup methods.

  /**
   * Releases the current flow.
   */

  @Override
  public void finalize()
  {
    // Lets a discarded instance give its held flow back to the pool.
    reset();
  }



  /**
   * Resets the payload converter pool and kills the document cache and
   * all atom pools.
   */

  public static void resetCaches()
  {
    // The payload converter pool is reset before the document cache and atom pools are killed.
    PLTConvPool		pool = BasicMessage.getPLTConverterPool();
    pool.reset();

    docCache.kill();
   
    outputAtPool.kill();
    splitAtPool.kill();
    joinAtPool.kill();
    branchAtPool.kill();
    unbranchAtPool.kill();

    xformAtPool.kill();
    validateAtPool.kill();
    includeAtPool.kill();

    persistAtPool.kill();
    callAtPool.kill();
    callAtClassPool.kill();
  }



  /**
   * Resets all caches as {@link #resetCaches} does, drops them and
   * runs garbage collection and finalization.
   */

  public static void release()
  {
    // After this every static pool is null. processXSL, process, getDocument and resetCaches can
    // no longer work, so release must be the last use of the class.
    resetCaches();

    docCache = null;
    outputAtPool = null;
    splitAtPool = null;
    joinAtPool = null;
    branchAtPool = null;
    unbranchAtPool = null;
    xformAtPool = null;
    validateAtPool = null;
    includeAtPool = null;
    persistAtPool = null;
    callAtPool = null;
    callAtClassPool = null;

    // runFinalization gives pending finalize() calls, which call reset(), a chance to run.
    System.gc();
    System.runFinalization();
  }



}
