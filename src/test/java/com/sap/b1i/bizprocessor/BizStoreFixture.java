/*
 * Builds one shared in-memory BizStore for the test JVM and offers helpers to upload documents and
 * run flows in it. open starts the coordination service, registers an H2 database built from
 * bizstore.sql, then creates the connection, BizStoreAccessor and BizProcessor in that order, and
 * uploads bizflow.xsd. Every other helper uses the static conn, acc and bpc that open sets, so
 * open must run first. run wraps BizProcessor.process in tx, which gives each call its own job ID,
 * transaction and locks.
 */
package com.sap.b1i.bizprocessor;

import com.sap.b1i.coordservice.COSProperties;
import com.sap.b1i.coordservice.CoordService;
import com.sap.b1i.coordservice.LockClient;
import com.sap.b1i.dblayer.DBLayer;
import com.sap.b1i.utilities.PseudoGUID;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

/**
 * Test helper: one in-memory BizStore for the whole test run, joined as BizProcLauncher joins
 * it (coordination service, DBLayer, BizStoreAccessor, BizProcessor), with bizflow.xsd uploaded.
 **/
class BizStoreFixture {

    /**
     * Set once by open and shared by every subclass; a non-null value marks the fixture as ready.
     */
    static DBLayer.DBConnection conn;
    static BizStoreAccessor acc;
    static BizProcessor bpc;

    static synchronized void open() throws Exception {
        // Later calls from the @BeforeAll methods of other test classes return here, so the store
        // and its schema are created only once.
        if (conn != null)
            return;
        CoordService.operate(new COSProperties(), true);
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, and
        // INIT runs the schema script when a connection is made.
        DBLayer.registerRDBMS("org.h2.Driver",
            "jdbc:h2:mem:bst;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:bizstore.sql'",
            "BIZSTORE", "BIZSTORE", "");
        conn = DBLayer.getDBConnection();
        acc = new BizStoreAccessor(conn);
        bpc = new BizProcessor(acc);
        // The upload goes through run, so acc and bpc must already be set above.
        upload("/com.sap.b1i.system/xsd/bizflow.xsd", Files.readAllBytes(Paths.get("conf/bizflow.xsd")), "xsd");
    }

    /** Reads a file of src/test/resources. **/
    static byte[] res(final String name) throws Exception {
        return Files.readAllBytes(Paths.get("src/test/resources", name));
    }

    /** Uploads a document through the upload path, as the launcher does. **/
    static void upload(final String uri, final byte[] data, final String plType) throws Exception {
        BizProcMessage msg = new BizProcMessage(data, plType);
        msg.setBFProperties(new BFProperties("uri=" + uri, false));
        run(BizProcessorConstants.BP_BF_UPLOAD, msg);
    }

    /** Uploads the test resource path under /test/<group>/<file name>; the type is its extension. **/
    static void uploadRes(final String group, final String path) throws Exception {
        // Group "pltype" and path "pltype/copy.xsl" give the URI /test/pltype/copy.xsl with type
        // xsl. For a path without '/', lastIndexOf returns -1, so the whole path is used as the
        // file name.
        upload("/test/" + group + "/" + path.substring(path.lastIndexOf('/') + 1), res(path),
            path.substring(path.lastIndexOf('.') + 1));
    }

    /**
     * Runs the job in a transaction of its own as BizProcLauncher.execFlow does: commit on
     * success, rollback and rethrow on error.
     **/
    static synchronized <T> T tx(final Callable<T> job) throws Exception {
        // A fresh job ID keys both the lock object and the transaction. The finally block releases
        // the job's locks whether the job commits or fails.
        String jobID = PseudoGUID.getPseudoGUIDSequenceKey();
        LockClient.JobIDLockObject locks = LockClient.getJobIDLockObject(jobID);
        try {
            acc.startTransaction(jobID);
            try {
                T ret = job.call();
                // The accessor's transaction is ended before the connection commits, or before it
                // rolls back in the error branch.
                acc.endTransaction(true);
                conn.Commit();
                return ret;
            }
            catch (Exception ex) {
                acc.endTransaction(false);
                conn.Rollback();
                // The original exception is rethrown after the rollback so the test sees the real
                // failure.
                throw ex;
            }
        }
        finally {
            locks.releaseJobLocks();
        }
    }

    /** Runs a flow in its own transaction; gives its outputs. **/
    static BizProcMessage[] run(final String flow, final BizProcMessage in) throws Exception {
        return tx(() -> {
            bpc.process(flow, in);
            // Outputs are read inside the same synchronized transaction, right after process,
            // while the shared bpc still holds the results of this run.
            BizProcMessage[] out = new BizProcMessage[bpc.getCardinality()];
            for (int i = 0; i < out.length; ++i)
                out[i] = bpc.getOutput(i);
            return out;
        });
    }

    /** Runs a flow on an input given as text of a payload type; gives the outputs' texts. **/
    static String[] runText(final String flow, final String input, final String plType, final String props)
        throws Exception {
        // The input is encoded as UTF-8 and the outputs are decoded as UTF-8, whatever the payload
        // type.
        BizProcMessage in = new BizProcMessage(input.getBytes("UTF-8"), plType);
        in.setBFProperties(new BFProperties(props, false));
        BizProcMessage[] out = run(flow, in);
        String[] ret = new String[out.length];
        for (int i = 0; i < out.length; ++i)
            ret[i] = new String(out[i].getMSGPayload(), "UTF-8");
        return ret;
    }
}
