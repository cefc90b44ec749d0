/*
 * Runs a BizProcessor from the command line: it loads a configuration file, starts the
 * coordination service, applies the processor's static limits and opens one database connection.
 * It then runs BizFlows either once from the arguments (batch mode) or repeatedly from a prompt
 * (interactive mode). Both modes call execFlow, which builds the input message, takes job locks,
 * runs the flow inside a store transaction, writes the outputs to files, and commits or rolls
 * back. Failures that reach main are written to stdout and to a timestamped file by
 * dumpExceptionFile. main's finally block always releases resources and ends the process through
 * System.exit.
 */
package com.sap.b1i.bizprocessor;

import com.sap.b1i.coordservice.COSDefaultProperties;
import com.sap.b1i.coordservice.COSProperties;
import com.sap.b1i.coordservice.CoordService;
import com.sap.b1i.coordservice.CoordServiceException;
import com.sap.b1i.coordservice.LockClient;
import com.sap.b1i.dblayer.DBLayer;
import com.sap.b1i.utilities.CmdPrompt;
import com.sap.b1i.utilities.DefaultedProperties;
import com.sap.b1i.utilities.FileHelper;
import com.sap.b1i.utilities.PropertyDefaulter;
import com.sap.b1i.utilities.PseudoGUID;
import com.sap.b1i.utilities.TimeRecorder;
import com.sap.b1i.utilities.Translator;
import com.sap.b1i.utilities.UtilException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Provides an environment to execute a BizProcessor on a given BizFlow and
 * Document respectively stored in a file.
 */
public class BizProcLauncher
{

  /**
   * Holds the platform's line separator; it ends each line of the exception file.
   */
  private static String crlf = System.getProperty("line.separator");

  private static void help()
  {
    System.out.println("BizProcessor command prompt, available commands:");
    System.out.println("exec <bizflow> [<inFile> [<BFProperties>]]");
    System.out.println("     - executes the BizFlow with the given input-file / properties");
    System.out.println("       (if the <inFile> should be omitted, provide '-' instead!)");
    System.out.println("exit - exit the BizProcessor");
    System.out.println("help - prints this screen");
  }

  /**
   * Entry Point
   */
  public static void main(String[] args)
  {
    // This return comes before the try block, so the finally block and its System.exit are not
    // reached in this case.
    if (args.length < 1)
    {
      System.out.println("Usage: BizProcLauncher <cfgFile> [<bizflow> [<inFile> [<BFProperties]]]");
      System.out.println("  If only <cfgFile> will be specified, the BizProcessor will be");
      System.out.println("  executed in an interactive mode, otherwise in batch-mode.");
      System.out.println("  If in batch-mode the <inFile> should be omitted, provide '-' instead!");
      return;
    }

    System.out.println("BizProcessor");
    System.out.println("cfgFile: "+args[0]);
    
    DBLayer.DBConnection conn = null;
    // Stays 1 unless a mode returns normally, so any path through the catch blocks or an early
    // return exits with 1.
    int status = 1;
    try
    {
      // Get configuration
      DefaultedProperties props = new DefaultedProperties(new PropertyDefaulter[] { new COSDefaultProperties(), new BPCDefaultProperties() }, args[0]);
      System.out.println("Configuration-Properties:");
      System.out.println(props.toString());
      
      // Init the locker service
      DefaultedProperties cop;
      // An empty cos.hostname makes the service run with a fresh COSProperties instead of the
      // loaded configuration.
      String hostname = props.getStringProperty("cos.hostname");
      if (hostname.length() == 0)
        cop = new COSProperties(); // absolute dummy
      else
        cop = props; // working configuration
      boolean ok = CoordService.operate(cop, true);
      if (!ok)
      {
        System.out.println("Error on initialization of Coord-Service, potentilly a re-init has happened!");
        // This return is inside the try block, so the finally block still runs and exits with
        // status 1.
        return;
      }
      
      // Prepare the BizProcessor
      String allowBest = props.getStringProperty("bpc.allowBestXslProfile");
      // Only the exact string "false" changes the setting; any other value keeps the processor's
      // default.
      if (allowBest.equals("false"))
        BizProcessor.setAllowBestXslProfile(false);  // optional, use the feature of "selecting the best xslt profile"
      // These static settings are all applied before the BizProcessor below is constructed.
      int threads = props.getIntProperty("bpc.threads");
      BizProcessor.setThLimit(threads); // set before any BP instance is created
      BFExprGrpItem.setReuseLimit(props.getIntProperty("bpc.reuseLimit"));
      BizProcessor.setMaxDumpSize(props.getIntProperty("bpc.maxDumpSize"));
      BizProcessor.setGlbHistoryDepth(props.getIntProperty("bpc.historyDepth"));

      // Prepare DBTools and get a connection
      String DBDriver = props.getStringProperty("bpc.jdbc_driver");
      String DBUrl = props.getStringProperty("bpc.jdbc_url");
      String DBOwner = props.getStringProperty("bpc.jdbc_owner");
      String DBUser = props.getStringProperty("bpc.jdbc_user");
      String DBpwd = props.getStringProperty("bpc.jdbc_password");
      String DBencPwd = props.getStringProperty("bpc.jdbc_encpassword");
      // A non-empty encrypted password replaces bpc.jdbc_password. The key file is looked up in
      // the directory of the config file. For example, with separator '/', "conf/b1i.cfg" gives
      // "conf", and "b1i.cfg" with no separator gives ".".
      if (DBencPwd.length() > 0)
      { // try to init the key-file (just in case for the translator!)
        String basePath = args[0];
        int pos = args[0].lastIndexOf(File.separator);
        if (pos != -1)
          basePath = basePath.substring(0,pos);
        else
          basePath = ".";
        // Must be set before translateFrom is called, because the decryption needs the key file
        // location.
        Translator.setEncKeyFilePath(basePath);
        // now decrypt the password
        DBpwd = Translator.translateFrom(DBencPwd);
      }
      // Registration must come before getDBConnection. The single connection, accessor and
      // processor created here are shared by every flow run in this session.
      DBLayer.registerRDBMS(DBDriver, DBUrl, DBOwner, DBUser, DBpwd);
      conn = DBLayer.getDBConnection();
      BizStoreAccessor acc = new BizStoreAccessor(conn);
      BizProcessor bpc = new BizProcessor(acc);
      
      // Create a recorder
      TimeRecorder rec = new TimeRecorder("BizProcessor");
      // One "Processing" recorder is reused for all runs; execFlow resets it after each successful
      // run.
      TimeRecorder.SingleRecorder prc = rec.getSingleRecorder("Processing");
      
      // If only the cfgfile should be provided (without a flow!), switch to interactive prompt mode. 
      if (args.length == 1)
      {
        execInteractive(conn, acc, bpc, prc);
      }
      else
      {
        execBatch (args, conn, acc, bpc, prc);
      }
      status = 0;
    }
    catch (CoordServiceException ex)
    {
      // Every catch clause does the same thing: it dumps the exception and leaves status at 1.
      dumpExceptionFile(ex, args);
    }
    catch (SQLException ex)
    {
      dumpExceptionFile(ex, args);
    }
    catch (BMException ex)
    {
      dumpExceptionFile(ex, args);
    }
    catch (UtilException ex)
    {
      dumpExceptionFile(ex, args);
    }
    catch (BizProcException ex)
    {
      dumpExceptionFile(ex, args);
    }
    catch (Throwable ex)
    {
      dumpExceptionFile(ex, args);
    }
    finally
    {
      // Errors from dispose or shutdown are swallowed, so that release and shutdownRDBMS still
      // run. If dispose throws, CoordService.shutdown is skipped.
      try
      {
        if (conn!=null)
        {
          conn.dispose();
          conn = null;
        }
        CoordService.shutdown();
      }
      catch (CoordServiceException ex)
      {}
      catch (SQLException ex)
      {}
      BizProcessor.release();
      DBLayer.shutdownRDBMS();
      // The process exits with status 0 only when the run ended normally, and with 1 otherwise,
      // e.g. when an exception was dumped.
      System.exit(status);
    }
    
  }
  
  /**
   * Runs one flow as a single job. If the input file cannot be read, it prints a message and
   * returns before any lock or transaction is taken. A processing error is rolled back and then
   * rethrown to the caller.
   */
  private static void execFlow(String bizflow, String inFile, String bfProps, DBLayer.DBConnection conn, BizStoreAccessor acc, BizProcessor bpc, TimeRecorder.SingleRecorder prc) throws BizProcException, CoordServiceException, SQLException, Throwable
  {
    // Load the document
    BizProcMessage inMsg = null;
    BFProperties inProps = new BFProperties(bfProps, false);
    // An empty inFile yields an empty message that carries only the properties.
    if (inFile.length() > 0)
    {
      byte[] inDoc = FileHelper.readFile(inFile);
      if (inDoc==null)
      {
        System.out.println("inDoc does not exist/is not accessible: "+inFile);
        return;
      }
      // search the payload type from extension of inFile or from inProps
      boolean fallbackToFileExt = false;
      // A non-empty bpm.pltype property wins; otherwise the type is taken from the file extension.
      // For example, "orders/in.XML" gives "xml", and "data" with no dot gives "bin".
      String plType = inProps.getProperty("bpm.pltype");
      if (plType == null)
        fallbackToFileExt = true;
      else if (plType.length() == 0)
        fallbackToFileExt = true;
      if (fallbackToFileExt == true)
      { // fallback to file extension
        int lastDot = inFile.lastIndexOf('.');
        if (lastDot == -1) // no extension, take .bin
          plType = "bin";
        else
        {
          plType = inFile.substring(lastDot+1);
          // Locale.ENGLISH keeps the lowercasing independent of the default locale's case rules.
          plType = plType.toLowerCase(Locale.ENGLISH);
        }
      }
      inMsg = new BizProcMessage(inDoc, plType);
    }
    else
      inMsg = new BizProcMessage();
    inMsg.setBFProperties(inProps);
    
    // Create jobID
    String jobID = PseudoGUID.getPseudoGUIDSequenceKey();
    System.out.println("Execution starts, jobID="+jobID);
    
    // Acquire locks
    LockClient.JobIDLockObject locks = LockClient.getJobIDLockObject(jobID);
    try
    {
      Throwable err = null;
      
      // Prepare transaction
      acc.startTransaction(jobID);
      boolean doCommit = true;
      try
      {
        // Execute the flow !
        prc.start();
        // Errors thrown while the outputs are written below are caught by the same handlers, so
        // they also cause a rollback.
        bpc.process(bizflow, inMsg);
        prc.stop();
        int outCard = bpc.getCardinality();
        System.out.println("Execution finished and did produce "+outCard+" results!");
        
        // Store outputs
        for (int i=0; i<outCard; ++i)
        {
          BizProcMessage output = bpc.getOutput(i);
          // Outputs with payload type "nil" are not written. An unnamed output is named from its
          // index and type; for example, the third output with type xml becomes "output2.xml".
          if (!output.getPayloadType().equals("nil"))
          {
            String fName = output.getProperty("bpm.msgname");
            if (fName == null)
              fName = "output"+i+"."+output.getPayloadType();
            FileHelper.writeFile(fName, output.getMSGPayload());
          }
        }
        
      }
      catch (BizProcException ex)
      {
        // retryRecommended only changes the printed heading; both kinds of exception roll back.
        if (ex.retryRecommended())
          System.out.println("SOFT EXCEPTION, RETRY RECOMMENDED!");
        else
          System.out.println("HARD EXCEPTION OCCURED:");
        System.out.println("----------");
        System.out.println(ex.chainToString());
        System.out.println("----------");
        err = ex;
        doCommit = false;
      }
      catch (Throwable ex)
      {
        System.out.println("HARD EXCEPTION OCCURED:");
        ex.printStackTrace(System.out);
        err = ex;
        doCommit = false;
      }
      
      // Commit/Rollback
      if (doCommit)
      {
        acc.endTransaction(true);
        conn.Commit();
      }
      else
      {
        acc.endTransaction(false);
        conn.Rollback();
      }
        
      // re-throw hard error in need
      if (err != null)
        throw (err);
    }
    finally
    {
      // Release locks
      locks.releaseJobLocks();
    }
    // Reached only when no error occurred. The reset makes the next run's times start from zero.
    System.out.println("Execution times:");
    System.out.println(prc.toString());
    prc.reset();
  }

  /**
   * Prints the stack trace and writes "ex_<yyyyMMddHHmmss>.txt" into the working directory,
   * recording each argument, with empty text for arguments that were not given. Two dumps within
   * the same second use the same file name.
   */
  private static void dumpExceptionFile(Throwable th, String[] args)
  {
    // dump to stdout
    th.printStackTrace(System.out);
    
    // decompose parameters
    String cfgFile = "";
    String bizflow = ""; 
    String inFile = "";
    String bfProps = "";
    if (args.length >= 1)
      cfgFile = args[0];
    if (args.length >= 2)
      bizflow = args[1];
    if (args.length >= 3)
      inFile = args[2];
    if (args.length >= 4)
      bfProps = args[3];
    
    // get the timestamp
    Date da = new Date();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    String ts = sdf.format(da);
    
    // Write an exception file
    StringBuffer ret = new StringBuffer();
    ret.append("Cfg-File: "); ret.append(cfgFile); ret.append(crlf);
    ret.append("BizFlow: "); ret.append(bizflow); ret.append(crlf);
    ret.append("In-File: "); ret.append(inFile); ret.append(crlf);
    ret.append("BF-Properties: "); ret.append(bfProps); ret.append(crlf);
    ret.append("Timestamp: "); ret.append(ts); ret.append(crlf);
    ret.append("Exception callstack:"); ret.append(crlf);
    ret.append(BizProcException.getCallStack(th));
    try
    {
      // UTF-8 is an encoding that every Java platform must support, so the empty catch is not
      // expected to run.
      FileHelper.writeFile("ex_"+ts+".txt", ret.toString().getBytes("UTF-8"));
    }
    catch (UnsupportedEncodingException ex)
    {}
  }

  /**
   * args[1] is the flow name. A third argument of "-" means no input file. The properties string
   * is read only when a fourth argument exists.
   */
  private static void execBatch(String[] args, DBLayer.DBConnection conn, BizStoreAccessor acc, BizProcessor bpc, TimeRecorder.SingleRecorder prc) throws BizProcException, CoordServiceException, SQLException, Throwable
  {
    String bizflow = args[1];
    String inFile = "";
    String bfProps = "";
    if (args.length >= 3)
    {
      inFile = args[2];
      if (inFile.equals("-"))
        inFile = "";
      if (args.length >= 4)
        bfProps = args[3];
    }
    execFlow(bizflow, inFile, bfProps, conn, acc, bpc, prc);
  }
  
  /**
   * Loops until prm.prompt() returns false. A blank line, an exec without a flow name and any
   * unknown command are skipped without a message. For exec, a missing input file or "-" means no
   * input, and missing properties become an empty string.
   */
  private static void execInteractive(DBLayer.DBConnection conn, BizStoreAccessor acc, BizProcessor bpc, TimeRecorder.SingleRecorder prc) throws BizProcException, CoordServiceException, SQLException, Throwable
  {
    CmdPrompt prm = new CmdPrompt("BizProcessor", "exit");
    help();
    while (prm.prompt())
    {
      String cmd;
      String bizflow = "";
      String inFile = "";
      String bfProperties = "";
      
      // Get command
      cmd = prm.getNextArg();
      if (cmd == null)
        continue;
     
      if (cmd.equals("help"))
        help();
      else if (cmd.equals("exec"))
      {
        bizflow = prm.getNextArg();
        if (bizflow == null)
          continue;
        inFile = prm.getNextArg();
        if (inFile == null)
          inFile = "";
        if (inFile.equals("-"))
          inFile = "";
        bfProperties = prm.getNextArg();
        if (bfProperties == null)
          bfProperties = "";
        execFlow(bizflow, inFile, bfProperties, conn, acc, bpc, prc);
      }
    }
  }
}
