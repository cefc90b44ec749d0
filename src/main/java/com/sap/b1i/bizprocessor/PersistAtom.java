/*
 * Runs one persist step of a business process: the constructor builds a PersistAtomDocProcessor
 * from a parsed PersistAtomConfiguration, addInput keeps the input message, and process lets the
 * processor prepare the store operations, runs them all through the BizStoreAccessor and wraps the
 * processor's result bytes as the output message. The accessor is kept in a field only while the
 * constructor or process runs and is cleared in a finally block afterwards. reset clears the input
 * and output so one atom can be run again. main_ is an interactive console harness that opens the
 * coordination service and database and runs the atom from files inside a transaction.
 */
package com.sap.b1i.bizprocessor;

import com.sap.b1i.coordservice.COSProperties;
import com.sap.b1i.coordservice.CoordService;
import com.sap.b1i.coordservice.CoordServiceException;
import com.sap.b1i.coordservice.LockClient;
import com.sap.b1i.dblayer.DBLayer;
import com.sap.b1i.utilities.CmdPrompt;
import com.sap.b1i.utilities.FileHelper;
import com.sap.b1i.utilities.MyDOM;
import com.sap.b1i.utilities.PseudoGUID;
import com.sap.b1i.utilities.TimeRecorder;
import com.sap.b1i.utilities.UtilException;

import java.sql.SQLException;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This atom class implements the handling of the persistence operations
 * configured for a persist step. The operations are prepared and the
 * resulting document is built inside the PersistAtomDocProcessor class,
 * the operations themselves are executed through the BizStoreAccessor.
 */
class PersistAtom extends BizAtom {
    // input and output messages
    private BizProcMessage gDataIn = null;
    /**
     * Stays null until process completes; reset sets it back to null.
     */
    private BizProcMessage gDataOut = null;
    private PersistAtomConfiguration psConfig;
    private PersistAtomDocProcessor psDocProc;
    //never forget to unset this
    private BizStoreAccessor acc;

    /**
     * The accessor is held only during construction and is cleared by the finally block even if
     * building the doc processor throws; passThrough goes straight to the processor.
     */
    PersistAtom(String key, PersistAtomConfiguration psConfig, boolean passThrough, BizStoreAccessor acc) throws BizProcException {
        super(AtomDefn.PERSIST, key);
        try {
            this.acc = acc;
            // reset only clears input and output and delegates to the processor.
            this.psConfig = psConfig;
            psDocProc = new PersistAtomDocProcessor(psConfig, passThrough);

            if (logger.isLoggable(Level.FINER))
                logger.log(Level.FINER, "025", psDocProc.toString());
        } finally {
            this.acc = null;
        }
    }

    @Override
    void addInput(BizProcMessage data, String index, BizStoreAccessor acc) throws BizProcException {
        // Only the last message is kept, so a second call replaces the first; the index and
        // accessor are not used.
        gDataIn = data;
    }

    @Override
    BizProcMessage getOutput(int index, BizStoreAccessor acc) throws BizProcException {
        // The index is ignored; the result is null before a successful process and after reset.
        return gDataOut;
    }

    /**
     * The order matters: preprocess must run before getOperations returns the prepared operations,
     * and postprocess reads the result only after execMultipleOps has run them. BMException is
     * wrapped in BizProcException, while a BizProcException passes through unchanged.
     */
    void process(BizStoreAccessor acc, BFProperties props, boolean isProtected, String initiator) throws BizProcException {
        try {
            this.acc = acc;
            setProtected(isProtected);

            if (logger.isLoggable(Level.CONFIG))
                logger.log(Level.CONFIG, "026", props.toString());

            psDocProc.preprocess(gDataIn, props, acc, initiator);
            final SingleBzStOperation[] operations = psDocProc.getOperations();
            acc.execMultipleOps(operations);
            // let the doc processor build the result from the executed operations
            final byte[] ret = psDocProc.postprocess();
            gDataOut = new BizProcMessage(ret);

            if (logger.isLoggable(Level.FINER))
                logger.log(Level.FINER, "027", psDocProc.toString());

        } catch (BMException e) {
            // wrap persistence related errors
            throw new BizProcException(e);
        } finally {
            // no matter what errors might happen, the accessor must be unset again.
            super.process();
            this.acc = null;
        }
    }

    @Override
    void reset() {
        // Only per-run state is cleared; the configuration and doc processor stay, which is what
        // lets reExecute reuse the same atom.
        psDocProc.reset();
        gDataIn = null;
        gDataOut = null;
    }

    /**
     * method for initializing the Persist Atom from a configuration
     * document read from file.
     */
    private static PersistAtom initPA(String[] args, TimeRecorder.SingleRecorder tim, BizStoreAccessor acc) throws BMException, BizProcException {
        // args[1] is the configuration document; readFile returning null is treated as a missing
        // file, and the caller then skips the run.
        byte[] configDoc = FileHelper.readFile(args[1]);
        if (configDoc == null) {
            System.out.println("configDoc does not exist/is not accessible: " + args[1]);
            return null;
        }

        BizProcMessage configMsg = new BizProcMessage(configDoc, "xml");
        Document doc = configMsg.getXMLDOMPayload(acc);
        // The first persist element in the bfdefinition namespace is handed to
        // PersistAtomConfiguration, whose constructor throws if it has no operations.
        Node persist = MyDOM.get1stElementByTagNameNS(doc, "urn:com.sap.b1i.bizprocessor:bfdefinition", "persist");

        // The timing covers only parsing the configuration and building the atom, not reading the
        // file.
        tim.start();
        PersistAtomConfiguration psConfig = new PersistAtomConfiguration(persist);
        PersistAtom test = new PersistAtom("test", psConfig, true, acc);
        tim.stop();

        return test;
    }

    /**
     * Reads args[2] again on every call, so edits to the input file between runs are picked up;
     * runs reset, addInput and process in that order, unprotected and with a fixed initiator.
     */
    private static void reExecute(String[] args, TimeRecorder.SingleRecorder tim, PersistAtom test, BFProperties inProps, BizStoreAccessor acc) throws BMException, BizProcException {
        byte[] inDoc = FileHelper.readFile(args[2]);
        if (inDoc == null) {
            System.out.println("inDoc does not exist/is not accessible: " + args[2]);
            return;
        }
        BizProcMessage inMsg = new BizProcMessage(inDoc, "xml");

        tim.restart();
        test.reset();
        test.addInput(inMsg, "", acc);
        test.process(acc, inProps, false, "[----]B1iP_BizProcessor");
        tim.stop();
    }

    private static void help() {
        System.out.println("PersistAtom Testing Facilities, available commands:");
        System.out.println("exit         - exit the facility");
        System.out.println("exec [times] - executes the current task 1 on N times");
        System.out.println("step         - executes the current task and waits before finishing");
        System.out.println("help         - prints this screen");
    }

    /**
     * Expects at least four arguments: a properties file, the configuration document, the input
     * document and the output file; an optional fifth argument supplies BFProperties.
     */
    public static void main_(String[] args) {
        if (args.length < 4) {
            System.out.println("Usage: PersistAtom <cfgFile> <ConfigDocFile> <inDocFile> <outDocFile> [<BFProperties>]");
            return;
        }
        BFProperties inProps = new BFProperties();

        System.out.println("PersistAtom");
        System.out.println("cfgFile: " + args[0]);
        System.out.println("configDocFile: " + args[1]);
        System.out.println("inDocFile: " + args[2]);
        System.out.println("outDocFile: " + args[3]);
        if (args.length > 4) {
            System.out.println("BFProperties: " + args[4]);
            inProps.setProperties(args[4], true);
        }

        // open DB 
        DBLayer.DBConnection conn = null;

        try {
            COSProperties copdb = new COSProperties(args[0]);
            System.out.println("Configuration-Properties:");
            System.out.println(copdb.toString());

            COSProperties cop;
            String hostname;
            boolean ok;

            // without a configured host name the coord service is started
            // with default properties.
            hostname = copdb.getStringProperty("cos.hostname");
            // With an empty cos.hostname the coordination service is started with default
            // properties instead of the file's.
            if (hostname.length() == 0)
                cop = new COSProperties();
            else
                cop = copdb;

            // The return on failure still passes through the finally block, which shuts down and
            // exits.
            ok = CoordService.operate(cop, true);
            if (!ok) {
                System.out.println("Error on initialization of Coord-Service, potentilly a re-init has happened!");
                return;
            }

            String DBDriver = copdb.getStringProperty("bpc.jdbc_driver");
            String DBUrl = copdb.getStringProperty("bpc.jdbc_url");
            String DBOwner = copdb.getStringProperty("bpc.jdbc_owner");
            String DBUser = copdb.getStringProperty("bpc.jdbc_user");
            String DBpwd = copdb.getStringProperty("bpc.jdbc_password");

            // The RDBMS must be registered before getDBConnection is called.
            DBLayer.registerRDBMS(DBDriver, DBUrl, DBOwner, DBUser, DBpwd);

            conn = DBLayer.getDBConnection();
            BizStoreAccessor acc = new BizStoreAccessor(conn);
            TimeRecorder rec = new TimeRecorder("PersistAtom");
            TimeRecorder.SingleRecorder ini = rec.getSingleRecorder("Initialization");
            TimeRecorder.SingleRecorder prc = rec.getSingleRecorder("Processing");

            String jobID;
            LockClient.JobIDLockObject locks;

            CmdPrompt prm = new CmdPrompt("PersistAtom", "exit");
            help();
            // Each valid command runs in its own transaction and job lock, which are finished
            // before the next prompt.
            while (prm.prompt()) {
                boolean validCmd = false;
                int times = 1;
                boolean doCommit = false, sStep = false;

                String cmd = prm.getNextArg();
                if (cmd == null)
                    continue;

                if (cmd.equals("help")) {
                    help();
                    continue;
                }

                if (cmd.equals("step")) {
                    validCmd = true;
                    sStep = true;
                }

                if (cmd.equals("exec")) {
                    validCmd = true;
                    String repCnt = prm.getNextArg();
                    // A count that is no number rejects the command like an unknown one.
                    if (repCnt != null)
                        try {
                            // For example, "exec 3" gives three runs, "exec x" rejects the command
                            // and "exec 0" becomes one run. "exec -2" runs the loop zero times, so
                            // doCommit stays false and the transaction is rolled back.
                            times = Integer.parseInt(repCnt);
                        } catch (NumberFormatException ex) {
                            validCmd = false;
                        }

                    if (times == 0)
                        times = 1;
                }

                if (!validCmd)
                    continue;

                ini.start();
                // A new job ID keys the lock object and the transaction; the locks are released
                // after the commit or rollback below.
                jobID = PseudoGUID.getPseudoGUIDSequenceKey();
                System.out.println("Execution starts, jobID=" + jobID);
                locks = LockClient.getJobIDLockObject(jobID);
                acc.startTransaction(jobID);
                ini.stop();

                boolean opSequence = true;

                // The loop repeats only when step mode answers "append": a new atom is then built
                // and run in the same transaction before commit or rollback is chosen. If initPA
                // returns null, the loop ends with doCommit false, so the transaction is rolled
                // back.
                while (opSequence) {
                    opSequence = false;

                    PersistAtom test = initPA(args, ini, acc);
                    if (test == null)
                        continue;

                    // Outside step mode each successful run sets doCommit and each failure clears
                    // it, so the last run decides. For example, with three runs where the second
                    // fails and the third succeeds, the transaction is committed.
                    for (int i = 0; i < times; i++) {
                        System.out.println("Doing next execution ...");
                        try {
                            reExecute(args, prc, test, inProps, acc);

                            // Null here means reExecute returned early because the input file was
                            // missing, since reset had already cleared the output.
                            BizProcMessage output = test.getOutput(0, acc);
                            if (output == null)
                                System.out.println("No output to write!");
                            else
                                FileHelper.writeFile(args[3], output.getMSGPayload());

                            if (sStep) {
                                String whatNow;
                                // Repeats the question until one of the three words is entered.
                                do {
                                    System.out.println("Single step mode; do append / commit / rollback?");
                                    whatNow = prm.getCmd();
                                } while (!(whatNow.equals("append") || whatNow.equals("commit") || whatNow.equals("rollback")));

                                // Leaves the repetition loop, skipping any remaining runs, and
                                // restarts the outer loop.
                                if (whatNow.equals("append")) {
                                    opSequence = true;
                                    break;
                                }
                                if (whatNow.equals("commit"))
                                    doCommit = true;
                            } else
                                doCommit = true;
                        } catch (BizProcException ex) {
                            // Soft and hard failures differ only in the message; both prevent the
                            // commit.
                            if (ex.retryRecommended())
                                System.out.println("SOFT EXCEPTION, RETRY RECOMMENDED!");
                            else
                                System.out.println("HARD EXCEPTION OCCURED:");
                            System.out.println("----------");
                            System.out.println(ex.chainToString());
                            System.out.println("----------");
                            doCommit = false;
                        } // catch
                    } // loop exec           
                } // loop multi-exec

                // The initialization recorder also times the commit or rollback.
                ini.restart();
                // commit
                if (doCommit) {
                    // The accessor's transaction is ended with the same outcome before the
                    // connection is committed or rolled back.
                    acc.endTransaction(true);
                    conn.Commit();
                } else {
                    acc.endTransaction(false);
                    conn.Rollback();
                }
                locks.releaseJobLocks();
                ini.stop();

                System.out.println("Execution finished!");
                System.out.println("Execution times:");
                System.out.println(ini.toString());
                System.out.println(prc.toString());

                // Clears the recorders so the next command's times start fresh.
                rec.reset();
                help();
            }
        } catch (SQLException ex) {
            ex.printStackTrace(System.out);
            return;
        } catch (BMException ex) {
            ex.printStackTrace(System.out);
            return;
        } catch (UtilException ex) {
            // cop c'tor may break
            ex.printStackTrace(System.out);
            return;
        } catch (CoordServiceException ex) {
            ex.printStackTrace(System.out);
            return;
        } catch (BizProcException ex) {
            ex.printStackTrace(System.out);
            return;
        } finally {
            // Runs on every exit path, including the early returns: it disposes the connection if
            // one was obtained and shuts down the coordination service, ignoring errors from
            // either.
            try {
                if (conn != null)
                    conn.dispose();
                CoordService.shutdown();
            } catch (CoordServiceException ex) {
            } catch (SQLException ex) {
                // swallow it
            }
            // The process always exits with status 0, even after an exception.
            System.exit(0);
        } // finally 
    }

}
