/*
 * Turns one incoming XML message into a list of store and access operations driven by a
 * persistence configuration, then renders those operations, once their results are filled in
 * elsewhere, as a bfa:persist result document. The constructor walks the configuration once and
 * registers every expression. General ones go into one shared group, payload paths go into a
 * splitter, and each store configuration gets its own key group in keySplitter, in configuration
 * order. preprocess evaluates all of these against a message and fills the operations list, and
 * postprocess walks that list through getNextOperation and serializes it. The constructor and
 * preprocess both hold the configuration's lock over their whole
 * getNextConfiguration(true)/(false) loop. The operations list and the cursor opIt are shared by
 * preprocess, postprocess, getNextOperation, getOperations and toString.
 */
package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.EncodingDeterminator;
import com.sap.b1i.utilities.FileHelper;
import com.sap.b1i.utilities.MyDOM;
import com.sap.b1i.utilities.SAXDocBase;
import com.sap.b1i.utilities.SAXDocRetriever;
import com.sap.b1i.utilities.SAXDocSplitter;
import com.sap.b1i.utilities.UtilException;
import com.sap.b1i.utilities.XMLHandler;
import com.sap.b1i.utilities.XMLHandlerSupplier;
import com.sap.b1i.utilities.XMLTagAssembler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This class processes one XML-document at a time,
 * deriving the storage/retrieval operations from it
 * and rendering their results
 *
 */

class PersistAtomDocProcessor {

    /**
     * Shared configuration; it is also the lock held while its configurations are iterated.
     */
    private PersistAtomConfiguration config;
    /**
     * When true, the decoded input document is echoed inside bfa:in_doc at the top of the rendered
     * result.
     */
    private boolean passThrough;
    /**
     * SingleBzStOperation objects in the order preprocess created them; emptied by reset.
     */
    private ArrayList operations = new ArrayList();
    /**
     * Index of the operation getNextOperation returns next; -1 means iteration has not started and
     * is treated like a reset.
     */
    private int opIt = -1;
    /**
     * Handler passed to the payload splitter at construction.
     */
    private XMLHandler gXMLHndl;
    /**
     * Input payload decoded with its detected encoding; null after reset; read by the passThrough
     * rendering and toString.
     */
    private String inDoc;

    // splitter retrieving the payload documents of store operations
    private SAXDocSplitter sDoc;
    // This BFExprGroup contains all General (apart from payloads
    // and key-values for store operations) expressions
    private BFExprGroup cfgGrp;
    // Storage operations are the only ones that can have multi-document
    // payloads. And these need a BFExprGroup per store operation to retrieve key-values.
    private ArrayList keySplitter = new ArrayList();

    /**
     * Platform line separator, used only to format toString output.
     */
    private static String crlf = System.getProperty("line.separator");

    /**
     * ctor
     */
    PersistAtomDocProcessor(PersistAtomConfiguration config, boolean passThrough) throws BizProcException {
        this.config = config;
        this.passThrough = passThrough;
        // Runs after both fields are set, because CTor reads config.nslist and iterates config.
        CTor();
    }

    private void CTor() throws BizProcException {
        gXMLHndl = new XMLHandler();
        try {
            // Splitter for store payload paths, fed with the whole input message in preprocess.
            sDoc = new SAXDocSplitter(gXMLHndl, false);
            sDoc.setNSList(this.config.nslist);

            cfgGrp = new BFExprGroup(1);
            cfgGrp.setNSList(this.config.nslist);
        } catch (UtilException e) {
            throw new BizProcException(e);
        }

        // The lock spans the whole reset-and-advance loop over the configuration.
        synchronized(this.config) {
            PersistAtomConfiguration.SingleOpConfig curr = this.config.getNextConfiguration(true);
            while (curr != null) {
                // create the BFExpressions
                cfgGrp.attachAnonymousBFExpr(curr.bfxp_dataset);
                // The dataset and group expressions of every configuration, store or access, are
                // evaluated once per message in the general group.
                cfgGrp.attachAnonymousBFExpr(curr.bfxp_group);
                if (curr.isStoreOp) {
                    // Payload expressions that start with "#" are not registered with the
                    // splitter, although preprocess still asks the splitter for a result under
                    // that same expression string.
                    if (!((PersistAtomConfiguration.SingleStoreOpConfig)curr).bfxp_payload.startsWith("#")) {
                        sDoc.addXPathTreeExpression(((PersistAtomConfiguration.SingleStoreOpConfig)curr).bfxp_payload);
                    }
                    // The keyonly expression is per configuration, not per payload document, so it
                    // is evaluated once in the general group.
                    cfgGrp.attachAnonymousBFExpr(((PersistAtomConfiguration.SingleStoreOpConfig)curr).bfxp_keyonly);
                    // Per-store key group; its position in keySplitter equals the store
                    // configuration's position among store configurations, which is how preprocess
                    // finds it through docNo.
                    BFExprGroup currGrp = new BFExprGroup(1);
                    currGrp.setNSList(this.config.nslist);
                    // For payloadChild configurations the key group's own splitter also extracts
                    // the root's first child, which preprocess later uses as the real payload.
                    if (((PersistAtomConfiguration.SingleStoreOpConfig)curr).payloadChild) {
                        SAXDocSplitter splitter = currGrp.getSplitter();
                        // here naively assume no namespace redefines on the top-element
                        splitter.addXPathTreeExpression("/*/*[1]",false);
                    }
                    PersistAtomConfiguration.SingleStoreOpConfig.KeyDefinition currK =
                        ((PersistAtomConfiguration.SingleStoreOpConfig)curr).getNextKeyDefinition(true);
                    while (currK != null) {
                        // create the BFXPGroup to evaluate key-definitions on a per-doc basis
                        currGrp.attachAnonymousBFExpr(currK.bfxp_alias);
                        currGrp.attachAnonymousBFExpr(currK.bfxp_keyval);
                        currGrp.attachAnonymousBFExpr(currK.bfxp_unique);
                        // next key definition
                        currK = ((PersistAtomConfiguration.SingleStoreOpConfig)curr).getNextKeyDefinition(false);
                    } // next key definition
                    // attach the built config Group
                    this.keySplitter.add(currGrp);
                } else {
                    // All access-operation expressions are evaluated once against the whole
                    // message in the general group.
                    cfgGrp.attachAnonymousBFExpr(((PersistAtomConfiguration.SingleAccessOpConfig)curr).bfxp_alias);
                    cfgGrp.attachAnonymousBFExpr(((PersistAtomConfiguration.SingleAccessOpConfig)curr).bfxp_operation);
                    cfgGrp.attachAnonymousBFExpr(((PersistAtomConfiguration.SingleAccessOpConfig)curr).bfxp_unique);
                    cfgGrp.attachAnonymousBFExpr(((PersistAtomConfiguration.SingleAccessOpConfig)curr).bfxp_selval1);
                    cfgGrp.attachAnonymousBFExpr(((PersistAtomConfiguration.SingleAccessOpConfig)curr).bfxp_selval2);
                    cfgGrp.attachAnonymousBFExpr(((PersistAtomConfiguration.SingleAccessOpConfig)curr).bfxp_selcond);
                    cfgGrp.attachAnonymousBFExpr(((PersistAtomConfiguration.SingleAccessOpConfig)curr).bfxp_next);
                }
                curr = this.config.getNextConfiguration(false);
            } // next SingleOpConfig
        } // unlock this.config
    }

    /**
     * @return configuration element
     */
    PersistAtomConfiguration getConfiguration() {
        return config;
    }

    /**
     * Prepare/preprocess this message
     *
     * @param inMsg the incoming Message
     * @param propsI properties associated with incoming message
     * @param initiator String identifying the initiator of store operations
     * @throws BizProcException
     */
    synchronized void preprocess(
                BizProcMessage inMsg,
                BFProperties propsI,
                BizStoreAccessor acc,
                String initiator
                )
    throws BizProcException {
        // Clears results of any previous message so the same processor can be reused message after
        // message.
        reset();
        try {
            byte[] inDocB = inMsg.getMSGPayload();
            // The detected encoding is used both to decode inDoc and as the declared encoding of
            // every extracted payload.
            EncodingDeterminator enc = new EncodingDeterminator(inDocB);
            this.inDoc = new String(inDocB,enc.getEncoding());
            // Counts store configurations, not payload documents, and is incremented once per
            // store configuration even when it yields no payload. This keeps it aligned with
            // keySplitter: for configurations store, access, store the store groups used are 0 and
            // 1.
            int docNo = 0;
            // General expressions run on the raw message bytes before any values are read through
            // retrieve1stValue.
            cfgGrp.evaluate(inDocB, propsI, null);
            // Must run before getXPathExpressionResult is asked for payload documents below.
            sDoc.process(inDocB);
            synchronized(this.config) {
                PersistAtomConfiguration.SingleOpConfig curr = this.config.getNextConfiguration(true);
                while (curr != null) {
                    // retrieve1stValue yields "" rather than null when an expression has no
                    // result.
                    String dataset = retrieve1stValue(curr.bfxp_dataset, cfgGrp);
                    String group = retrieve1stValue(curr.bfxp_group, cfgGrp);
                    if (curr.isStoreOp) {
                        // single payload-group, but possible multiple payload docs
                        String keyOnlyS = retrieve1stValue(((PersistAtomConfiguration.SingleStoreOpConfig)curr).bfxp_keyonly, cfgGrp);
                        // A numeric keyonly value sets the history depth and leaves keyOnly false.
                        // For example, "3" gives depth 3, "TRUE" gives keyOnly true and depth 0,
                        // and "" gives false and 0.
                        boolean keyOnly = false; int historyDepth = 0;
                        try {
                            historyDepth = Integer.parseInt(keyOnlyS);
                        } catch (NumberFormatException ex) {
                            if (keyOnlyS.equalsIgnoreCase("true")) keyOnly = true;
                        }
                        SAXDocBase.ResultIterator res =
                            sDoc.getXPathExpressionResult(((PersistAtomConfiguration.SingleStoreOpConfig)curr).bfxp_payload);
                        if (res.hasNext()) {
                            // The same key group is reused for every payload document of this
                            // configuration, so each evaluate call replaces the previous
                            // document's key results.
                            BFExprGroup currGrp = (BFExprGroup)keySplitter.get(docNo);
                            while (res.hasNext()) {
                                SAXDocRetriever.ResultPlusNSList rpnl = (SAXDocRetriever.ResultPlusNSList)res.next();
                                StringBuffer payload = rpnl.result;
                                // create XML Message
                                payload = mkXMLMsg(payload, enc.getEncoding());

                                byte[] plB = SingleBzStOperation.binarize(payload.toString());
                                // evaluate the key expressions on this payload
                                currGrp.evaluate(plB, propsI, null);
                                // if only the first child of the root is the real payload, extract it:
                                if (((PersistAtomConfiguration.SingleStoreOpConfig)curr).payloadChild) {
                                    SAXDocSplitter splitter = currGrp.getSplitter();
                                    // now check for real return:
                                    SAXDocBase.ResultIterator realPl =
                                        splitter.getXPathExpressionResult("/*/*[1]");
                                    // Without a first child of the root, the loop over this
                                    // configuration's payload documents ends, and no operation is
                                    // created for this document or any later one.
                                    if (!realPl.hasNext()) break;
                                    SAXDocRetriever.ResultPlusNSList rpnl2 = (SAXDocRetriever.ResultPlusNSList)realPl.next();
                                    StringBuffer realPlS = rpnl2.result;
                                    // create XML Message
                                    realPlS = mkXMLMsg(realPlS, enc.getEncoding());
                                    // The stored payload becomes the root's first child, wrapped
                                    // in its own XML declaration.
                                    plB = SingleBzStOperation.binarize(realPlS.toString());
                                }
                                SingleBzStStoreOperation currOp =
                                    new SingleBzStStoreOperation(dataset, group, keyOnly, plB, historyDepth, initiator);
                                // The operation is added before its key definitions; keys are
                                // attached to the same object afterwards.
                                this.operations.add(currOp);
                                // add key definitions
                                // now run through possible additional key definitions
                                PersistAtomConfiguration.SingleStoreOpConfig.KeyDefinition currK =
                                    ((PersistAtomConfiguration.SingleStoreOpConfig)curr).getNextKeyDefinition(true);
                                while (currK != null) {
                                    // retrieve values
                                    String alias = retrieve1stValue(currK.bfxp_alias, currGrp);
                                    // Each value becomes its own key definition; alias "order"
                                    // with values ["1","2"] adds two definitions sharing alias and
                                    // uniqueness.
                                    String[] keyvals = retrieveValues(currK.bfxp_keyval, currGrp);
                                    String unique = retrieve1stValue(currK.bfxp_unique, currGrp);
                                    // An empty alias, meaning the expression had no result, adds
                                    // no keys for this definition.
                                    if (alias.length() > 0) {
                                        // add key multiply for multiple values
                                        int instances = keyvals.length;
                                        for (int i=0;i<instances;i++) {
                                            currOp.addKeyDefinition(alias, unique, keyvals[i], currK.pKey);
                                        }
                                    }
                                    // next key definition
                                    currK = ((PersistAtomConfiguration.SingleStoreOpConfig)curr).getNextKeyDefinition(false);
                                }
                            } // next payload doc
                        } // there are results from SAXDocSplitter
                        // Incremented at the end of each store configuration so the next one picks
                        // the next key group.
                        docNo++;
                    } else {
                        String alias = retrieve1stValue(((PersistAtomConfiguration.SingleAccessOpConfig)curr).bfxp_alias, cfgGrp);
                        String operation = retrieve1stValue(((PersistAtomConfiguration.SingleAccessOpConfig)curr).bfxp_operation, cfgGrp);
                        String unique = retrieve1stValue(((PersistAtomConfiguration.SingleAccessOpConfig)curr).bfxp_unique, cfgGrp);
                        String selval1 = retrieve1stValue(((PersistAtomConfiguration.SingleAccessOpConfig)curr).bfxp_selval1, cfgGrp);
                        String selval2 = retrieve1stValue(((PersistAtomConfiguration.SingleAccessOpConfig)curr).bfxp_selval2, cfgGrp);
                        String selcond = retrieve1stValue(((PersistAtomConfiguration.SingleAccessOpConfig)curr).bfxp_selcond, cfgGrp);
                        String next = retrieve1stValue(((PersistAtomConfiguration.SingleAccessOpConfig)curr).bfxp_next, cfgGrp);
                        // The general expressions were already evaluated for every configuration,
                        // so skipping here only drops the operation.
                        if (operation.length() == 0) {
                            // skip if no operation given
                            curr = this.config.getNextConfiguration(false);
                            continue;
                        }
                        // A leading "-" means descending order; "-5" gives ascending false and
                        // maxCount 5, while "5" gives ascending true and maxCount 5.
                        boolean ascending = true;
                        if (next.startsWith("-")) {
                            ascending = false;
                            next = next.substring(1);
                        }
                        // An empty next value gives maxCount 0 (no limit); a non-numeric one throws
                        // NumberFormatException, which is not wrapped into BizProcException.
                        int maxCount = (next.length() == 0) ? 0 : Integer.parseInt(next);
                        int historyVers = 0;
                        // For HIS a numeric unique value is a version count; "4" gives historyVers
                        // 4 and unique "true", and a non-number keeps unique with historyVers 0.
                        if (operation.equals("HIS")) {
                            try {
                                historyVers = Integer.parseInt(unique);
                                unique = "true";
                            } catch (NumberFormatException ex) {
                                // not a number: keep unique as given
                            }
                        }

                        SingleBzStAccessOperation currOp =
                            new SingleBzStAccessOperation(dataset, group, operation, alias, unique,
                                            selval1, selval2, selcond, maxCount, ascending, historyVers);
                        this.operations.add(currOp);
                    } // store or access
                    curr = this.config.getNextConfiguration(false);
                } // next configuration
            } // unlock this.config
        } catch (UtilException ex) {
            // Utility, storage and encoding failures all surface to callers as BizProcException.
            throw new BizProcException(ex);
        } catch (BMException ex) {
            throw new BizProcException(ex);
        } catch (UnsupportedEncodingException ex) {
            throw new BizProcException(ex);
        }
    }

    /**
     * Render result of this document and return it
     *
     * @return byte[] for the msg-payload that shall be forwarded on to the next point
     * @throws BizProcException
     */
    synchronized byte[] postprocess() throws BizProcException {
        // Renders whatever operations preprocess built, including results added to them after
        // preprocess.
        XMLTagAssembler res = mkResultDocBase();
        String resStr = res.getResult().toString();
        try {
            // determine encoding
            EncodingDeterminator enc = new EncodingDeterminator(resStr);
            // render
            byte[] resByte = resStr.getBytes(enc.getEncoding());
            return resByte;
        } catch (UnsupportedEncodingException ex) {
            throw new BizProcException(ex);
        }
    }

    private XMLTagAssembler mkResultDocBase() throws BizProcException {
        XMLTagAssembler root =
            new XMLTagAssembler("bfa:persist", "UTF-8", "xmlns:bfa=\"urn:com.sap.b1i.bizprocessor:bizatoms\"", 100);
        root.appendAttribute("schemaversion", "1.0");
        if (passThrough) {
            XMLTagAssembler in_doc = root.attachTag("bfa:in_doc");
            // inDoc is appended as raw markup, not escaped content.
            in_doc.appendTag(inDoc);
            in_doc.close();
        } // in passThrough mode
        mkResultBody(root);
        root.close();
        return root;
    }

    private void mkResultBody(XMLTagAssembler docBase) throws BizProcException {
        // Restarts the shared cursor, so the whole list is rendered each time whatever a previous
        // iteration left.
        SingleBzStOperation curr = this.getNextOperation(true);
        while (curr != null) {
            if (curr.isStoreOp) {
                evalSingleStoreOp((SingleBzStStoreOperation)curr, docBase);
            } else {
                evalSingleAccessOp((SingleBzStAccessOperation)curr, docBase);
            }
            curr = this.getNextOperation(false);
        }
    }

    private void evalSingleStoreOp(SingleBzStStoreOperation op, XMLTagAssembler docBase) throws BizProcException {
        XMLTagAssembler store_op = docBase.attachTag("bfa:store_op");
        store_op.appendAttribute("dataset", op.dataset);
        store_op.appendAttribute("group", op.group);
        // The keyonly attribute is derived from the operation code STK, not from a separate flag.
        store_op.appendAttribute("keyonly", (op.operation.equals("STK")) ? "true" : "false");
        // historyCounter here is the history depth read from a numeric keyonly value in
        // preprocess.
        store_op.appendAttribute("history-depth", ""+op.historyCounter);
        XMLTagAssembler virtual_doc = store_op.attachTag("bfa:virtual_doc");
        // the payload is itself an XML document, so it is appended as raw markup
        virtual_doc.appendTag(op.getPayloadDocString(0));
        virtual_doc.close();
        // opKind 0 renders each key as a bfa:xkey_def element.
        dumpKeyDefinitions(op, store_op, 0);
        store_op.close();
    }

    private void evalSingleAccessOp(SingleBzStAccessOperation op, XMLTagAssembler docBase) throws BizProcException {
        // opKind 1 is the default key-value style; 2 covers DSS and GRP, which list plain names; 3
        // covers ALS, which lists aliases with their uniqueness.
        int opKind = 1;
        if (op.operation.equals("DSS") || op.operation.equals("GRP")) {
            opKind = 2;
        } else if (op.operation.equals("ALS")) {
            opKind = 3;
        }
        XMLTagAssembler access_op = docBase.attachTag("bfa:access_op");
        // DSS blanks the dataset; DSS and GRP blank the group; DSS, GRP and ALS blank alias and
        // unique.
        if (op.operation.equals("DSS")) {
            access_op.appendAttribute("dataset", "");
        } else {
            access_op.appendAttribute("dataset", op.dataset);
        }
        if (opKind == 2) {
            access_op.appendAttribute("group", "");
        } else {
            access_op.appendAttribute("group", op.group);
        }
        if (opKind == 2 || opKind == 3) {
            access_op.appendAttribute("alias", "");
            access_op.appendAttribute("unique", "");
        } else {
            access_op.appendAttribute("alias", op.alias);
            if (op.operation.equals("HIS")) {
                // For HIS the unique attribute carries the history count instead of a boolean.
                access_op.appendAttribute("unique", ""+op.historyCounter);
            } else {
                access_op.appendAttribute("unique", op.unique?"true":"false");
            }
        }
        access_op.appendAttribute("operation", op.operation);
        access_op.appendAttribute("selval1", op.selval1);
        access_op.appendAttribute("selval2", op.selval2);
        access_op.appendAttribute("selcond", op.selcond);
        // Reproduces the input's next form: descending with 5 renders "-5", and an unlimited count
        // renders "0".
        String nextFlag = "";
        if (!op.ascending) nextFlag = "-";
        access_op.appendAttribute("next", nextFlag+ "" + op.maxCount);
        // Any key definition makes this a key listing; dumpKeyDefinitions restarts the key
        // iteration itself, so this probe does not skip the first key.
        SingleBzStOperation.KeyDefinition cDef = op.getNextKeyDefinition(true);
        if (cDef != null) {
            // this is a query on keys. we dump the keys:
            XMLTagAssembler out_doc = access_op.attachTag("bfa:out_doc");
            dumpKeyDefinitions(op, out_doc, opKind);
            out_doc.close();
        } else {
            // standard dump
            int i = op.getPayloadCount();
            // Otherwise one bfa:out_doc is written per result payload, each carrying name, size,
            // storage stamp and initiator.
            for (int j = 0; j < i; j++) {
                String rDoc = op.getPayloadDocString(j);
                XMLTagAssembler out_doc = access_op.attachTag("bfa:out_doc");
                out_doc.appendAttribute("name", op.getPayloadName(j));
                long size = op.getPayloadLength(j);
                out_doc.appendAttribute("size", ""+size);
                out_doc.appendAttribute("stored", op.getStorageStamp(j));
                out_doc.appendAttribute("initiator", op.getInitiator(j));
                if (op.operation.equals("HIS")) {
                    out_doc.appendAttribute("history-count", ""+op.historyCounter);
                }
                // A null document still yields an out_doc carrying only the attributes.
                if (rDoc != null) {
                    out_doc.appendTag(rDoc);
                }
                out_doc.close();
            }
        }
        access_op.close();
    }

    /**
     * opKind selects the form: 0 gives xkey_def and 1 gives keyval, both with alias, keyval and
     * unique attributes; 2 gives name with the key value as content; 3 gives name with the alias
     * as content and a unique attribute. Any other opKind renders nothing.
     */
    private void dumpKeyDefinitions(SingleBzStOperation op, XMLTagAssembler base, int opKind) {
        SingleBzStOperation.KeyDefinition currDef = op.getNextKeyDefinition(true);
        while (currDef != null) {
            // render current
            if (opKind == 0) {
                XMLTagAssembler xkey_def = base.attachTag("bfa:xkey_def");
                xkey_def.appendAttribute("alias", currDef.alias);
                xkey_def.appendAttribute("keyval", currDef.keyval);
                xkey_def.appendAttribute("unique", currDef.unique?"true":"false");
                xkey_def.close();
            } else if (opKind == 1) {
                XMLTagAssembler keyval = base.attachTag("bfa:keyval");
                keyval.appendAttribute("alias", currDef.alias);
                keyval.appendAttribute("keyval", currDef.keyval);
                keyval.appendAttribute("unique", currDef.unique?"true":"false");
                keyval.close();
            } else if (opKind == 2) {
                XMLTagAssembler keyval = base.attachTag("bfa:name");
                keyval.appendContent(currDef.keyval);
                keyval.close();
            } else if (opKind == 3) {
                XMLTagAssembler keyval = base.attachTag("bfa:name");
                keyval.appendAttribute("unique", currDef.unique?"true":"false");
                keyval.appendContent(currDef.alias);
                keyval.close();
            }
            // next
            currDef = op.getNextKeyDefinition(false);
        }
    }

    /**
     * Returns "" when the expression is unknown to the group or has no results, so callers can use
     * length() without null checks.
     */
    private String retrieve1stValue(String currBFXp, BFExprGroup currGrp) {
        BFExprGroup.BFExpression currEx = currGrp.getBFExpr(currBFXp);
        if (currEx == null) return "";
        String[] retVal = currEx.getResults();
        if (retVal == null) return "";
        if (retVal.length < 1) return "";
        return retVal[0];
    }

    /**
     * Like retrieve1stValue but returns every result, or a new empty array in the same cases, so
     * callers can loop without null checks.
     */
    private String[] retrieveValues(String currBFXp, BFExprGroup currGrp) {
        String[] dummy = new String[0];
        BFExprGroup.BFExpression currEx = currGrp.getBFExpr(currBFXp);
        if (currEx == null) return dummy;
        String[] retVal = currEx.getResults();
        if (retVal == null) return dummy;
        if (retVal.length < 1) return dummy;
        return retVal;
    }

    /**
     * Get iterator next operation
     *
     * @param reset do we want to start from the beginning
     * @return SingleBzStOperation result-operation
     */
    synchronized SingleBzStOperation getNextOperation(boolean reset) {
        // The cursor is shared by every caller, so mkResultBody and toString each restart it from
        // the first operation.
        if (reset || this.opIt ==  -1) this.opIt = 0;
        // Past the end this keeps returning null until a reset.
        if (this.opIt >= this.operations.size()) return null;
        SingleBzStOperation next = (SingleBzStOperation)this.operations.get(this.opIt);
        this.opIt++;
        return next;
    }

    /**
     * @return array result operations
     */
    synchronized SingleBzStOperation[] getOperations() {
        SingleBzStOperation[] opArray = new SingleBzStOperation[this.operations.size()];
        // Passing a typed array makes toArray return SingleBzStOperation[] instead of Object[].
        opArray = (SingleBzStOperation[])this.operations.toArray(opArray);
        return opArray;
    }

    synchronized void reset() {
        // Key groups and expression groups are kept; only per-message state is cleared.
        this.operations.clear();
        this.opIt = -1;
        this.inDoc = null;
    }

    @Override
    public synchronized String toString() {
        StringBuffer ret = new StringBuffer("");
        ret.append("(PersistAtomDocProcessor:");ret.append(crlf);
        ret.append("configuration:");ret.append(crlf);
        ret.append(this.config.toString());
        ret.append("General BFExprGroup:");ret.append(crlf);
        ret.append(this.cfgGrp.toString());
        if (this.inDoc != null) {
            ret.append("inDoc:");ret.append(crlf);
            ret.append(this.inDoc);ret.append(crlf);
        }
        ret.append("operations:");ret.append(crlf);
        // Iterating here leaves the shared cursor past the last operation.
        SingleBzStOperation curr = this.getNextOperation(true);
        while (curr != null) {
            ret.append(curr.toString());
            curr = this.getNextOperation(false);
        }
        ret.append("Specific Store-operation BFExprGroups:");ret.append(crlf);
        // Lists the per-store key groups in configuration order.
        for (int i=0;i<this.keySplitter.size();i++) {
            BFExprGroup currGrp = (BFExprGroup)this.keySplitter.get(i);
            ret.append(currGrp.toString());
        }
        ret.append("PersistAtomDocProcessor)");ret.append(crlf);
        return ret.toString();
    }

    /**
     * Prefixes a fragment with an XML declaration; with encoding "UTF-8" and markup "<a/>" it
     * returns <?xml version="1.0" encoding="UTF-8"?><a/>. The capacity adds 100 characters of room
     * for the declaration.
     */
    private StringBuffer mkXMLMsg(StringBuffer markup, String encoding) {
        StringBuffer ret = new StringBuffer(markup.length()+100);
        ret.append("<?xml version=\"1.0\" encoding=\"");
        ret.append(encoding);
        ret.append("\"?>");
        ret.append(markup.toString());
        return ret;
    }

    /**
     * Supplier that loads no documents, returning null, and handles no commands, returning false.
     */
    public static class TestSupplier implements XMLHandlerSupplier {
        public byte[] loadDocument(String uri, String base, StringBuffer nuri) {
            return null;
        }

        public boolean handleCmd(String command, String arguments) throws Throwable {
            return false;
        }
    }

    /**
     * Command-line driver. It builds a configuration from the first persist element of the
     * bfdefinition namespace in the config file, preprocesses the input file, puts made-up results
     * into the access operations, and writes the rendered result to the output file.
     */
    public static void main_(String[] args) {
        if (args.length != 4) {
            System.out.println("Usage: PersistAtomDocProcessor <InDocFile> <ConfigDocFile> <outDocFile> <BFProperties>");
            return;
        }
        byte[] inDoc = FileHelper.readFile(args[0]);
        byte[] configDoc = FileHelper.readFile(args[1]);
        BFProperties inProps = new BFProperties();
        inProps.setProperties(args[3], true);
        try {
            BizProcMessage inMsg = new BizProcMessage(inDoc, "xml");
            BizProcMessage configMsg = new BizProcMessage(configDoc, "xml");
            Document doc = configMsg.getXMLDOMPayload(null);
            Node persist = MyDOM.get1stElementByTagNameNS(doc, "urn:com.sap.b1i.bizprocessor:bfdefinition", "persist");
            PersistAtomConfiguration testConfig = new PersistAtomConfiguration(persist);
            System.out.println(testConfig.toString());
            PersistAtomDocProcessor testDoc = new PersistAtomDocProcessor(testConfig, true);
            // Runs with a null store accessor.
            testDoc.preprocess(inMsg, inProps, null, "[----]B1iP_BizProcessor");
            SingleBzStOperation sOp = testDoc.getNextOperation(true);
            while (sOp != null) {
                if (sOp.isStoreOp) {
                    SingleBzStStoreOperation sStOp =
                        (SingleBzStStoreOperation)sOp;
                } else {
                    SingleBzStAccessOperation sAcOp =
                        (SingleBzStAccessOperation)sOp;
                    // Key queries get two artificial key definitions so postprocess renders a key
                    // listing; other access operations get the config document as a payload so
                    // postprocess renders an out_doc.
                    if (sAcOp.operation.equals("KEY") ||
                        sAcOp.operation.equals("K4U") ||
                        sAcOp.operation.equals("K4D")) {
                        sAcOp.addKeyDefinition("artificial", true, "this_is_testdata_only");
                        sAcOp.addKeyDefinition("artificial", false, "just_another_testdata");
                    } else {
                        sAcOp.addPayloadDoc(configDoc, "", "");
                    }
                }
                sOp = testDoc.getNextOperation(false);
            }
            System.out.println(testDoc.toString());
            byte[] ret = testDoc.postprocess();
            FileHelper.writeFile(args[2], ret);
        } catch (BMException ex) {
            ex.printStackTrace(System.out);
        } catch (BizProcException ex) {
            ex.printStackTrace(System.out);
        }
    }
}
