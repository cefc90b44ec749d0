package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.PseudoGUID;

/**
 * Supports single store operations on the biz store.
 * <p>
 * Information on the operation provided at construction time is available for
 * direct access and is not guarded against data races.
 * <p>
 * A new unique document Id for a store operation may be calculated when the store
 * flow runs. The details of the algorithm doing this may change with the
 * evolution of the internals of BizProcessor. For this reason, this class
 * should only be used as a non-synchronized argument parameter. That means,
 * only methods taking an instance of 'this' class as a parameter should
 * be called non-synchronized.
 * <p>
 * Use SingleBizStOperation objects to transport information between sub-flows
 * that need to be synchronized.
 * <p>
 * Successive store operations from the synchronous or asynchronous API are
 * internally modeled as successive instances of this class. Each of the
 * instances then receives its own unique document Id. However not each
 * instance will result in a new document Id being assigned. For this, there
 * must be a superseeding relationship between the instance in question
 * and its predecessor on the same key. If this is not the case, then
 * the doc Id of the predecessor is reused for the current instance.
 * <p>
 * @see SingleBzStOperation
 **/
public class SingleBzStStoreOperation extends SingleBzStOperation {

    /**
     * internal cache: document Id of last version of document to update;
     *                 "" indicates that still is to be calulated.
     **/
    private String oldDocId = "";

    /**
     * internal cache: document Id assigned to version of document for this
     *                 operation; is null as long as is to be calculated.
     **/
    private String newDocId = null;

    /**
     * Current global history depth.
     * Documents to be saved will have at least this number of versions.
     **/
    private static volatile int glbHistoryDepth = 0;

    // factory:

    /**
     * Constructor.
     * The flow to Store/StoreByKey a document and all its keys to the BizStore.
     *
     * @param dataset         the dataset to which the doc belongs
     * @param group           the group within the dataset
     * @param operation       Either BizStoreOperation.STO or .STK
     * @param payload         a byte[] encoding the document to be stored
     * @param ukeyAlias       the alias of a unique key of the document;
     *                        "" or Null indicates 'no key'
     * @param ukeyVal         the value of the unique key identified in the previous
     *                        argument.
     * @throws BizProcException an instance
     **/
    public SingleBzStStoreOperation(
        final String dataset,
        final String group,
        final String operation,
        final byte[] payload,
        final String ukeyAlias,
        final String ukeyVal)
        throws BizProcException {

        // Passes history depth 0, which adjustStorageHistoryDepth raises to the current global
        // depth, and a fixed initiator string used only for logging.
        this(
            dataset,
            group,
            operation,
            payload,
            ukeyAlias,
            ukeyVal,
            0,
            "[----]B1iP_BizProcessor");
    }

    /**
     * Constructor.
     * The flow to Store/StoreByKey a document and all its keys to the BizStore.
     *
     * @param dataset         the dataset to which the doc belongs
     * @param group           the group within the dataset
     * @param operation       Either BizStoreOperation.STO or .STK
     * @param payload         a byte[] encoding the document to be stored
     * @param ukeyAlias       the alias of a unique key of the document;
     *                        "" or Null indicates 'no key'
     * @param ukeyVal         the value of the unique key identified in the previous
     *                        argument.
     * @param docHistoryDepth the minimum number of versions of this document to keep
     * @param initiator       list of components taking initial part in the store operation;
     *                        intended only for logging purposes
     * @throws BizProcException an instance
     **/
    public SingleBzStStoreOperation(
        final String dataset,
        final String group,
        final String operation,
        final byte[] payload,
        final String ukeyAlias,
        final String ukeyVal,
        final int docHistoryDepth,
        final String initiator)
        throws BizProcException {

        // The requested depth is clamped before the base class stores it, so every store keeps at
        // least the global depth and at most maxHistoryDepth versions.
        super(
            dataset,
            group,
            operation,
            payload,
            "",
            true,
            false,
            adjustStorageHistoryDepth(docHistoryDepth),
            initiator);

        // Runs after super, so an operation other than STO or STK is rejected only after base
        // construction; the unique key is added only once that check passes.
        initRest(operation, ukeyAlias, ukeyVal);
        }

    /**
     * Constructor.
     * The flow to Store/StoreByKey a document and all its keys to the BizStore.
     *
     * @param dataset         the dataset to which the doc belongs
     * @param group           the group within the dataset
     * @param keyOnly         Do store key store operation without payload doc
     * @param payload         a byte[] encoding the document to be stored
     * @param docHistoryDepth the minimum number of versions of this document to keep
     * @param initiator       list of components taking initial part in the store operation;
     *                        intended only for logging purposes
     * @throws BizProcException an instance
     **/
    SingleBzStStoreOperation(
        final String dataset,
        final String group,
        final boolean keyOnly,
        final byte[] payload,
        final int docHistoryDepth,
        final String initiator)
        throws BizProcException {

        // The operation is derived from keyOnly, so it is always STO or STK. This constructor does
        // not call initRest, so no unique key definition is added here.
        super(
            dataset,
            group,
            keyOnly ? "STK" : "STO",
            payload,
            "",
            true,
            false,
            adjustStorageHistoryDepth(docHistoryDepth),
            initiator);
    }

    // helpers:

    /**
     * Performs several checks on input parameter.
     * <ol>
     *   <li>Ensures that the history depth is below a maximum value.</li>
     *   <li>Ensures that the history depth is at least the depth for all
     *       documents stored.</li>
     * </ol>
     * @param docHistoryDepth user defined minimum storage depth.
     * @return adjusted document based storage depth.
     **/
    private static int adjustStorageHistoryDepth(final int docHistoryDepth) {

        // Raises first and caps second, so the cap wins. Example with global 5 and max 10: input 2
        // gives 5, input 7 stays 7, input 20 gives 10. A negative input is raised to the global
        // depth.
        int ret = docHistoryDepth;

        if (ret < glbHistoryDepth) {

            ret = glbHistoryDepth;
            }

        if (ret > maxHistoryDepth) {

            ret = maxHistoryDepth;
            }

        return ret;
        }

    /**
     * Sets the re-usable history depth for all documents.
     * @param newDepth new history depth for all documents.
     * @return old history depth (for all documents).
     **/
    static int setGlbHistoryDepth(final int newDepth) {

        // Clamps to the range 0..maxHistoryDepth, so -3 gives 0. This keeps
        // adjustStorageHistoryDepth from ever returning a negative depth.
        int depth = newDepth;
        if (depth < 0) {

            depth = 0;
            }

        if (depth > maxHistoryDepth) {

            depth = maxHistoryDepth;
            }

        // Returns the previous value so the caller can restore it later.
        int ret = glbHistoryDepth;
        glbHistoryDepth = depth;

        return ret;
        }

    /**
      * Finishes construction.
      * @param ukeyAlias        the alias of the key defined as 'store' key
      * @param ukeyVal          the definiting value of 'store' key
      * @param operation        for state verification
      * @throws BizProcException an instance
      **/
      private void initRest(
          final String operation,
          final String ukeyAlias,
          final String ukeyVal)
          throws BizProcException {

          // verify state:

          if (   (operation.equals("STO"
              )) || operation.equals("STK"
              )) {

              // ok, continue
              }
          else {

              // Only STO and STK are valid for a store operation; anything else fails with error
              // code 64.
              throw new BizProcException(
                  64);
              }

          // set ukey definition:

          this.addKeyDefinition(
              ukeyAlias,
              true,
              ukeyVal,
              true);
          }

    // overridden hooks:

    /**
     * Returns the document ID of the 'old' document to
     * be replaced when this document is successfully writen to
     * the store.
     * @return the document ID of the 'old' document or "" if either
     *         there is no old document, or the old document
     *         ID is not yet known. Thus, the value of "" indicates
     *         that special action must be taken to find the
     *         value of the old document.
     **/
    @Override
    synchronized String getOldDocID() {

        // "" means either no old document or an ID that still has to be found; callers must treat
        // both cases the same.
        return this.oldDocId;
    }

    /**
     * Sets the document ID of the 'old' document to
     * be replaced when this document is successfully writen to
     * the store. The old doc Id may be "" which signals that
     * an unknown document ID exists for a previously existing
     * document and special measures have to be taken to identify
     * the document.
     * @param docID the document ID of the 'old' document.
     **/
    synchronized void setOldDocID(final String docID) {

        // "" is allowed and marks an existing document whose ID is not yet known.
        this.oldDocId = docID;
    }

    /**
     * Returns the new doc Id which has to be set on the
     * document of this operation. The value is calculated from
     * the old document Id with a recycling value used so that
     * the oldest variant of this document can safely be discarded.
     * @return document Id for this operation.
     **/
    @Override
    synchronized String getNewDocID() {

        // check for calculated value in cache:

        if (this.newDocId != null) {

            // Once computed, the ID stays fixed for this instance, even if setOldDocID is called
            // later.
            return this.newDocId;
            }

        // With no known old ID, a fresh ID is made, prefixed "D" for documents and "K" for
        // key-only operations.
        if (this.oldDocId.length() == 0) {

            String kind = "D";

            if (this.operation.equals("STK")) {

                kind = "K";
                }

            // Prefix plus key must be at least 29 characters, or the substring below throws. The
            // result is always 33 characters: 29 kept characters plus "0000".
            this.newDocId = kind + PseudoGUID.getPseudoGUIDSequenceKey();

            // set trailing four places to zero so there is no chance for collision
            // when adding to an existing document:

            this.newDocId = this.newDocId.substring(0, 29) + "0000";
            }
       else {

            // newly calculate new document Id:

            RingRanger.RangeInfo rInf =
                RingRanger.calculateNextRange(
                    this.oldDocId,
                    this.historyCounter,
                false);

            // The next ID is derived from the old ID and historyCounter, so the versions of one
            // document rotate through a range sized by the history depth.
            this.newDocId = rInf.prefix + rInf.newKey;
            }

        return this.newDocId;
        }

    /**
     * For this instance, and another, checks if this instance superseeds
     * the parameter instance. In this case, this means:
     * the other instance does a store operation and some, all, or more of
     * it's store key(s), will be overwritten by this instance.
     * @param other storage operation to check against.
     * @return true if this operation superseeds parameter operation.
     * <p>
     * Non-synchronized variant.
     **/
    @Override
    public boolean superseeds(final SingleBzStStoreOperation other) {

        // address some black sheep:

        if (this.isDisjunctTo(other)) {

            // stores operate on disjunct keys so never can superseed an other

            return false;
            }

        // traverse other combi-key and check if any of the keys is congruent to
        // one of keys for this operation:

        // Such checks run one at a time under the class lock, and this instance is locked only
        // inside keyDefExists, so two threads checking the same pair in opposite directions do
        // not each hold one instance while waiting for the other.
        synchronized (SingleBzStStoreOperation.class) {
        synchronized (other) {

            // The other instance is locked while its key definitions are walked. Passing true
            // restarts the iteration and false continues it, so the walk must not interleave with
            // another walk over the same instance.
            for (   KeyDefinition currDef = other.getNextKeyDefinition(true);
                    currDef != null;
                    currDef = other.getNextKeyDefinition(false)) {

                // The first non-unique key ends the search with false. This relies on unique keys
                // coming first in the iteration order.
                if (!currDef.unique) {

                    // ignore others by definition
                    // can safely return as intersection check has succeeded
                    // and there can not be another unique key on 'other':

                    return false;
                    }

                // One shared unique key is enough for this store to supersede the other store.
                if (this.keyDefExists(currDef)) {

                    return true;
                    }
                }
            }
            }

        // traversed complete combi-key and didn't find superseeding part:

        return false;
        }

    /**
     * Specialized checker.<br>
     * For this instance, and another, checks if this instance superseeds
     * the parameter instance. In this case, this means:
     * the other instance does a delete operation and some, all, or more of
     * it's store key(s), will be deleted by this instance.
     * @param other the operation to check against.
     * @return true if this operation superseeds the parameter one.
     * <p>
     * Non-synchronized and applicable only for DELD operations.
     **/
    @Override
    public synchronized boolean superseeds(final SingleBzStAccessOperation other) {

        // Only a delete access operation can be superseded by a store.
        if (!other.isDeleteOp) {

            return false;
            }

        if (this.isDisjunctTo(other)) {

            return false;
            }

        // traverse other combi-key and check if any of the keys is congruent to
        // keys for 'this' operation:

        for (   KeyDefinition currDef = this.getNextKeyDefinition(true);
                currDef != null;
                currDef = this.getNextKeyDefinition(false)) {

            // Here this instance's own keys are walked, and the first non-unique key ends the
            // check with false.
            if (!currDef.unique) {

                // ignore non-unique keys

                return false;
                }

            if (other.congruentToKeyDef(currDef)) {

                return true;
                }
            }

        return false;
        }

    // overriding hooks:

    /**
     * Overloading hook.<br>
     * Not supported.
     * @param payload          the payload document
     * @param attributes       xml encoded attributes
     * @throws BizProcException thrown
     **/
    public void addPayloadDocString(
        final String payload,
        final String attributes)
        throws BizProcException {

        // no-op
        }


    /**
     * Overloading hook.<br>
     * Not supported.
     * @param payload         the payload document
     * @param attributes      xml encoded attributes
     **/
    public void addPayloadDoc(
        final byte[] payload,
        final String attributes) {

        // noop for this class
        }


    /**
     * Creates a string describing state of the object.
     * @return a multi-line string describing content.
     **/
    @Override
    public String toString() {

        // Wraps the base description in markers so nested dumps in logs stay readable.
        StringBuffer ret = new StringBuffer("");

        ret.append("(SingleStoreOperation:");
        ret.append(crlf);
        ret.append(super.toString());
        ret.append("SingleStoreOperation)");
        ret.append(crlf);

        return ret.toString();
        }


}
