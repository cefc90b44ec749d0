/*
 * Runs one instance of a business flow as a token-passing pipeline. process seeds a ready queue
 * with a token for the first atom, then keeps taking ready tokens and handing each one, with this
 * scheduler, to a thread pool. run handles one such token: it resolves the next atom, reuses a
 * waiting token or gets a pooled atom instance, and feeds it the output; once that atom has all
 * its inputs, run processes it and queues its token. A failure inside run is queued and cancels
 * the ready queue, and process turns that into a single BizProcException. On error, an optional
 * error transformation turns the exception and the input into an error document, either at once
 * for outer runs or later through getErrOut. reset clears the state kept after a run, such as the
 * output atom and the error output.
 */
package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.LRUCachePool;
import com.sap.b1i.utilities.NotifiedQueue;
import com.sap.b1i.utilities.XMLProfile;
import com.sap.b1i.utilities.XMLTagAssembler;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

class AtomScheduler {
  /**
   * Only read when a validation atom is created: while it is false, a validation atom whose
   * definition flag is set is switched to bypass.
   */
  private static boolean DEBUGMODE = false;
  private BizFlowConfiguration cfg;
  private String bizflow;
  private String initiator;
  private int maxDumpSize;
  /**
   * -2 means no run is active; process sets it from maxDumpSize or the per-call override, and
   * finally puts -2 back.
   */
  private int effMaxDumpSize = -2;
  private BPThreadPool pool;
  private InputAtom input = new InputAtom();
  /**
   * Keeps the run's input message so that getErrOut or getErrOutPlType can still build the error
   * output after process has returned, when process did not do it itself.
   */
  private BizProcMessage lateErrOutInMsg = null;
  /**
   * Written in getAnInstanceOf when the output atom is fetched from its pool, and read afterwards
   * by the synchronized getters; it is released back to the pool only in reset.
   */
  private volatile OutputAtom output = null;
  private Canceller cancel = null;
  private BizStoreAccessor acc = null;
  private BizProcessor bpc = null;
  private String jobID = null;
  private boolean outerOne = false;
  private boolean doConvert = true;
  private boolean mustEvaluate = false;
  /**
   * Set to false after the first initializeProperties call, so the property expression group and
   * the mustEvaluate and starIsImportable flags are built once per scheduler and are not cleared
   * by reset.
   */
  private boolean firstTime = true;
  private boolean starIsImportable = false;
  private BizProcMessage errOut = null;
  private boolean errOutRetrieved = false;
  private boolean isProtected = false;

  /**
   * Holds tokens that are ready to be dispatched; run puts them here, and thrownew cancels the
   * queue so that the blocking get in process returns null.
   */
  private NotifiedQueue retrievable = new NotifiedQueue();
  private NotifiedQueue exceptions = new NotifiedQueue();
  /**
   * Holds tokens whose atom still waits for more inputs, keyed by atom name plus the unwound
   * stack, so that parallel branches can meet at the same token.
   */
  private CoCiMap preparing = new CoCiMap();
  private BFProperties bfProperties = null;
  private BFExprGroup propInitializer = null;
  private LRUCachePool bfXpGrpPool;

  private BPLogger logger = new BPLogger();

  /**
   * The expression-group pool is built with the protection flag, so every expression group the
   * scheduler evaluates uses the same mode as its logger and thread pool.
   */
  AtomScheduler(BizFlowConfiguration cfg, int maxDumpSize, boolean isProtected) throws BizProcException {
    bfXpGrpPool = new LRUCachePool("bfXpGrpPool", false, 0, 0, 0, 0, 0, new BFExprGrpFactory(isProtected));
    this.cfg = cfg;
    this.maxDumpSize = maxDumpSize;
    this.isProtected = isProtected;
    logger.setProtected(isProtected);
    bizflow = cfg.getURI();
    pool = new BPThreadPool(isProtected);
  }

  private AtomScheduler() {
  };

  /**
   * Blocks the caller until a token of the output atom comes off the ready queue, or until a
   * worker failure cancels the queue. Per-run fields are cleared in finally, so the getters that
   * read them are only meaningful while the run is going on.
   */
  synchronized void process(BizProcMessage inData, BizStoreAccessor acc, BizProcessor bpc, final Canceller cancel,
      final boolean outerOne, final BFProperties inProps, boolean doConvert, final String jobID, PlMsgDumper dumper,
      int instMaxDumpSize, final String initiator) throws BizProcException {
    try {
      this.acc = acc;
      this.bpc = bpc;
      this.jobID = jobID;
      this.cancel = cancel;
      this.outerOne = outerOne;
      this.doConvert = doConvert;
      this.initiator = initiator;
      logger.log(Level.FINER, "049", bizflow);
      input.setOuterOne(outerOne);
      String plType = inData.getPayloadType();
      // The input atom holds the incoming message; the first token below wraps it, so the flow
      // starts by taking that atom's output.
      input.addInput(inData, "", acc);
      lateErrOutInMsg = inData;
      // Example: maxDumpSize 100 and instMaxDumpSize -2 gives 100, while instMaxDumpSize 50 gives
      // 50. A bpc.maxDumpSize property read in initializeProperties can still override either one,
      // because it is read after this.
      effMaxDumpSize = maxDumpSize;
      if (instMaxDumpSize > -2)
        effMaxDumpSize = instMaxDumpSize; // Overridden
      initializeProperties(inData, inProps, plType, jobID, acc);
      AtomStatusToken sTok = new AtomStatusToken(bizflow, cfg.get1stAtomDefn(), input, cancel, isProtected);
      logger.log(Level.FINER, "066", sTok);
      retrievable.put(sTok);
      AtomStatusToken curr = null;
      while (true) {
        // This is the blocking get. A null result is taken as cancellation, which thrownew causes
        // after queuing an exception.
        curr = (AtomStatusToken) retrievable.get(true);
        if (curr == null) {
          // Waits until every worker has finished, so that all exceptions are in the queue before
          // it is drained.
          pool.wait4AllCompletion();
          Vector thList = new Vector();
          boolean hardException = false;
          Throwable qEx = (Throwable) exceptions.get(false);
          while (qEx != null) {
            // The combined exception stays retryable only if every queued throwable is a
            // BizProcException that recommends a retry; a single hard one makes the whole
            // exception hard.
            if (hardException == false) {
              if (qEx instanceof BizProcException) {
                if (((BizProcException) qEx).retryRecommended() == false) {
                  hardException = true;
                }
              } else {
                hardException = true;
              }
            }
            thList.add(qEx);
            qEx = (Throwable) exceptions.get(false);
          }
          BizProcException ex = null;
          // One throwable is wrapped directly. Otherwise code 117 collects all of them; an empty
          // queue also goes this way and yields an exception with nothing appended.
          if (thList.size() == 1) {
            ex = new BizProcException((Throwable) thList.get(0), !hardException);
          } else {
            ex = new BizProcException(117, !hardException);
            Iterator it = thList.iterator();
            while (it.hasNext()) {
              Throwable currEx = (Throwable) it.next();
              ex.appendThrowable(currEx);
            }
          }
          throw ex;
        }
        // Drains the tokens that are ready now without blocking; the outer loop then blocks again
        // for the next batch.
        while (curr != null) {
          if (curr.getAtomType() == AtomDefn.OUTPUT) {
            try {
              // Reaching the output atom while other tokens are still queued is treated as an
              // error, so leftover work is reported and not silently dropped.
              checkRetrievableList();
            } catch (BizProcException ex) {
              // Workers must finish before the exception leaves, because the finally block clears
              // the accessor and other fields they still use.
              pool.wait4AllCompletion();
              throw ex;
            }
            if (logger.isLoggable(Level.CONFIG)) {
              QedWorkerThreadPool.QStatistics stat = pool.getStatistics();
              logger.log(Level.CONFIG, "067", stat);
            }
            return;
          } else {
            pool.createBPThread(this, curr, jobID, dumper);
          }
          curr = (AtomStatusToken) retrievable.get(false);
        }
      }
    } catch (BizProcException ex) {
      // Only the outermost run builds the error document eagerly; inner runs leave it to getErrOut
      // or getErrOutPlType through lateErrOutInMsg.
      if (outerOne)
        performErrorXsl(ex, inData, acc);
      throw ex;
    } finally {
      this.acc = null;
      this.bpc = null;
      this.jobID = null;
      this.cancel = null;
      this.initiator = null;
      effMaxDumpSize = -2;
    }
  }

  /**
   * Builds errOut from the configured error transformation and swallows every failure with a
   * warning, so an error in it never replaces the original exception and only leaves errOut unset.
   * The exception is evaluated against the flow properties and the input payload to pick the
   * stylesheet; an empty name or an empty result means there is no error output.
   */
  private void performErrorXsl(BizProcException ex, BizProcMessage inData, BizStoreAccessor currAcc) {
    BFExprGrpItem item = null;
    XformAtom errXform = null;
    try {
      String errXsl = cfg.getErrXsl();
      if (errXsl.length() == 0)
        return;
      String effectiveProfile = mkEffectiveProfile(cfg.getErrXslProfile());
      // The profile property only exists while the expression is evaluated and the transformation
      // runs; finally removes it again.
      bfProperties.setProperty("bpc.XSLprofile", effectiveProfile, true, true);
      byte[] inMsg = null;
      try {
        inMsg = inData.getMSGPayload();
      } catch (Throwable th) {
        logger.warning(th.toString());
        // An unreadable payload still gives an error document, just with an empty inMsg part.
        inMsg = new byte[0];
      }
      String relUri = "";
      {
        // The error stylesheet expression is pooled under a fixed key name, with the configured
        // expression as its single definition and evaluated in mode 1, so every run of this flow
        // shares one compiled group.
        String[] inKey = new String[1];
        inKey[0] = "com.sap.b1i.bpc.errXsl";
        BFPropDef[] errDef = new BFPropDef[1];
        errDef[0] = new BFPropDef("errXsl", errXsl, "true");
        ValuedStringKey vsKey = new ValuedStringKey(inKey, errDef, cfg.getErrXslNsList(), 1);
        item = (BFExprGrpItem) bfXpGrpPool.getItem(vsKey, false, false);
        if (item == null) {
          BizProcException itemEx = new BizProcException(19);
          itemEx.addInformation("key", vsKey.toString());
          throw itemEx;
        }
        item.evaluate(inMsg, bfProperties, null);
        relUri = item.getResult("errXsl");
        if (relUri.length() == 0)
          return;
      }
      String absURI = "";
      KeyWithBzStAccessor key = new KeyWithBzStAccessor(currAcc);
      logger.log(Level.FINE, "123", key);
      absURI = mkAbsUri(relUri);
      key.addString(absURI);
      // Insert dummy values for all other arguments, so that the 2 keys are
      // compatible
      key.addString("0");
      key.addString("false");
      errXform = (XformAtom) BizProcessor.xformAtPool.getItem(key, false, false);
      if (errXform == null) {
        BizProcException uriEx = new BizProcException(127);
        uriEx.addInformation("uri", absURI);
        throw uriEx;
      }
      byte[] errInMsg = buildErrInMsg(ex, inMsg);
      BizProcMessage errInBizMsg = new BizProcMessage(errInMsg);
      errXform.addInput(errInBizMsg, "", currAcc);
      errXform.process(currAcc, bfProperties, logger.isProtected());
      // The first output of the transformation becomes the error output; getErrOut hands it out
      // once and then clears it.
      errOut = errXform.getOutput(0, currAcc);
    } catch (Throwable th) {
      logger.warning(th.toString());
      return;
    } finally {
      if (bfProperties != null)
        bfProperties.delProperty("bpc.XSLprofile");
      if (item != null)
        item.releaseItem();
      if (errXform != null)
        errXform.releaseItem();
    }
  }

  /**
   * Assembles a bfError document in the bizatoms namespace with three parts in order: the flow URI
   * with the effective properties, the exception, and the original payload.
   */
  private byte[] buildErrInMsg(BizProcException ex, byte[] inMsg) {
    XMLTagAssembler xml = new XMLTagAssembler("bfError", "", "xmlns=\"urn:com.sap.b1i.bizprocessor:bizatoms\"", 2000);
    appendBizflow(xml);
    appendException(xml, ex);
    appendPayload(inMsg, xml, acc);
    xml.close();
    String res = xml.getResult().toString();
    try {
      // UTF-8 is always supported by the Java platform, so the empty-array fallback below is not
      // reached in practice.
      return res.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
    }
    // Should not happen
    return new byte[0];
  }

  private void appendBizflow(XMLTagAssembler xml) {
    XMLTagAssembler bizflow = xml.attachTag("bizflow");
    bizflow.appendAttribute("uri", cfg.getURI());
    appendProperties(bizflow);
    bizflow.close();
  }

  private void appendProperties(XMLTagAssembler xml) {
    XMLTagAssembler props = xml.attachTag("effectiveProperties");
    if (bfProperties != null) {
      // Lists every current property, including the internal ones and bpc.propertylist, so the
      // error stylesheet sees the full property state.
      String[] propNames = bfProperties.enumProperties(0);
      for (int i = 0; i < propNames.length; i++) {
        XMLTagAssembler prop = props.attachTag("property");
        prop.appendAttribute("name", propNames[i]);
        prop.appendAttribute("value", bfProperties.getProperty(propNames[i]));
        prop.close();
      }
    }
    props.close();
  }

  private void appendException(XMLTagAssembler xml, BizProcException ex) {
    XMLTagAssembler exc = xml.attachTag("exception");
    // Without an exception the same elements and attributes are still written, only empty, so the
    // stylesheet always sees one structure.
    if (ex == null) {
      exc.appendAttribute("type", "");
      exc.appendAttribute("userdef", "");
      XMLTagAssembler msg = exc.attachTag("message");
      msg.close();
      XMLTagAssembler usr = exc.attachTag("usermsg");
      usr.close();
      XMLTagAssembler inner = exc.attachTag("innermsg");
      inner.close();
    } else {
      // A retryable exception is marked soft and any other hard, the same rule process uses when
      // it combines worker failures.
      exc.appendAttribute("type", ex.retryRecommended() ? "soft" : "hard");
      String userDefMsg = BizProcException.extractUserDefMessage(ex);
      String innerMsg = BizProcException.extractInnerMessage(ex);
      exc.appendAttribute("userdef", userDefMsg == null ? "false" : "true");
      XMLTagAssembler msg = exc.attachTag("message");
      msg.appendContent(ex.toString());
      msg.close();
      XMLTagAssembler usr = exc.attachTag("usermsg");
      if (userDefMsg != null)
        usr.appendContent(userDefMsg);
      usr.close();
      XMLTagAssembler inner = exc.attachTag("innermsg");
      if (innerMsg != null)
        inner.appendContent(innerMsg);
      inner.close();
    }
    exc.close();
  }

  private void appendPayload(byte[] inMsg, XMLTagAssembler xml, BizStoreAccessor acc) {
    XMLTagAssembler in = xml.attachTag("inMsg");
    // The payload bytes are embedded as a document, not as escaped text; the accessor argument is
    // not used here.
    in.appendDocument(inMsg, true);
    in.close();
  }

  /**
   * Builds a new bfProperties for each run in this order: fixed internal properties, then the
   * caller's properties copied with argument 2, then the configured expressions evaluated on the
   * payload, then the "*" handling, then a snapshot list. Later steps can overwrite earlier ones.
   */
  private void initializeProperties(BizProcMessage inDoc, BFProperties inProps, String plType, String jobID,
      BizStoreAccessor acc) throws BizProcException {
    if (firstTime == true) {
      propInitializer = new BFExprGroup(2);
      propInitializer.setNSList(cfg.getNsList());
      BFPropDef[] propDefs = cfg.getBfProperties(true);
      for (int i = 0; i < propDefs.length; i++) {
        BFPropDef curr = propDefs[i];
        // A "*" definition with a non-zero flag lets the run import all caller properties; a plain
        // "*" is treated instead as a list of properties to set.
        if (curr.name.equals("*") && curr.flag != 0)
          starIsImportable = true;
        BFExprGroup.BFExpression attached = propInitializer.attachBFExpr(curr);
        if (attached == null) {
          logger.log(Level.WARNING, "105", curr);
        } else {
          logger.log(Level.FINER, "091", curr);
        }
        // Set inside the loop, so expressions are evaluated only when at least one property
        // definition exists.
        mustEvaluate = true;
      }
      firstTime = false;
    }
    logger.log(Level.CONFIG, "092", inProps);
    bfProperties = new BFProperties();
    setFixedProperties(inDoc, bfProperties, plType, jobID);
    // Copy the properties from outside the flow
    inProps.copyTo(bfProperties, 2, false);
    if (mustEvaluate) {
      byte[] currDoc = inDoc.getMSGPayload();
      propInitializer.evaluate(currDoc, inProps, bfProperties);
    }
    String propList = bfProperties.getProperty("*");
    // "*" is only a directive: it is removed before anything else reads the properties. Then
    // either all caller properties are copied with argument 0, or its value is parsed as a
    // property list.
    if (propList != null) {
      bfProperties.delProperty("*");
      if (starIsImportable) {
        logger.log(Level.CONFIG, "113");
        inProps.copyTo(bfProperties, 0, false);
      } else {
        bfProperties.setProperties(propList, false);
        logger.log(Level.CONFIG, "114", propList);
      }
    }
    buildPropertyList(bfProperties);
    String effMaxDumpSizeS = bfProperties.getProperty("bpc.maxDumpSize");
    if (effMaxDumpSizeS != null) {
      try {
        int effMaxDumpSizeT = Integer.parseInt(effMaxDumpSizeS);
        // Example: "-5" is ignored and only logged as -2; "-1", "0" or "250" replace
        // effMaxDumpSize; "abc" fails to parse and leaves it unchanged.
        if (effMaxDumpSizeT < -1)
          effMaxDumpSizeT = -2;
        else
          effMaxDumpSize = effMaxDumpSizeT;
        logger.log(Level.CONFIG, "165", "" + effMaxDumpSizeT);
      } catch (Throwable th) {
        logger.log(Level.CONFIG, "166", effMaxDumpSizeS);
      }
    }
    logger.log(Level.CONFIG, "093", bfProperties);
  }

  private void setFixedProperties(BizProcMessage inDoc, BFProperties props, String plType, String jobID)
      throws BizProcException {
    InternalProperties.setInternalProperties(inDoc, props, plType, cfg, jobID);
  }

  // This method creates a list of all current properties at the current time
  // ONLY
  private void buildPropertyList(BFProperties props) {
    // The list reflects the properties at this moment only; changes made later are not in it until
    // this is called again.
    String propList = props.getProperties(false, 0);
    props.setProperty("bpc.propertylist", propList, true, true);
  }

  private void checkRetrievableList() throws BizProcException {
    // Uses the non-blocking get, so this drains whatever is queued right now and reports every
    // remaining token in a single code-118 exception.
    AtomStatusToken rem = (AtomStatusToken) retrievable.get(false);
    BizProcException ex = null;
    while (rem != null) {
      if (ex == null)
        ex = new BizProcException(118);
      ex.addInformation("token", rem.toString());
      rem = (AtomStatusToken) retrievable.get(false);
    }
    if (ex != null)
      throw ex;
  }

  /**
   * Moves one output of the token on to the next atom. Every failure goes to thrownew and is never
   * thrown, so the loop in process sees it through the cancelled queue.
   */
  public void run(AtomStatusToken curr, PlMsgDumper dumper) {
    try {
      String toPath = curr.getToPath();
      logger.log(Level.FINER, "068", curr);
      AtomStatusToken.AtomOutput xFer = null;
      try {
        // Each call takes the token's next output; the token is queued again below until all its
        // outputs are taken.
        xFer = curr.getNextOutput(acc);
      } catch (BizProcException ex) {
        thrownew(ex);
        return;
      }
      logger.log(Level.FINER, "069", xFer);
      AtomDefn nextAtomDef = null;
      try {
        nextAtomDef = cfg.getNextAtomDefn(toPath);
      } catch (BizProcException ex) {
        thrownew(ex);
        return;
      }
      if (nextAtomDef == null) {
        BizProcException ex = new BizProcException(119);
        ex.addInformation("bizflow", bizflow);
        ex.addInformation("toPath", toPath);
        thrownew(ex);
        return;
      }
      logger.log(Level.FINER, "070", nextAtomDef);
      // The stack is cloned before unwinding, so the source token's stack is unchanged for its
      // other outputs.
      BPStack stInf = (BPStack) xFer.bpStack.clone();
      // Join and output atoms unwind the stack, so outputs from all branches of one split produce
      // the same key and meet at one token in preparing.
      if (nextAtomDef.atomType == AtomDefn.JOIN || nextAtomDef.atomType == AtomDefn.OUTPUT) {
        stInf.doUnwind();
        logger.log(Level.FINER, "071", stInf);
      }
      ASTKey search = new ASTKey(nextAtomDef.atomName, stInf.getWorkRep());
      // A token found here is checked out, which keeps other workers from feeding the same waiting
      // token at the same time.
      AtomStatusToken nextToken = (AtomStatusToken) preparing.checkOut(search);
      if (nextToken != null) {
        logger.log(Level.FINER, "072", search);
      } else {
        logger.log(Level.FINER, "073", search);
      }
      if (nextToken == null) {
        BizAtom nextAtom = null;
        try {
          byte[] passDoc = null;
          if (xFer.data != null)
            passDoc = xFer.data.getMSGPayload();
          // The payload is passed because intended or fallback expressions may choose the atom
          // from its content; with no data it is null, which makes handleBFExprGrp return empty
          // choices.
          nextAtom = getAnInstanceOf(nextAtomDef, passDoc);
          nextToken = new AtomStatusToken(bizflow, nextAtomDef, nextAtom, cancel, curr);
        } catch (BizProcException e) {
          thrownew(e);
          return;
        }
        logger.log(Level.FINER, "075", nextToken);
      } else {
        logger.log(Level.FINER, "074", nextToken);
      }
      int pos = 0;
      try {
        pos = nextToken.addInput(xFer, acc, dumper, effMaxDumpSize);
      } catch (BizProcException e) {
        thrownew(e);
        return;
      }
      logger.log(Level.FINER, "076", "" + pos);
      ASTKey key = nextToken.getASTKey();
      boolean inputComplete = false;
      try {
        if (nextToken.isIComplete()) {
          logger.log(Level.FINER, "077", nextToken);
          // A complete token is removed from the map, so a later output with the same key starts a
          // new token.
          preparing.remove(key);
          inputComplete = true;
        } else {
          logger.log(Level.FINER, "078", nextToken);
          preparing.checkIn(key, nextToken);
        }
      } finally {
        // Runs even when the checks above throw, so a source token that still has outputs is
        // always queued again and its other branches go on.
        if (curr.isOComplete()) {
          logger.log(Level.FINER, "079", curr);
        } else {
          logger.log(Level.FINER, "080", curr);
          retrievable.put(curr);
        }
      }
      // A token still waiting for further inputs stays checked in
      if (!inputComplete)
        return;
      BFProperties inProps = bfProperties;
      // Include, call and transform atoms get their own copy of the properties, so expressions and
      // the profile set here do not change the flow-wide properties.
      if (nextToken.getAtomType() == AtomDefn.INCLUDE || nextToken.getAtomType() == AtomDefn.CALL || nextToken.getAtomType() == AtomDefn.XFORM) {
        BFProperties exportProps = inProps.cloneCurrent(2);
        BFPropDef[] pDef = nextToken.getDefn().properties;
        if (pDef.length > 0) {
          byte[] docIn = null;
          if (xFer.data != null) {
            docIn = xFer.data.getMSGPayload();
          }
          handleBFExprGrp(nextToken.getDefn(), 0, docIn, bfProperties, exportProps);
        }
        if (nextToken.getAtomType() == AtomDefn.XFORM) {
          int xslProfile = ((XformAtom) nextToken.getInstance()).getEffectiveProfile();
          String effectiveProfile = "sapxml";
          // The transformation's own effective profile decides the property: 1 gives jrexml and
          // any other value sapxml.
          if (xslProfile == 1) {
            effectiveProfile = "jrexml";
          }
          exportProps.setProperty("bpc.XSLprofile", effectiveProfile, true, true);
        }
        buildPropertyList(exportProps);
        inProps = exportProps;
      }
      logger.log(Level.CONFIG, "094", inProps);
      try {
        // The flow-wide bfProperties is passed too, beside the per-atom copy, so the atom can see
        // both.
        nextToken.process(bpc, acc, inProps, bfProperties, outerOne, doConvert, jobID, dumper, effMaxDumpSize,
            initiator);
      } catch (BizProcException e) {
        thrownew(e);
        return;
      }
      // Queued so its outputs are handed on next; for the output atom, process sees the token type
      // and returns.
      retrievable.put(nextToken);
    } catch (Throwable th) {
      thrownew(th);
    }
  }

  /**
   * Picks the right pool for the atom type and builds a key from the definition's strings; each
   * string added changes which pooled instance is returned. The accessor in each key is
   * invalidated in finally and before a key is replaced. Atom types not listed here give null.
   */
  private BizAtom getAnInstanceOf(AtomDefn defn, byte[] payload) throws BizProcException {
    // The input atom is not pooled; the run's own instance is returned, which already holds the
    // incoming message.
    if (defn.atomType == AtomDefn.INPUT)
      return input;
    KeyWithBzStAccessor key = new KeyWithBzStAccessor(acc);
    logger.log(Level.FINE, "123", key);
    try {
      if (defn.atomType == AtomDefn.OUTPUT) {
        logger.log(Level.FINER, "083", defn);
        key.addString(defn.bfURI);
        // Kept in the output field so the getters can read cardinality and output after the run.
        output = (OutputAtom) BizProcessor.outputAtPool.getItem(key, false, false);
        return chkSuccess(output, 128);
      } else if (defn.atomType == AtomDefn.XFORM) {
        logger.log(Level.FINER, "081", defn);
        String absURI = "";
        XformAtom ret = null;
        // Decides the kind of transformation key by how the definition is set: a non-empty fifth
        // path uses the "(*)" form, "javascript" in the first path uses scripts, and anything else
        // uses intended and fallback stylesheets.
        if (defn.xPaths[3].length() > 0) {
          key.addString("(*)");
          key.addString(defn.xPaths[0]);
          key.addString(defn.xPaths[1]);
          key.addString(defn.xPaths[2]);
          key.addString(defn.xPaths[3]);
          key.addString(defn.xPaths[4]);
          key.addString(defn.nsList); // Namespaces declarations
          ret = (XformAtom) BizProcessor.xformAtPool.getItem(key, false, false);
          return chkSuccess(ret, 128);
        } else if (defn.xPaths[0].equalsIgnoreCase("javascript")) {
          // Each script expression is evaluated in mode 2; an empty result adds "bizstore:/" to
          // the key.
          String scripts[] = handleBFExprGrp(defn, 2, payload, bfProperties, null);
          // Insert dummy values for all other arguments, so that the 2 keys are
          // compatible
          key.addString("(J)");
          key.addString("");
          key.addString(defn.xPaths[1]);
          key.addString("false");
          key.addString("");
          key.addString(defn.xPaths[4]);
          key.addString(""); // Make sure it is not equal to defn.nsList
          for (int i = 0; i < scripts.length; i++) {
            if (scripts[i].length() > 0)
              absURI = mkFullAbsUri(scripts[i]);
            else
              absURI = "bizstore:/";
            key.addString(absURI);
          }
          ret = (XformAtom) BizProcessor.xformAtPool.getItem(key, false, false);
          return chkSuccess(ret, 128);
        } else {
          String[] intendedFallback = getIntendedFallback(defn, payload);
          // The intended stylesheet is tried first; if the pool has nothing for it, the fallback
          // is tried with a new key.
          if (intendedFallback[0].length() > 0) { // Intended
            absURI = mkAbsUri(intendedFallback[0]);
            key.addString(absURI);
            key.addString(defn.xPaths[0]);
            key.addString(defn.xPaths[1]);
            key.addString(defn.xPaths[2]);
            key.addString("");
            key.addString(defn.xPaths[4]);
            key.addString(""); // Make sure it is not equal to defn.nsList
            ret = (XformAtom) BizProcessor.xformAtPool.getItem(key, false, false);
            if (ret != null)
              return ret;
          }
          logger.log(Level.FINER, "082", defn);
          if (intendedFallback[1].length() > 0) { // Fallback
            key.invalidateAccessor();
            key = new KeyWithBzStAccessor(acc);
            absURI = mkAbsUri(intendedFallback[1]);
            key.addString(absURI);
            key.addString(defn.xPaths[0]);
            key.addString(defn.xPaths[1]);
            key.addString(defn.xPaths[2]);
            key.addString("");
            key.addString(defn.xPaths[4]);
            key.addString(""); // Make sure it is not equal to defn.nsList
            ret = (XformAtom) BizProcessor.xformAtPool.getItem(key, false, false);
            if (ret != null)
              return ret;
          }
        }
        // Without the fail-safe flag, a failed lookup is an error, but only when there was a
        // payload; with no payload the fail-safe path is always used.
        if (defn.flag == false && payload != null) { // No Fail-Safe
          return chkSuccess(ret, 127);
        }
        // Fail safe
        logger.log(Level.FINER, "096", absURI);
        key.invalidateAccessor();
        key = new KeyWithBzStAccessor(acc);
        // The fail-safe key uses the fixed "(-)" stylesheet with the "best" profile.
        key.addString("(-)");
        key.addString("best");
        key.addString("0");
        key.addString("false");
        key.addString("");
        key.addString(defn.xPaths[4]);
        key.addString(""); // Make sure it is not equal to defn.nsList
        ret = (XformAtom) BizProcessor.xformAtPool.getItem(key, false, false);
        return chkSuccess(ret, 128);
      } else if (defn.atomType == AtomDefn.BRANCH) {
        logger.log(Level.FINER, "083", defn);
        for (int i = 0; i < defn.xPaths.length; i++)
          key.addString(defn.xPaths[i]);
        key.addString(defn.nsList);
        // The flag is part of the key, so two branches that differ only in it get different pooled
        // instances.
        key.addString("" + defn.flag);
        BranchAtom ret = (BranchAtom) BizProcessor.branchAtPool.getItem(key, false, false);
        return chkSuccess(ret, 128);
      } else if (defn.atomType == AtomDefn.UNBRANCH) {
        logger.log(Level.FINER, "083", defn);
        key.addString("*");
        UnbranchAtom ret = (UnbranchAtom) BizProcessor.unbranchAtPool.getItem(key, false, false);
        return chkSuccess(ret, 128);
      } else if (defn.atomType == AtomDefn.SPLIT) {
        logger.log(Level.FINER, "083", defn);
        key.addString(defn.xPaths[0]);
        key.addString(defn.xPaths[1]);
        key.addString(defn.nsList);
        SplitAtom ret = (SplitAtom) BizProcessor.splitAtPool.getItem(key, false, false);
        return chkSuccess(ret, 128);
      } else if (defn.atomType == AtomDefn.JOIN) {
        logger.log(Level.FINER, "083", defn);
        key.addString("*");
        JoinAtom ret = (JoinAtom) BizProcessor.joinAtPool.getItem(key, false, false);
        return chkSuccess(ret, 128);
      } else if (defn.atomType == AtomDefn.PERSIST) {
        logger.log(Level.FINER, "083", defn);
        key.addString(defn.bfURI);
        key.addString(defn.atomName);
        key.addString(defn.xPaths[0]);
        PersistAtom ret = (PersistAtom) BizProcessor.persistAtPool.getItem(key, false, false);
        return chkSuccess(ret, 128);
      }
      else if (defn.atomType == AtomDefn.CALL) {
        logger.log(Level.FINER, "083", defn);
        key.addString(defn.bfURI);
        key.addString(defn.atomName);
        key.addString(defn.xPaths[0]);
        key.addString(defn.xPaths[1]);
        CallAtom ret = (CallAtom) BizProcessor.callAtPool.getItem(key, false, false);
        return chkSuccess(ret, 128);

      } else if (defn.atomType == AtomDefn.VALIDATE) {
        logger.log(Level.FINER, "081", defn);

        String[] intendedFallback = getIntendedFallback(defn, payload);
        String absURI = "";
        ValidateAtom ret = null;
        if (intendedFallback[0].length() > 0) { // Intended
          absURI = mkAbsUri(intendedFallback[0]);
          key.addString(absURI);
          ret = (ValidateAtom) BizProcessor.validateAtPool.getItem(key, false, false);
          if (ret != null) {
            // Bypass is applied to both intended and fallback instances; validation has no
            // fail-safe, so a failed lookup gives code 125.
            if (defn.flag == true && DEBUGMODE == false)
              ret.doBypass();
            return ret;
          }
        }
        logger.log(Level.FINER, "082", defn);
        if (intendedFallback[1].length() > 0) { // Fallback
          key.invalidateAccessor();
          key = new KeyWithBzStAccessor(acc);
          absURI = mkAbsUri(intendedFallback[1]);
          key.addString(absURI);
          ret = (ValidateAtom) BizProcessor.validateAtPool.getItem(key, false, false);
          if (ret != null && defn.flag == true && DEBUGMODE == false) {
            ret.doBypass();
          }
        }
        return chkSuccess(ret, 125);

      } else if (defn.atomType == AtomDefn.INCLUDE) {
        logger.log(Level.FINER, "081", defn);
        String[] intendedFallback = getIntendedFallback(defn, payload);
        String absURI = "";
        IncludeAtom ret = null;
        if (intendedFallback[0].length() > 0) { // Intended
          absURI = mkAbsUri(intendedFallback[0]);
          key.addString(absURI);
          key.addString(defn.xPaths[0]);
          ret = (IncludeAtom) BizProcessor.includeAtPool.getItem(key, false, false);
          if (ret != null)
            return ret;
        }
        logger.log(Level.FINER, "082", defn);
        if (intendedFallback[1].length() > 0) { // Fallback
          key.invalidateAccessor();
          key = new KeyWithBzStAccessor(acc);
          absURI = mkAbsUri(intendedFallback[1]);
          key.addString(absURI);
          key.addString(defn.xPaths[0]);
          ret = (IncludeAtom) BizProcessor.includeAtPool.getItem(key, false, false);
          if (ret != null)
            return ret;
        }
        // Same rule as for transformations: a payload without the fail-safe flag gives code 121,
        // otherwise the "(-)" include is used.
        if (defn.flag == false && payload != null) { // No Fail-Safe
          return chkSuccess(ret, 121);
        }
        // Fail safe
        logger.log(Level.FINER, "096", absURI);
        key.invalidateAccessor();
        key = new KeyWithBzStAccessor(acc);
        key.addString("(-)");
        key.addString(defn.xPaths[0]);
        ret = (IncludeAtom) BizProcessor.includeAtPool.getItem(key, false, false);
        return chkSuccess(ret, 128);
      }
    } catch (BizProcException ex) {
      StringBuffer bfu = new StringBuffer();
      bfu.append(cfg.getURI());
      bfu.append("#");
      bfu.append(defn.atomName);
      // The flow URI and atom name are joined with "#", for example "flow.bfd#atom1", to show
      // where lookup failed.
      ex.addInformation("BizFlow-URI", bfu.toString());
      throw ex;
    } catch (Throwable th) {
      BizProcException ex = new BizProcException(th);
      StringBuffer bfu = new StringBuffer();
      bfu.append(cfg.getURI());
      bfu.append("#");
      bfu.append(defn.atomName);
      ex.addInformation("BizFlow-URI", bfu.toString());
      throw ex;
    } finally {
      if (key != null) {
        key.invalidateAccessor();
      }
    }
    return null;
  }

  private String mkAbsUri(String relUri) throws BizProcException {
    // The relative URI is resolved against this flow's URI; mkFullAbsUri differs only in passing
    // false to getUnifiedURI.
    BizStoreURI absUri = new BizStoreURI(relUri, cfg.getURI());
    String ret = absUri.getUnifiedURI(true);
    logger.log(Level.FINER, "097", ret);
    return ret;
  }

  private String mkFullAbsUri(String relUri) throws BizProcException {
    BizStoreURI absUri = new BizStoreURI(relUri, cfg.getURI());
    String ret = absUri.getUnifiedURI(false);
    logger.log(Level.FINER, "097", ret);
    return ret;
  }

  private String[] getIntendedFallback(AtomDefn defn, byte[] payload) throws BizProcException {
    try {
      if (defn.atomType == AtomDefn.XFORM) {
        // Only for transformations: the profile property is set while the intended and fallback
        // expressions run, so they can take the demanded profile into account.
        String realProfile = mkEffectiveProfile(defn.xPaths[0]);
        bfProperties.setProperty("bpc.XSLprofile", realProfile, true, true);
      }
      return handleBFExprGrp(defn, 1, payload, bfProperties, null);
    } finally {
      if (defn.atomType == AtomDefn.XFORM)
        bfProperties.delProperty("bpc.XSLprofile");
    }
  }

  /**
   * Maps the profile name (sapxml 2, best 0, jrexml 1) and asks XMLProfile which profile applies;
   * an unknown name gives code 137, and a result other than 1 or 2 gives code 138.
   */
  private String mkEffectiveProfile(String inProfile) throws BizProcException {
    int demandedProfile = -1;
    if (inProfile.equals("sapxml")) {
      demandedProfile = 2;
    } else if (inProfile.equals("best")) {
      demandedProfile = 0;
    } else if (inProfile.equals("jrexml")) {
      demandedProfile = 1;
    }
    if (demandedProfile == -1) {
      BizProcException ex = new BizProcException(137);
      ex.addInformation("profile", inProfile);
      throw ex;
    }
    int realProfile = XMLProfile.determineEffectiveProfile(demandedProfile);
    if (realProfile == 2)
      return "sapxml";
    if (realProfile == 1)
      return "jrexml";
    BizProcException ex = new BizProcException(138);
    ex.addInformation("profile", inProfile);
    throw ex;
  }

  /**
   * Mode 0 evaluates the atom's property definitions into outProps and returns null, mode 1
   * returns intended and fallback, and mode 2 returns one result per script. Mode 0 uses action
   * mode, and modes 1 and 2 share the fallback mode under different cache keys.
   */
  private String[] handleBFExprGrp(AtomDefn defn, int mode, byte[] payload, BFProperties inProps,
      BFProperties outProps) throws BizProcException {
    BFExprGrpItem item = null;
    try {
      String[] inKey = new String[1];
      inKey[0] = defn.atomName + "_" + mode;
      BFPropDef[] pDefs;
      if (mode > 0)
        pDefs = defn.intendedFallback;
      else
        pDefs = defn.properties;
      int opMode = mode > 0 ? 1 : 0;// FALLBACK : ACTION
      ValuedStringKey vsKey = new ValuedStringKey(inKey, pDefs, defn.nsList, opMode);
      item = (BFExprGrpItem) bfXpGrpPool.getItem(vsKey, false, false);
      if (item == null) {
        BizProcException ex = new BizProcException(19);
        ex.addInformation("key", vsKey.toString());
        throw ex;
      } else {
        // Expressions that need XPath cannot be evaluated without a document, so two empty strings
        // come back, which callers read as no intended and no fallback.
        if (payload == null && item.getExprGroup().hasXPathExpr())
          return new String[] { "", "" };
        item.evaluate(payload, inProps, outProps);
        if (mode == 0) {
          return null;
        } else if (mode == 1) {
          String[] ret = new String[2];
          ret[0] = item.getResult("intended");
          ret[1] = item.getResult("fallback");
          return ret;
        } else {
          // Results are named by a three-digit index, for example script000, script001 for two
          // entries.
          DecimalFormat formatter = new DecimalFormat("000");
          int len = defn.intendedFallback.length;
          String[] ret = new String[len];
          for (int i = 0; i < len; i++) {
            String currScr = "script" + formatter.format(i);
            ret[i] = item.getResult(currScr);
          }
          return ret;
        }
      }
    } catch (Throwable th) {
      // Every failure, even a BizProcException, is wrapped in a new BizProcException.
      throw new BizProcException(th);
    } finally {
      if (item != null)
        item.releaseItem();
    }
  }

  private BizAtom chkSuccess(BizAtom atom, int msg) throws BizProcException {
    if (atom == null) {
      throw new BizProcException(msg);
    }
    return atom;
  }

  private void thrownew(Throwable ex) {
    // The exception is queued before the queue is cancelled, so process finds it once its blocking
    // get returns null.
    exceptions.put(ex);
    retrievable.setCancel(true);
  }

  synchronized int getCardinality() {
    return output.getCardinality();
  }

  synchronized InputAtom getInAtom() {
    return input;
  }

  synchronized OutputAtom getOutAtom() {
    return output;
  }

  synchronized BizProcMessage getErrOut(BizStoreAccessor currAcc, boolean convertErrMsg, BizProcException ex)
      throws BizProcException {
    // The error output can be taken once until reset; a second call gives code 135.
    if (errOutRetrieved)
      throw new BizProcException(135);
    errOutRetrieved = true;
    // When process did not build the error output because the run was not outermost, it is built
    // here, on the first request, against the stored input.
    if (errOut == null && lateErrOutInMsg != null)
      performErrorXsl(ex, lateErrOutInMsg, currAcc);
    lateErrOutInMsg = null;
    if (errOut == null)
      return null;
    // Without a stored payload type the output is converted to xml.
    if (convertErrMsg) {
      String plType = errOut.getProperty("bpm.pltype");
      if (plType == null)
        plType = "xml";
      try {
        errOut.convert2PayloadType(plType, currAcc);
      } catch (BMException e) {
        throw new BizProcException(e);
      }
    }
    try {
      return errOut;
    } finally {
      // errOut is cleared after the return value is taken, so the caller owns the message.
      errOut = null;
    }
  }
  
  synchronized String getErrOutPlType(BizProcException ex, BizStoreAccessor currAcc) {
    // Builds the error output lazily like getErrOut, but leaves it stored; an empty string means
    // there is no error output.
    if (errOut == null && lateErrOutInMsg != null)
      performErrorXsl(ex, lateErrOutInMsg, currAcc);
    lateErrOutInMsg = null;
    if (errOut == null)
      return "";
    return errOut.getProperty("bpm.pltype");
  }

  synchronized void reset() {
    acc = null;
    cancel = null;
    outerOne = false;
    errOut = null;
    errOutRetrieved = false;
    if (output != null) {
      // The output atom goes back to its pool here, not at the end of process, so the getters work
      // between the run and reset.
      output.releaseItem();
      output = null;
    }
    input.reset();
    retrievable.reset();
    exceptions.reset();
    preparing.reset();
    bfProperties = null;
  }

}
