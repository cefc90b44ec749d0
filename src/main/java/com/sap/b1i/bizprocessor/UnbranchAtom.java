package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.XMLHandler;
import com.sap.b1i.utilities.XMLTagAssembler;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * Unbinder atom.
 **/
class UnbranchAtom extends BizAtom {

    // genericity:

    /**
      * Link to the (one) data message carried out of the atom.
      * In case of an error, there is only a single entry holding the
      * error message.
      **/
    private BizProcMessage gDataOut = null;

    // details:

    /** The map of input docs. **/
    private TreeMap gtreeMap = null;

    /** Local xml document handler **/
    private XMLHandler xmlHndl = null;

    /**
      * Constructor.
      * Normaly called using a factory with an argument list resolved
      * against the cache.
      * @throws BizProcException an instance
      **/
    UnbranchAtom() throws BizProcException {

        // The fixed key "*" matches the key used by UnbranchAtFactory.
        super(AtomDefn.UNBRANCH, "*");

        xmlHndl = new XMLHandler();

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

        // don't check index as this atom must not be interface adapted

        return this.gDataOut;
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

        // The map is created lazily, so after reset the first addInput starts with an empty map.
        if (this.gtreeMap == null)
            this.gtreeMap = new TreeMap();

        // TreeMap sorts the index strings lexicographically, so "10" comes before "2". A repeated
        // index replaces the earlier payload.
        this.gtreeMap.put(index, data.getMSGPayload());
        }

    /**
      * This Atom's act.
      * XML data carried in is appended to a tree assembler.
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

            // Assemble xml document
            XMLTagAssembler xmlT = new XMLTagAssembler(
                    "bfa:unbranch",
                    "UTF-8",
                    "xmlns:bfa=\"urn:com.sap.b1i.bizprocessor:bizatoms\" schemaversion=\"1.0\"",
                    10000);

            // Documents are appended in index-key order, not in arrival order.
            Iterator docItr = this.gtreeMap.values().iterator();
            while (docItr.hasNext()) {
                byte[] tmpDoc = (byte[])docItr.next();
                // A failed append aborts the whole assembly; no partial result is set.
                if (!xmlT.appendDocument(
                    tmpDoc, true))
                    throw new BizProcException("");

            }

            StringBuffer res = xmlT.getResult();
            this.gDataOut = new BizProcMessage(
                    res,
                    "xml");
        }
        finally {

            // The base process step runs even when assembly throws.
            super.process();
        }
        }

    /**
      * Incremental preparation.
      * This operation is required before incremental preparing an atom through some
      * 'addInput' calls.
      * Unbinding has no dependency on this so it may safely be ignored.
      * @param count 'planned' number of input documents (allowing to optimize the responsible
      *              atom).
      **/
    @Override
    void setInputDocumentCount(final int count) {

        }

    /**
      * Resets the internal data to reach a fresh start.
      **/
    @Override
    void reset() {

        this.gDataOut = null;
        this.gtreeMap = null;
        }

}
