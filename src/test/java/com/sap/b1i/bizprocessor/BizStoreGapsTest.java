/*
 * Exercises BizStoreAccessor directly on the shared H2 store. Each test builds store operations
 * (STO) or access operations (SEL, DEL, HIS, DSS, GRP, ALS) and executes them through job. job
 * works like the fixture's tx but takes an explicit accessor and can roll back a job that
 * succeeded. found and keys turn an executed operation's results into lists that can be compared.
 * The tests use separate groups (sel, rb, uk, lst, gc, lock, doc) so their data does not collide
 * in the one shared database.
 */
package com.sap.b1i.bizprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.b1i.coordservice.LockClient;
import com.sap.b1i.utilities.PseudoGUID;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * BizStoreAccessor on the H2 database of the shipped script: store, select, delete, rollback,
 * garbage collection, listings, the lock rules of the coordination service and the document
 * cache kept fresh through its change notifications. Everything is stored in dataset "gaps".
 **/
class BizStoreGapsTest extends BizStoreFixture {

    /**
     * Lambda target for job; it receives the accessor on which job started the transaction.
     */
    interface Work {
        void run(BizStoreAccessor a) throws Exception;
    }

    @BeforeAll
    static void setUp() throws Exception {
        open();
    }

    /** Runs the work in the transaction of a new job on the accessor, as the launcher does. **/
    static void job(final BizStoreAccessor a, final boolean commit, final Work w) throws Exception {
        // Each job gets its own ID and lock object. The locks are released in finally even after a
        // rollback, which is what lets a second job write the same key afterwards.
        String jobID = PseudoGUID.getPseudoGUIDSequenceKey();
        LockClient.JobIDLockObject locks = LockClient.getJobIDLockObject(jobID);
        try {
            a.startTransaction(jobID);
            w.run(a);
            // The accessor's transaction ends successfully in both cases. With commit false the
            // work runs but the connection is rolled back, as rolledBackStoreLeavesNothing relies
            // on.
            a.endTransaction(true);
            if (commit)
                conn.Commit();
            else
                conn.Rollback();
        }
        catch (Exception ex) {
            // A failure in the work or in endTransaction(true) ends the transaction as failed,
            // rolls back and rethrows.
            a.endTransaction(false);
            conn.Rollback();
            throw ex;
        }
        finally {
            locks.releaseJobLocks();
        }
    }

    static void tx(final SingleBzStOperation... ops) throws Exception {
        // All operations run in one committed job on the shared accessor; the assertions then read
        // the results kept by the executed operation objects.
        job(acc, true, a -> a.execMultipleOps(ops));
    }

    static SingleBzStStoreOperation sto(String group, String name, String data) throws Exception {
        return new SingleBzStStoreOperation("gaps", group, "STO", data.getBytes("UTF-8"), "unified", name, 0,
            "tester");
    }

    static SingleBzStAccessOperation op(String group, String op, String alias, String unique, String v1,
        String v2, String cond) throws Exception {
        // Arguments after the operation code: alias, uniqueness given as the text "true" or
        // "false", first and second value, and a condition. The tests use EQ, LI with a LIKE
        // pattern such as k%, and BT from v1 to v2.
        return new SingleBzStAccessOperation("gaps", group, op, alias, unique, v1, v2, cond, 0, true);
    }

    /** The names of the documents an access operation found, with their payloads. **/
    static List<String> found(SingleBzStAccessOperation op) throws Exception {
        List<String> ret = new ArrayList<>();
        for (int i = 0; i < op.getPayloadCount(); ++i)
            ret.add(op.getPayloadName(i) + "=" + op.getPayloadDocString(i));
        return ret;
    }

    /** The key values (or aliases with "|U"/"|N") a listing gave. **/
    static List<String> keys(SingleBzStAccessOperation op) {
        List<String> ret = new ArrayList<>();
        // The first call passes true and every following call passes false, until null ends the
        // listing.
        for (SingleBzStOperation.KeyDefinition k = op.getNextKeyDefinition(true); k != null;
             k = op.getNextKeyDefinition(false))
            ret.add(k.keyval.length() > 0 ? k.keyval : k.alias + (k.unique ? "|U" : "|N"));
        return ret;
    }

    @Test
    void storedDocumentsAreFoundByKeyLikeAndRangeThenDeleted() throws Exception {
        SingleBzStStoreOperation one = sto("sel", "k1", "<a>1</a>");
        one.addKeyDefinition("num", false, "10");
        SingleBzStStoreOperation two = sto("sel", "k2", "<a>2</a>");
        two.addKeyDefinition("num", false, "20");
        // Taken before the store, so the stamp, truncated to whole seconds, may be at most one
        // second earlier than this value.
        long before = System.currentTimeMillis();
        tx(one, two);

        SingleBzStAccessOperation byKey = op("sel", "SEL", "unified", "true", "k2", "", "EQ");
        // k% matches both k1 and k2; the assertion expects them in that order.
        SingleBzStAccessOperation byLike = op("sel", "SEL", "unified", "true", "k%", "", "LI");
        // The range 15 to 25 on the non-unique key num matches only k2, whose num is 20.
        SingleBzStAccessOperation byRange = op("sel", "SEL", "num", "false", "15", "25", "BT");
        tx(byKey, byLike, byRange);
        assertEquals(List.of("k2=<a>2</a>"), found(byKey));
        assertEquals(List.of("k1=<a>1</a>", "k2=<a>2</a>"), found(byLike));
        assertEquals(1, byRange.getPayloadCount());
        assertEquals("<a>2</a>", byRange.getPayloadDocString(0));
        assertEquals("tester", byKey.getInitiator(0));
        // the storage stamp is the GMT time of the store, to the second
        SimpleDateFormat gmt = new SimpleDateFormat("yyyyMMddHHmmss");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        long stamp = gmt.parse(byKey.getStorageStamp(0)).getTime();
        // before - 1000 allows for the truncation of the stamp to whole seconds.
        assertTrue(stamp >= before - 1000 && stamp <= System.currentTimeMillis(), byKey.getStorageStamp(0));

        // Deleting by the unified key k1 leaves k2, as the LI select that follows shows.
        tx(op("sel", "DEL", "unified", "true", "k1", "", "EQ"));
        SingleBzStAccessOperation after = op("sel", "SEL", "unified", "true", "k%", "", "LI");
        tx(after);
        assertEquals(List.of("k2=<a>2</a>"), found(after));
    }

    @Test
    void rolledBackStoreLeavesNothing() throws Exception {
        // The store runs and its transaction ends successfully, but the connection rolls back, so
        // nothing is persisted.
        job(acc, false, a -> a.execSingleOp(sto("rb", "gone", "<a/>")));
        SingleBzStAccessOperation sel = op("rb", "SEL", "unified", "true", "gone", "", "EQ");
        tx(sel);
        assertEquals(0, sel.getPayloadCount());
        // the executed operation is locked: no payload can be added any more
        assertEquals(65, assertThrows(BizProcException.class, () -> sel.addPayloadDocString("<a/>", "x", ""))
            .getErrIndex());
    }

    @Test
    void storeUnderANewPrimaryKeyDoesNotContinueTheHistoryOfItsOtherUniqueKey() throws Exception {
        // Documents a and b are stored one after the other, and both claim the value 1 of the
        // unique key v; afterwards v=1 selects b.
        for (String name : new String[] {"a", "b"}) {
            SingleBzStStoreOperation doc = new SingleBzStStoreOperation("gaps", "uk", "STO",
                ("<" + name + "/>").getBytes("UTF-8"), "unified", name, 1, "tester");
            doc.addKeyDefinition("v", true, "1");
            tx(doc);
        }
        // History of b under the unified alias. It is expected to be empty, so b does not take
        // over the history of a through the shared unique key.
        SingleBzStAccessOperation his = new SingleBzStAccessOperation("gaps", "uk", "HIS", "unified", "true", "b",
            0, true, 1);
        SingleBzStAccessOperation sel = op("uk", "SEL", "v", "true", "1", "", "EQ");
        tx(his, sel);
        assertEquals(List.of(), found(his));
        assertEquals(List.of("1=<b/>"), found(sel));
    }

    @Test
    void listingsShowWhatWasStoredAndGarbageCollectionDropsOrphanedHeaders() throws Exception {
        SingleBzStStoreOperation doc = sto("lst", "d1", "<a/>");
        doc.addKeyDefinition("tag", false, "x");
        tx(doc, sto("gc", "tmp", "<a/>"));

        // The dataset listing with pattern gap% finds only gaps. The group listing uses % and
        // checks only containment, because other tests add groups of their own.
        SingleBzStAccessOperation dss = op("", "DSS", "", "false", "gap%", "", "LI");
        SingleBzStAccessOperation grp = op("", "GRP", "", "false", "%", "", "LI");
        SingleBzStAccessOperation als = op("lst", "ALS", "", "false", "%", "", "LI");
        tx(dss, grp, als);
        assertEquals(List.of("gaps"), keys(dss));
        assertTrue(keys(grp).containsAll(List.of("gc", "lst")), keys(grp).toString());
        // Aliases of group lst in the expected order: the unique primary alias unified, then the
        // non-unique tag.
        assertEquals(List.of("unified|U", "tag|N"), keys(als));

        // deleting the only document of group gc leaves its index header without values
        tx(op("gc", "DEL", "unified", "true", "tmp", "", "EQ"));
        // The header row remains after DEL until garbage collection runs.
        assertEquals(1, headers("gc"));
        int[] deleted = new int[2];
        // Two collections in separate jobs. The first removes at least the gc header; other tests
        // may leave more orphans. The second finds nothing left, so a single pass removes them
        // all.
        job(acc, true, a -> deleted[0] = a.garbageCollect());
        job(acc, true, a -> deleted[1] = a.garbageCollect());
        assertTrue(deleted[0] >= 1, "" + deleted[0]);
        assertEquals(0, deleted[1]);
        assertEquals(0, headers("gc"));
        // lst keeps both of its headers, unified and tag, because its document still exists.
        assertEquals(2, headers("lst"));
    }

    /** The number of index headers of a group of dataset gaps. **/
    static int headers(final String group) throws Exception {
        // Counts the rows of the header table directly with SQL instead of going through the
        // accessor.
        try (ResultSet rs = conn.getConnection().createStatement().executeQuery(
            "SELECT COUNT(*) FROM BIZSTORE.BZSTIDXH WHERE DATASET='gaps' AND DGROUP='" + group + "'")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void secondJobWritingALockedKeyIsToldToRetry() throws Exception {
        // A second accessor on the same connection stands in for a second job.
        BizStoreAccessor other = new BizStoreAccessor(conn);
        // The first job holds the key "same" from its store. The nested job on the other accessor
        // tries to store that key, fails, and is told to retry instead of waiting.
        job(acc, true, a -> {
            a.execSingleOp(sto("lock", "same", "<first/>"));
            BizProcException ex = assertThrows(BizProcException.class,
                () -> job(other, true, b -> b.execSingleOp(sto("lock", "same", "<second/>"))));
            assertTrue(ex.retryRecommended(), ex.toString());
        });
        // once the first job has released its locks, the retry succeeds
        job(other, true, b -> b.execSingleOp(sto("lock", "same", "<second/>")));
        SingleBzStAccessOperation sel = op("lock", "SEL", "unified", "true", "same", "", "EQ");
        tx(sel);
        assertEquals(List.of("same=<second/>"), found(sel));
    }

    @Test
    void cachedDocumentIsReadFreshAfterAnotherWrite() throws Exception {
        // Uploaded through the flow path, not stored with the accessor, so the document cache
        // learns of the write through its change notification.
        upload("/gaps/doc/fresh.xml", "<v>1</v>".getBytes("UTF-8"), "xml");
        assertTrue(read("/gaps/doc/fresh.xml").contains("<v>1</v>"));
        upload("/gaps/doc/fresh.xml", "<v>2</v>".getBytes("UTF-8"), "xml");
        // the change notification reaches the cache on a thread of its own
        String now = read("/gaps/doc/fresh.xml");
        // Polls at most 40 times with 50 ms pauses, about two seconds, because the notification
        // arrives asynchronously.
        for (int i = 0; i < 40 && !now.contains("<v>2</v>"); ++i) {
            Thread.sleep(50);
            now = read("/gaps/doc/fresh.xml");
        }
        assertTrue(now.contains("<v>2</v>"), now);
    }

    /** Reads a document through BizProcessor.getDocument (the cached SEC read). **/
    static String read(final String uri) throws Exception {
        String[] ret = new String[1];
        // Reads through bpc rather than through the accessor a, but inside a job so that a
        // transaction is open.
        job(acc, true, a -> ret[0] = new String(bpc.getDocument(new BizStoreURI(uri)).getMSGPayload(), "UTF-8"));
        return ret[0];
    }
}
