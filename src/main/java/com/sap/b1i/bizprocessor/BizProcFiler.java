/*
 * Polls an input directory on a timer and, for each configured BizFlow whose input file is
 * present, runs that flow on the file and writes its results to an output directory. main reads
 * the command line and a configuration file, starts the coordination service, the database layer
 * and one BizProcessor, schedules this TimerTask, and then blocks in an interactive prompt until
 * exit. run and the prompt's check command share one BizProcFiler, and run is synchronized, so two
 * checks never overlap. execFlow takes the job locks first, then opens the transaction, commits or
 * rolls back, and releases the locks in a finally block.
 */
package com.sap.b1i.bizprocessor;

import com.sap.b1i.coordservice.COSProperties;
import com.sap.b1i.coordservice.CoordService;
import com.sap.b1i.coordservice.CoordServiceException;
import com.sap.b1i.coordservice.LockClient;
import com.sap.b1i.dblayer.DBLayer;
import com.sap.b1i.utilities.CmdPrompt;
import com.sap.b1i.utilities.FileHelper;
import com.sap.b1i.utilities.NamedTimer;
import com.sap.b1i.utilities.PseudoGUID;
import com.sap.b1i.utilities.Translator;
import com.sap.b1i.utilities.UtilException;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimerTask;
import java.util.Vector;

public class BizProcFiler extends TimerTask
{
  /**
   * Number of run calls so far, used only in the printed check header.
   */
  private long cnt = 0;
  private FilerConfig cfg = null;
  private DBLayer.DBConnection conn = null;
  private BizStoreAccessor acc = null;
  private BizProcessor bpc = null;

  /**
  * The filer-structure.
  */
  private static class FilerConfig
  {
    /**
     * Holds BfNode entries in command-line order; run visits them in this order.
     */
    Vector bizflows = new Vector();
    /**
     * Both values are seconds, taken from the arguments with the sign dropped.
     */
    final int chkInt;
    final int pickDelay;
    final String inDir;
    final String outDir;

    /**
    * A BizFlow-node.
    */
    private class BfNode
    {
      final String bizflow;
      final String inFile;
      final String bfProps;
      final String fileBase;

      /**
      * Creates a new BizFlow-node.
      */
      private BfNode(String bizflow, String inFile, String bfProps)
      {
        this.bizflow = bizflow;
        this.inFile = inFile;
        // The argument "-" stands for no BF-Properties and becomes an empty string.
        if (bfProps.equals("-"))
          this.bfProps = "";
        else
          this.bfProps = bfProps;
        // Removes only the last extension: "order.xml" gives "order" and "a.b.xml" gives "a.b". A
        // name without a dot is kept whole.
        int pos = inFile.lastIndexOf('.');
        if (pos == -1)
          fileBase = inFile;
        else
          fileBase = inFile.substring(0,pos);
        System.out.println("Add BizFlow: " + bizflow + "; " + inFile + "; " + bfProps);
      }

      private String getFileName(boolean in)
      {
        if (in)
          return inDir + File.separator + inFile;
        else
          return outDir + File.separator + inFile;
      }

      /**
       * Passing "" as pureName gives the bare directory plus a separator, which execFlow uses as
       * the base for isInsideDir.
       */
      private String getFileName(boolean in, String pureName)
      {
        if (in)
          return inDir + File.separator + pureName;
        else
          return outDir + File.separator + pureName;
      }

    }

    /**
    * Creates the BizFlow-frame.
    */
    private FilerConfig(String[] args)
    {
      // args[0], the configuration file, is read by main and not here. A non-numeric value makes
      // parseInt throw.
      chkInt = Math.abs(Integer.parseInt(args[1]));
      pickDelay = Math.abs(Integer.parseInt(args[2]));
      inDir = args[3];
      outDir = args[4];
      // Every flow takes a triple of arguments after the first five. For example, 11 arguments
      // give (11-5)/3 = 2 flows, read from indices 5-7 and 8-10.
      int flows = (args.length-5)/3;
      System.out.println("Operate " + flows + " BizFlows...");
      for (int i=0; i<flows; i++)
      {
        BfNode curr = new BfNode(args[i*3+5], args[i*3+6], args[i*3+7]);
        bizflows.add(curr);
      }
    }

  }

  /**
  * Creates a new independent BizProcFiler.
  */
  private BizProcFiler(String args[], DBLayer.DBConnection conn, BizStoreAccessor acc, BizProcessor bpc)
  {
    cfg = new FilerConfig(args);
    this.conn = conn;
    this.acc = acc;
    this.bpc = bpc;
  }

  private static void help()
  {
    System.out.println("BizProcFiler command prompt, available commands:");
    System.out.println("check - check for files immediately");
    System.out.println("exit  - exit the BizProcFiler");
    System.out.println("help  - prints this screen");
  }

  /**
  * Main execution.
  */
  public static void main(String[] args)
  {
    // At least one flow triple is required, so the minimum is 8 arguments.
    boolean stop = false;
    int al = args.length;
    if (al<8)
    {
      stop = true;
    }
    // The arguments after the first five must divide into triples. For example, 10 arguments leave
    // 5%3 = 2, so the usage text is printed.
    if ((al-5)%3 > 0)
    {
      stop = true;
    }
    if (stop)
    {
      System.out.println("Usage: BizProcFiler <cfgFile> <chkInt> <pickDelay> <inDir>");
      System.out.println("                    <outDir> {<bizflow> <inFile> <BFProperties>}1");
      System.out.println("  <cfgFile>      the configuration-file");
      System.out.println("  <chkInt>       the check-interval in seconds");
      System.out.println("  <pickDelay>    the pickup-delay in seconds");
      System.out.println("  <inDir>        the input-directory");
      System.out.println("  <outDir>       the output-directory");
      System.out.println("  <bizflow>      the fully qualified BizFlow to execute");
      System.out.println("  <inFile>       the in-File to take for this BizFlow");
      System.out.println("  <BFProperties> the (optional) BF-Properties  to pass to the BizFlow");
      System.out.println("  If a BizFlow has no BF-Properties, place '-' instead!");
      return;
    }
    else
    {
      System.out.println("BizProcFiler;");
      System.out.println("cfgFile:   " + args[0]);
      System.out.println("chkInt:    " + args[1]);
      System.out.println("pickDelay: " + args[2]);
      System.out.println("inDir:     " + args[3]);
      System.out.println("outDir:    " + args[4]);
    }

    // Declared outside the try block so the finally block can dispose of the connection.
    DBLayer.DBConnection conn = null;

    try
    {
      COSProperties copdb = new COSProperties(args[0]);
      System.out.println("Configuration-Properties:");
      System.out.println(copdb.toString());

      /**
      * ----------- COS INITIALIZATION
      */

      COSProperties cop;
      String hostname = copdb.getStringProperty("cos.hostname");
      // An empty cos.hostname makes CoordService use a default COSProperties. Otherwise it gets
      // the properties from the configuration file.
      if (hostname.length() == 0)
      {
        cop = new COSProperties();
      }
      else
      {
        cop = copdb;
      }
      boolean ok = CoordService.operate(cop, true);
      // Returning here still runs the finally block, which shuts everything down and exits.
      if (!ok)
      {
        System.out.println("Error on initialization of Coord-Service, potentilly a re-init has happened!");
        return;
      }
      String allowBest = copdb.getStringProperty("bpc.allowBestXslProfile");
      // Only the exact string "false" disables this setting. Any other value leaves the default in
      // place.
      if (allowBest.equals("false"))
        BizProcessor.setAllowBestXslProfile(false);

      int threads = copdb.getIntProperty("bpc.threads");
      BizProcessor.setThLimit(threads);

      /**
      * ----------- DBLAYER INITIALIZATION
      */     

      String DBDriver = copdb.getStringProperty("bpc.jdbc_driver");
      String DBUrl = copdb.getStringProperty("bpc.jdbc_url");
      String DBOwner = copdb.getStringProperty("bpc.jdbc_owner");
      String DBUser = copdb.getStringProperty("bpc.jdbc_user");
      String DBpwd = copdb.getStringProperty("bpc.jdbc_password");
      
      //--- decryption of encrypted password
      String DBencPwd = copdb.getStringProperty("bpc.jdbc_encpassword");
      // A non-empty encrypted password replaces the plain one. The key file is looked up in the
      // configuration file's directory, for example "conf" for "conf/b1.cfg" on a system that uses
      // "/", or "." when the path has no separator.
      if(DBencPwd.length() >0)
      {
      		String basePath = args[0];
			int pos = args[0].lastIndexOf(File.separator);
			if (pos != -1)
			{
				basePath = basePath.substring(0, pos);
			}
			else
				basePath = ".";
			Translator.setEncKeyFilePath(basePath);
			DBpwd = Translator.translateFrom(DBencPwd);
      }

      // Registration must happen before getDBConnection below.
      DBLayer.registerRDBMS(DBDriver, DBUrl, DBOwner, DBUser, DBpwd);

      /**
      * ---------- BUSINESS-PROCESS-MANAGEMENT INITIALIZATION
      */

      conn = DBLayer.getDBConnection();
      BizStoreAccessor acc = new BizStoreAccessor(conn);
      BizProcessor bpc = new BizProcessor(acc);

      /**
      * ---------- ASYNC-CHECKER AND INTERACTIVE CLIENT
      */

      BizProcFiler filer = new BizProcFiler(args, conn, acc, bpc);
      NamedTimer tim = new NamedTimer("BizProcFiler-Checker-" + filer.hashCode(), true);
        //thread uses same name in run() to most simply recognize!
      tim.schedule(filer, 0, (filer.cfg.chkInt)*1000);

      // Blocks the main thread until the user exits or input reaches EOF.
      execInteractive(bpc, filer); //runs until the exit-command
    }
    catch (CoordServiceException ex)
    {
      // Startup and prompt failures are only printed. The finally block still runs.
      ex.printStackTrace(System.out);
    }
    catch (SQLException ex)
    {
      ex.printStackTrace(System.out);
    }
    catch (BMException ex)
    {
      ex.printStackTrace(System.out);
    }
    catch (UtilException ex)
    {
      ex.printStackTrace(System.out);
    }
    catch (BizProcException ex)
    {
      ex.printStackTrace(System.out);
    }
    finally
    {
      try
      {
        // Failures while disposing are swallowed so that the rest of the shutdown still happens.
        if (conn != null)
        {
          conn.dispose();
          conn = null;
        }
      }
      catch (SQLException ex)
      {
      }
      try
      {
        CoordService.shutdown();
      }
      catch (CoordServiceException ex)
      {
      }
      BizProcessor.release();
      DBLayer.shutdownRDBMS();
      // Ends the process, timer thread included, with status 0 even after an exception.
      System.exit(0);
    }

  }

  /**
  * Runs the periodic check.
  * Ignores all exceptions, but writes files accordingly.
  */
  @Override
  public synchronized void run()
  {
    // When the prompt's check command calls run directly, this renames the prompt thread too.
    Thread.currentThread().setName("BizProcFiler-Checker-" + hashCode());

    cnt++;
    System.out.println("");
    System.out.println("Do check #" + cnt + " ...");

    Iterator it = cfg.bizflows.iterator();
    while (it.hasNext())
    {
      FilerConfig.BfNode curr = (FilerConfig.BfNode)it.next();
      String chkFile = curr.getFileName(true);

      File currFil = new File(chkFile);
      // Only the exact configured file name is checked for.
      if (currFil.exists()) //0 or many? we assume 1!!!
      {
        System.out.println("Did find inbound-file " + chkFile);
        try
        {
          // Waits pickDelay seconds before reading the file. The monitor is held during the wait,
          // so a concurrent check waits as well.
          Thread.sleep(cfg.pickDelay * 1000);

          System.out.println("Did delay for " + cfg.pickDelay + " seconds, now execute BizFlow " + curr.bizflow);
          execFlow(curr);
        }
        catch (BizProcException ex)
        {
          // A failure skips only this flow. Its input file is not deleted, so the next check picks
          // it up again.
          System.out.println(ex.toString());
        }
        catch (CoordServiceException ex)
        {
          System.out.println(ex.toString());
        }
        catch (SQLException ex)
        {
          System.out.println(ex.toString());
        }
        catch (InterruptedException ex)
        {
        }
      }
    } //of next BizFlow

  } //of run()

  /**
  * Executes a BizFlow as given by the filer-structure, it uses
  * the next operation-flows from this one.<br>
  * Implementation shows the 'algorithm', which also an enterprise's file-adapter
  * has to follow.
  */
  private void execFlow(FilerConfig.BfNode curr)
    throws BizProcException, CoordServiceException, SQLException
  {
    byte[] inDoc;
    BizProcMessage inMsg;
    LockClient.JobIDLockObject locks;
    String jobID;
    boolean doCommit;

    //parameters:
    String bizflow = curr.bizflow;
    String inFile = curr.getFileName(true);
    String bfProps = curr.bfProps;

    //load input-file:
    inDoc = FileHelper.readFile(inFile);
    // An unreadable file returns before any lock or transaction is opened.
    if (inDoc == null)
    {
      System.out.println("inDoc does not exist/is not accessible: " + inFile);
      return;
    }

    //For determination of payload-type...
    String plType = inFile.substring(inFile.length()-3); //assumes 3 chars as ext
    plType = plType.toLowerCase(Locale.ENGLISH);
    inMsg = new BizProcMessage(inDoc, plType);

    //supplement BF-Properties:
    BFProperties inProps = new BFProperties(bfProps, false);
    inMsg.setBFProperties(inProps);

    //obtain JobID (key to COS-lock-manager) and set up transaction:
    jobID = PseudoGUID.getPseudoGUIDSequenceKey();
    System.out.println("Execution starts, jobID=" + jobID);
    locks = LockClient.getJobIDLockObject(jobID);

    //execute a BizFlow:
    //
    // A site should always start with locking BEFORE starting the transaction
    // with DB-connection.

    try
    {
      acc.startTransaction(jobID); //tc-type default...

      // Set to false only by a BizProcException thrown while processing or while writing outputs.
      doCommit = true;
      try
      {
        bpc.process(bizflow, inMsg);

          //obtain result and write outbound-files:

        int outCard = bpc.getCardinality();
        System.out.println("Execution finished and did produce " + outCard + " results!");
        for (int i=0; i<outCard; i++)
        {
          BizProcMessage output = bpc.getOutput(i);
          // Outputs with the payload type "nil" produce no file.
          if (!output.getPayloadType().equals("nil"))
          {
            String fName = output.getProperty("bpm.msgname");
            if (fName == null)
            {
              // Without bpm.msgname the name is built from the input's base name, the output index
              // and the payload type. For example, base "order", index 1 and type "xml" give
              // "order1.xml".
              fName = curr.fileBase + i + "." + output.getPayloadType();
            }
            else if (!isInsideDir(curr.getFileName(false, ""), curr.getFileName(false, fName)))
            {
              // A name that leaves the output directory causes a rollback through the catch below.
              // Files written for lower output indices stay on disk.
              throw new BizProcException("Outbound-file name is outside the output-directory: " + fName);
            }
            String absName = curr.getFileName(false, fName);
            System.out.println("Write outbound-file " + absName);
            FileHelper.writeFile(absName, output.getMSGPayload());
          }
        }
      }
      catch (BizProcException ex)
      {
        // retryRecommended walks the cause chain looking for a RetryableException.
        if (ex.retryRecommended())
          System.out.println("SOFT EXCEPTION, RETRY RECOMMENDED!");
        else
          System.out.println("HARD EXCEPTION OCCURED:");
        System.out.println("----------");
        System.out.println(ex.chainToString());
        System.out.println("----------");
        doCommit = false;
      }

      if (doCommit) //with enterprise-adaption, check also successful 'update'!
      {
        // The inbound file is deleted only after the commit, so it is not processed a second time.
        acc.endTransaction(true);
        conn.Commit();
        System.out.println("Delete inbound-file " + inFile);
        File delFil = new File(inFile);
        delFil.delete();
      }
      else
      {
        // After a rollback the inbound file is kept, so the next check reruns the flow.
        acc.endTransaction(false);
        conn.Rollback();
      }
    }
    finally
    {
      locks.releaseJobLocks();
    }

  }

  /**
  * Checks whether the given path lies within the given directory.
  */
  private static boolean isInsideDir(String baseDir, String path)
  {
    try
    {
      // Canonical paths resolve ".." and symbolic links before the comparison. The check passes
      // only if some ancestor of the target equals the base, so the base itself counts as outside.
      // For example, with base /out, "sub/a.xml" resolves to /out/sub/a.xml and passes, while
      // "../etc/x" resolves to /etc/x and fails.
      File base = new File(baseDir).getCanonicalFile();
      File target = new File(path).getCanonicalFile();
      for (File f = target.getParentFile(); f != null; f = f.getParentFile())
      {
        if (f.equals(base))
          return true;
      }
      return false;
    }
    catch (IOException ex)
    {
      // A path that cannot be resolved is treated as outside the directory.
      return false;
    }
  }

  /**
  * Runs an interactive command-prompt session together with the filer-client.
  */
  private static void execInteractive(BizProcessor bpc, BizProcFiler filer)
    throws BizProcException, CoordServiceException, SQLException
  {
    CmdPrompt prm = new CmdPrompt("BizProcFiler", "exit");

    String cmd;

    help();
    boolean prompting = true;
    while (prompting)
      if (prm.prompt())
      {
        // Unknown commands are ignored without a message.
        cmd = prm.getNextArg();
        if (cmd == null)
          continue;
        if (cmd.equals("help"))
        {
          help();
          continue;
        }
        if (cmd.equals("check"))
        {
          // Runs a check on the prompt thread. Because run is synchronized, this waits for any
          // check the timer is running.
          filer.run();
          continue;
        }
      }
      else prompting=false; //on exit-command and on EOF...;

    System.out.println("Going to exit, first cancel an ev. running BizFlow ...");
    // Cancels any running BizFlow before main's finally block closes the connection.
    bpc.cancel(true);
    System.out.println("Cancellation done, so exit now!");
  }

}
