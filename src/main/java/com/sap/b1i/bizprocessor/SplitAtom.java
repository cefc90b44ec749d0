package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.EncodingDeterminator;
import com.sap.b1i.utilities.SAXDocBase;
import com.sap.b1i.utilities.SAXDocRetriever;
import com.sap.b1i.utilities.SAXDocSplitter;
import com.sap.b1i.utilities.UtilException;
import com.sap.b1i.utilities.XMLHandler;
import com.sap.b1i.utilities.XMLTagAssembler;

import java.util.Vector;

/**
 * Unbinder atom.
 **/
class SplitAtom extends BizAtom {

    // genericity:

    /** link to data carried into the atom. **/
    private BizProcMessage gDataIn = null;

    /**
      * Link to vector of (one more) data messages carried out of the atom.
      * In case of an error, there is only a single entry holding the
      * error message.
      **/
    private Vector gDataOut = null;

    /** Number of data instances carried out. **/
    private int gCardinality = 0;

    // details:

    /** The expression defining elements on which the processor will synchronize. **/
    private String XPathExpr;

    /** List of namespaces when split expression has namespaces **/
    private String nsList;

    /** Common part that should also be added to a splitted document **/
    private String commonPart;

    /** Local xml document handler **/
    private XMLHandler gXMLHndl = null;

    /** Splitter object **/
    private SAXDocSplitter sDoc = null;

    /**
      * Constructor.
      * Normaly called using a factory with an argument list resolved
      * against the cache.
      * @param key         the key of the atom
      * @param XPathExpr   the expression selecting the parts to split off
      * @param common      the expression selecting the common part; may be ""
      * @param nsList      list of namespaces used in the expressions
      * @throws BizProcException an instance
      **/
    SplitAtom(final String key,
              final String XPathExpr,
              final String common,
              final String nsList
    ) throws BizProcException {

        // The key is passed to the base class unchanged.
        super(AtomDefn.SPLIT, key);

        this.nsList = nsList;
        this.XPathExpr = XPathExpr;
        this.commonPart = common;

        // initialize XMLHandler

        gXMLHndl = new XMLHandler();

        try {
            // One splitter is built per atom and reused by every later process call, so the
            // expressions registered here hold for the atom's whole lifetime.
            sDoc = new SAXDocSplitter(gXMLHndl, false);
        }
        catch (UtilException ex) {
            throw new BizProcException(ex);
        }

        // The namespace list is set before the expressions are added, because the expressions may
        // use its prefixes.
        sDoc.setNSList(nsList);
        // add the expression that should be used for unbind the combined document
        sDoc.addXPathExpression(XPathExpr);
        // add expression that should be added to the appendable document
        if (common.length() > 0) {
            // The common expression is registered only when it is non-empty; process checks the
            // same condition before querying it.
            sDoc.addXPathExpression(common);
        }
    }

    /**
      * Accepts a message to carry-in into the atom by this call.
      * @param data      the message to build on the atom
      * @param index     the action index controlled by this message
      * @throws BizProcException an instance
      **/
    @Override
    void addInput(
        final BizProcMessage data,
        final String index,
        final BizStoreAccessor acc)
        throws BizProcException {

        // Only the most recent input is kept, so an earlier message given to this atom is
        // overwritten.
        this.gDataIn = data;
    }

    /**
     * Supplies number of parts data generated for this atom.
     * This call must deliver a meaningful number only after the last 'addInput' call.
     * <p>
     * It is the responsibility of the caller to get all the pieces.
     * @return number of parts built for this atom.
     **/
    @Override
    int getCardinality() {

        return this.gCardinality;
    }

    /**
      * Supplies the's Atom's result.
      * @param index the index of the entry controlled by the data piece
      *               extracted here
      * @param acc   the document store accessor.
      * @throws BizProcException an instance
      * @return the data or error message, an instance.
      **/
    @Override
    BizProcMessage getOutput(
        final int index,
        final BizStoreAccessor acc)
        throws BizProcException {

        try {
            // An index outside 0..cardinality-1 is reported as a BizProcException rather than a
            // runtime exception.
            return (BizProcMessage)this.gDataOut.elementAt(index);
        }
        catch (ArrayIndexOutOfBoundsException ex) {
            throw new BizProcException(ex);
        }
    }

    /**
     * Indicates that atom may return more than one id chunk at
     * getOutput time (basically for the root atom).
     * @return true
     **/
    @Override
    boolean hasMCOnOutput() {

        return true;
    }

    /**
      * Performs the action on the data collected in a Vector.
      * Sets the result's index as within key of failure to indicate
      * the oldest data item at which the operation failed.
      * @param acc the store accessor, may be null
      * @param isProtected true if the atom is handled in-protected mode.
      *                    (which it always is for this atom since it
      *                    may buffer messages but controls them
      *                    in-protected)
      * @throws BizProcException an instance
      **/
    @Override
    void process(
        final BizStoreAccessor acc,
        final boolean isProtected)
        throws BizProcException {

        try {

            this.setProtected(isProtected);

            // The encoding is detected from the raw input bytes and reused in the prolog of
            // plainly extracted parts.
            byte[] inFile = this.gDataIn.getMSGPayload();
            EncodingDeterminator enc = new EncodingDeterminator(inFile);

            sDoc.process(inFile);

            SAXDocBase.ResultIterator res = sDoc.getXPathExpressionResult(XPathExpr);
            // Cardinality comes from the match count before iteration. When there is no match it
            // is bumped to 1 below.
            this.gCardinality = res.getElemCount();
            this.gDataOut = new Vector();

            String commonDoc = new String("");
            if (commonPart.length() > 0) {
                // get common part document
                SAXDocBase.ResultIterator res2 = sDoc.getXPathExpressionResult(commonPart);
                // Only the first match of the common expression is used; further matches are
                // ignored.
                if (res2.hasNext()) {
                    SAXDocRetriever.ResultPlusNSList nsl = (SAXDocRetriever.ResultPlusNSList) res2.next();
                    commonDoc =  nsl.result.toString();
                }
            }

            // if nothing was found, deliver an empty document back
            // so that nothing breaks on this point
            // may be there is nothing to split is not a severe event

            if (gCardinality == 0) {

                // With zero matches, one empty message is emitted so that getOutput(0) still
                // succeeds and cardinality is 1.
                BizProcMessage oMsg = new BizProcMessage();
                this.gDataOut.add(oMsg);
                gCardinality++;
            }

            while (res.hasNext()) {

                SAXDocRetriever.ResultPlusNSList nsl = (SAXDocRetriever.ResultPlusNSList) res.next();
                StringBuffer doc = nsl.result;

                if (commonPart.length() == 0) {

                    // only add extracted document plain

                    this.gDataOut.add(new BizProcMessage(mkXMLMsg(doc, enc.getEncoding()), "xml"));
                }
                else {

                    // encapsulate document by tags in a temporary document to append common part

                    XMLTagAssembler xmlT = new XMLTagAssembler(
                            "bfa:split",
                            "UTF-8",
                            "xmlns:bfa=\"urn:com.sap.b1i.bizprocessor:bizatoms\" schemaversion=\"1.0\"",
                            10000);

                    // When a common part exists, each part is wrapped in a UTF-8 bfa:split root
                    // together with the common part, instead of getting the input's encoding
                    // prolog.
                    if (!xmlT.appendTree(doc.toString()))
                        throw new BizProcException(
                                "Split: Problem to append extracted part to dest-document!");

                    // append common part

                    if (!xmlT.appendTree(commonDoc))
                        throw new BizProcException(
                                "Split: Problem to append common part to dest-document!");

                    xmlT.close();

                    // add document completed

                    this.gDataOut.add(new BizProcMessage(
                            xmlT.getResult(),
                            "xml"));
                }

            }
        }
        catch (UtilException ex) {
            throw new BizProcException(ex);
        }
        finally {

            // The base process step runs on success and on failure alike.
            super.process();
        }
    }

    /**
      * Resets the internal data to reach a fresh start.
      **/
    @Override
    void reset() {

        // The splitter and its expressions are kept, so the pooled atom can be reused with new
        // input.
        this.gDataIn = null;
        this.gDataOut = null;
        this.gCardinality = 0;
    }

    /**
     * Adds XML prolog
     * @param markup the markup string to transcode
     * @param encoding encoding of the data in output buffer.
     * @return the markup preceded by the XML prolog.
     **/
    private StringBuffer mkXMLMsg(
        final StringBuffer markup,
        final String encoding) {

        // The extra 100 characters of capacity hold the XML prolog, so appending it needs no
        // reallocation.
        StringBuffer ret = new StringBuffer(markup.length() + 100);
        ret.append("<?xml version=\"1.0\" encoding=\"");
        ret.append(encoding);
        ret.append("\"?>");
        ret.append(markup.toString());

        return ret;
    }
}
