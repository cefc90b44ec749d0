package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.LRUCachePoolItem;

import java.util.logging.Level;

/**
 * A pool entry factory implementing Validate atoms.
 * <p>
 **/
class ValidateAtFactory extends MultiDocFactory {

    /**
     * Constructor.
     * @param key         the key 'content' of the entries vended
     * @param docURI      the doc URI
     * @param provider    provider of document flows
     **/
    ValidateAtFactory(
        final String key,
        final String docURI,
        final BizFlowDocProvider provider) {

        // Entries are registered as "validate" under the given key and document URI.
        super("validate", key, docURI, provider);
        }

    /**
     * Called on getItem and cache miss.
     * <p>
     * Creates a new instance of Validate atom bound to the BzStAc
     * argument; initially it doesn't have any content since
     * setInputDocumentCount will be called after this method to
     * set the planned document count.
     * @param kwa  an instance bundling
     * - the context key & the BzStAc instance, the parameters of the atom
     * <p>
     * The BizStAc instance will stay with the atom until the next reset.
     * @throws BizProcException an instance
     * @return a new instance of Validate atom, or null if loading the schema failed.
     **/
    @Override
    LRUCachePoolItem createAtom(final KeyWithBzStAccessor kwa)
        throws BizProcException {

        // depedency in descendants always has to be switch off at end of creation:

        try {

            // Logs message "120" at FINE with the key and accessor bundle.
            BPLogger.logger.log(
                Level.FINE,
                "120",
                kwa);

            // get parameters in local notation:

            String sKey = kwa.getKey();
            // The first key string is the schema URI, which may be relative.
            String schema = kwa.getString(0);

            // transform URI to canonical form:

            BizStoreAccessor acc = kwa.getAccessor();

            // mkUnifiedURI fills this buffer with the canonical form; it becomes the schema
            // message's URI below.
            StringBuffer nuri = new StringBuffer("");

            BizStoreURI buri =
                this.mkUnifiedURI(
                    schema,
                    "",
                    nuri);

            // load schema to use as schema for validation:

            byte[] doc =
                this.loadDocument(
                    buri,
                    null,
                    acc,
                    false);

            // null is returned as the pool item; the error has already been reported by
            // loadDocument.
            if (doc == null) {

                // this indicates that loading the doc failed and error was delivered
                // to the diagnostic trace service

                return null;
                }

            // ok, have doc, put a message around, prepare atom:

            BizProcMessage schemaDoc = new BizProcMessage(doc);
            // Setting the URI lets the schema document be identified by its canonical location.
            schemaDoc.setURI(nuri.toString());

            // The accessor stays bound to the atom until its next reset.
            ValidateAtom ret =
                new ValidateAtom(
                    sKey,
                    schemaDoc,
                    acc,
                    this);

            // process dummy so atom knows current doc has been loaded:

            ret.processDummy();

            // processDummy has already run, so the atom records that the schema is loaded before
            // it is handed out.
            return ret;
            }

        // for every return switch off dependency

        finally {

            // Runs on every exit, including the null return and exceptions, so dependency
            // recording never stays switched on after creation.
            super.switchOffDepRecording();
            }
        }
}
