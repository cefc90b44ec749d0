package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.ExeMessageProvider;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * This class wraps all exceptions within the BizProcessor.<br>
 * It may have Throwables appended (Chaining) and wraps all incoming Throwables.<br>
 * In virtue of the latter, it also offers methods to enumerate all Throwables (also the chained-ones) inside.<br>
 *
 */
public class BizProcException extends Exception
{
  // Fields

  private boolean userDef = false;
  private int errIndex = 0;
  private String errTxt = null;
  private TreeSet addInf = null;
  private Iterator it = null;
  private Vector exList = null;

  // Statics

  private static ExeMessageProvider eMessages =
            new ExeMessageProvider("com.sap.b1i.bizprocessor.BizProcException");
  private static String crlf = System.getProperty("line.separator");
  private static Logger logger = Logger.getLogger("com.sap.b1i.bizprocessor");

  /**
   * The text for errIndex is looked up in the message provider when the message is built (see
   * getErrTxt).
   */
  public BizProcException(int errIndex)
  {
    this.errIndex = errIndex;
  }

  /**
  * Constructor to indicate re-tries.<br>
  * Specifier 'recommendRetry' defines a recommended re-try of the BizFlow,
  * detectable at the end of BizFlow-Processing.<br>
  * A re-try can be obtained by re-running the BizFlow.
  */
  public BizProcException(int errIndex, boolean recommendRetry)
  {
    this.errIndex = errIndex;
    if (recommendRetry)
    {
      // The cause can be set only once. Setting it here to a RetryableException is what
      // retryRecommended later finds.
      initCause(new RetryableException(eMessages.getMessage(25)));
    }
  }

  /**
  * Constructor to capture user-defined information along, thereby
  * being assisted in formatting it.<br>
  * <i>Note</i> that in the reverse case, <b>all</b> exceptions that are
  * wrapped 'traditional', receive the user-defined-flag, so that default-texts
  * may be suppressed by exception handlers.<br>
  * To suppress even the inner text, it must be taken from somewhere inside,
  * usually this would be clone from the result returned by
  * <code>getMessages</code>.<br>
  * So a user-defined message can be <i>fully</i> suppressed, but not a
  * traditional one.<br>
  * <b>Caution:</b> In a chain of (re-) thrown exceptions,
  * most outer 'user-defined' wins, i.e. only the most outer in this chain
  * can really defide, if there is a user-defined text.<br>
  * So if a 'user-defined' is caught and re-thrown <b>traditionally</b>,
  * the user-defined-flag is lost.
  */
  public BizProcException(String errTxt)
  {
    userDef = true;
    this.errTxt = errTxt;
  }

  /**
  * Same as constructor {<code>BizProcException(String)</code> with specification
  * of re-trying being recommended.
  * @see BizProcException#BizProcException(String)
  */
  public BizProcException(String errTxt, boolean recommendRetry)
  {
    // With a retry, CTor takes the RetryableException as a foreign throwable. errIndex becomes 1,
    // errTxt becomes its toString(), and it becomes the cause.
    userDef = true;
    if (recommendRetry)
    {
      RetryableException ex = new RetryableException(errTxt);
      CTor(ex);
    }
    else
    {
      this.errTxt = errTxt;
    }
  }

	/**
	* Wraps an ev. existing Throwable. Copies relevant informations from
	* an incoming BizProcException, otherwise simply wrapps the Throwable as new
	* cause.
	*/
  public BizProcException(Throwable th)
	{
		CTor(th);
	}

  /**
  * Constructor to indicate re-tries.<br>
  * Specifier 'recommendRetry' defines a recommended re-try of the BizFlow,
  * detectable at the end of BizFlow-Processing.<br>
  * A re-try can be obtained by re-running the BizFlow.
  */
  public BizProcException(Throwable th, boolean recommendRetry)
  {
    Throwable chain = th;
    if (recommendRetry)
    {
      // The RetryableException sits between this exception and th. retryRecommended finds it as
      // the first cause, and getInitialCause with stopOnRetry stops at this exception.
      RetryableException middleMan = new RetryableException(th);
      chain = middleMan;
    }
    CTor(chain);
  }
	
	/**
	* Common low-level constructor.
	*/
	private void CTor(Throwable th)
	{
    // The fields of another BizProcException are copied while holding its lock, the same lock its
    // synchronized methods take. addInf and exList are shared as the same objects, not copied, so
    // later additions on either exception show in both.
    if (th instanceof BizProcException)
    {
      BizProcException other = (BizProcException)th;
      synchronized (other)
      {
        this.userDef = other.userDef;
        this.errIndex = other.errIndex;
        this.errTxt = other.errTxt;
        this.addInf = other.addInf;
        this.exList = other.exList;
        Throwable cause = other.getCause();
        // The copy takes the other's cause, not the other itself, so the chain does not grow by
        // one level per rewrap.
        if (cause != null) initCause(cause);
      }
    }
    else
    {
      // Any throwable that is not a BizProcException is grouped under index 1.
      this.errIndex = 1; //arbitrary unknown group-exception
      this.errTxt = th.toString();
      // initCause throws IllegalStateException if a cause is already set. No constructor sets a
      // cause before calling CTor.
      initCause(th); //the real cause is and can <b>not</b> be overwritten
    }		
	}


  /**
  * Gets the contained user-defined format.<br>
  * If this one is <code>null</code>, then there exists 'traditional'
  * text by an internal processor-component.
  * As with the traditional texts, one may suppress this one... ;) ...
  */
  public synchronized String getUserDefinedText()
  {
    if (!userDef)
      return null;
    return errTxt;
  }

  /**
  * Adds an info of type Key-Value-pair, which will be printed along.
  */
  public synchronized void addInformation(String key, String value)
  {
    if (addInf == null)
    {
      // Created lazily under this object's lock, so two concurrent callers cannot create two sets.
      addInf = new TreeSet();
    }
    synchronized (addInf)
    {
      KeyVal kv = new KeyVal(key, value);
      addInf.add(kv);
    }
  }

  /**
  * Appends a new throwable to the object at hand.<br/>
  * Note that in contrast to 'wrappers', <b>all</b> (except otherwise mentioned)
  * information is printed too.
  * @see com.sap.b1i.bizprocessor.BizProcException#getMessage()
  */
  public synchronized void appendThrowable(Throwable th)
  {
    if (exList == null)
    {
      exList = new Vector();
    }
    synchronized (exList)
		{
      exList.add(th);
		}
  }

  /**
  * Gets an Array of all contained appended Throwables.
  * @see com.sap.b1i.bizprocessor.BizProcException#appendThrowable(Throwable)
  * @see com.sap.b1i.bizprocessor.BizProcException#getMessage()
  */
  public synchronized Throwable[] getAppendedThrowables()
  {
    // The empty array types the result as Throwable[]. The result is never null, only empty.
    Throwable[] dummy = new Throwable[0];
    if (exList == null)
      return dummy;
		synchronized (exList)
		{
    	dummy = (Throwable[])exList.toArray(dummy);
    	return dummy;
    }
  }

	/**
  * Gets a count of all contained appended Throwables.
  * @see com.sap.b1i.bizprocessor.BizProcException#appendThrowable(Throwable)
  * @see com.sap.b1i.bizprocessor.BizProcException#getMessage()
	*/
	public synchronized int appendedThrowablesCount()
	{
		if (exList == null)
			return 0;
		synchronized (exList)
		{
    	return exList.size();
    }
	}

  /**
  * Gets the index of the error.
  */
  public int getErrIndex()
  {
    return errIndex;
  }

  /**
  * Gets a (internal) textual description of the error.
  */
  private String getErrTxt()
  {
    StringBuffer ret = new StringBuffer(200);
    ret.append(eMessages.getMessage(errIndex));
    if (errTxt != null)
    {
      ret.append(" ");
      ret.append(errTxt);
    }
    return ret.toString();
  }

  /**
  * The message obtains by concatenating <b>all</b> existing information:
  * <ul>
  * <li>Description of thrown exception
  * <li>contained (key/val) information
  * <li>An exception that eventually occured within this process,
  * the latter <b>including</b> its information, if it is a BizProcException.
  * </ul>
  * This 'traditional' text can be suppressed by the caller, e.g. when
  * there is user-defined text available.<br/>
  * In case of chained Throwables, they are packed in the same format...
  */
  @Override
  public synchronized String getMessage()
  {
    StringBuffer ret = new StringBuffer(200);
    ret.append(getErrTxt());
    if (addInf != null)
    {
      ret.append(crlf);
      ret.append(eMessages.getMessage(20));
      synchronized(addInf)
      {
        // true restarts the shared iterator. The loop ends when getNextKeyVal reports exhaustion,
        // which also clears it.
        KeyVal kv = getNextKeyVal(true);
        while (kv != null)
        {
          ret.append(crlf + " ");
          ret.append(kv.key + ": ");
          ret.append(kv.val);
          kv = getNextKeyVal(false);
        }
      }
    }
		if (exList != null)
		{
			synchronized (exList)
			{
        for (int i=0; i<exList.size(); i++)
        {
          Throwable curr = (Throwable)exList.get(i);
          ret.append(crlf);
          // Message 23 precedes every appended throwable. Message 24 follows once after all of
          // them, and only if there is at least one.
          ret.append(eMessages.getMessage(23));
          ret.append(crlf);
          ret.append(curr.toString());
        }
        if (exList.size() > 0)
        {
          ret.append(crlf);
          ret.append(eMessages.getMessage(24));
        }
      }
    }
    return ret.toString();
  }

  /**
   * Uses the shared field it, so callers must hold the locks taken in getMessage.
   * NoSuchElementException marks the end and resets the cursor.
   */
  private KeyVal getNextKeyVal(boolean reset)
  {
    if (addInf == null)
      return null;
    if (reset || it == null)
    {
      it = addInf.iterator();
    }
    try
    {
      return (KeyVal)it.next();
    }
    catch (NoSuchElementException ex)
    {
      it = null;
      return null;
    }
  }

  /**
  * Returns a TreeSet of KeyVal objects.<br>
  */
  public synchronized TreeSet getKeyVal()
  {
    // Returns the internal set itself. Changes made through it show in later messages.
    return addInf;
  }

  public BizFlowURI getErrorLocation() throws BizProcException
  {
    return null;
  }

	/**
	* In back-ward contrary to the 'recommendRetry'-flag
	* within the constructors, this explicitly scans the
	* throwables-chain and says whether it contains at
	* least one Throwable indicating a recommended re-try.
  */
  public boolean retryRecommended()
	{
      // Scans the whole cause chain, so a retry wrapped inside a BizProcException that was
      // rewrapped via CTor is still found.
      Throwable th = getCause();
			while (th != null)
			{
				if (th instanceof RetryableException)
					return true;
				th = th.getCause();
			}
			return false;
  }

  private void dump2Log()
  {
    dump2Log(logger);
  }

  /**
  * Dumps the exception as SEVERE error-messages to the
  * specified log-Object.<br/>
  * This may be useful in special situations, where the
  * exception is rather a 'warning' or 'info', than really a
  * SEVERE error.<br/>
  * In virtue of the these situations, it should be noted
  * that 'dump2Log' can be called frequently also when there
  * are similar exceptions of a type, as so the log may
  * explode... ;).<br/>
  * So it is the responsibility of the caller to decide, <i>which</i>
  * exception goes to the log and how 'often'.<br/>
  * In almost all cases, an exception should go to the log,
  * only a few deserve to be skipped here!
  */
  public void dump2Log(Logger logger)
  {
    // Appended BizProcExceptions are logged through dumpBPEx, not dump2Log, so their own appended
    // throwables are not logged separately.
    dumpBPEx(logger);
    Throwable[] th = getAppendedThrowables();
    for (int i=0; i<th.length; i++)
    {
      if (th[i] instanceof BizProcException)
      {
        ((BizProcException)th[i]).dumpBPEx(logger);
      }
      else
      {
        logger.severe(getCallStack(th[i]));
      }
    }
  }

  private void dumpBPEx(Logger logger)
  {
    if (retryRecommended())
      logger.severe("RETRY RECOMMENDED:\n" + getCallStack(this));
    else
      logger.severe(getCallStack(this));
  }

  /**
  * Obtains and returns the callstack.
  */
  public static String getCallStack(Throwable th)
  {
    StringWriter serror = new StringWriter();
    PrintWriter perror = new PrintWriter(serror);
    th.printStackTrace(perror);
    return serror.toString();
  }

  /**
  * Extracts the deepest (user-defined) message, which most likely describes
  * the error. <code>null</code> is returned if there is no such information
  * inside.
  */
  public static String extractUserDefMessage(Throwable th)
  {
    // Example: for BizProcException(ex, true) the chain is this → RetryableException → ex. With
    // stopOnRetry this returns this, not ex.
    Throwable initialCause = getInitialCause(th, true);
    if (initialCause instanceof BizProcException)
    {
      //When there are appended Throwables,
      //then check these ones first!
      Throwable[] list = ((BizProcException)initialCause).getAppendedThrowables();
      if (list != null)
      {
        for (int i=0; i<list.length; i++)
        {
          Throwable curr = getInitialCause(list[i], true);
          if (curr instanceof BizProcException)
          {
            String errTxt = ((BizProcException)curr).getUserDefinedText();
            if (errTxt != null)
            {
              // When a cause exists, its message is returned in place of the user-defined text.
              Throwable root = curr.getCause();
              if (root != null)
                errTxt = root.getMessage();
              return errTxt;
            }
          }
        }
      }
      //Fall-Back to the standard root-cause:
      String errTxt = ((BizProcException)initialCause).getUserDefinedText();
      if (errTxt != null)
      {
        Throwable root = initialCause.getCause();
        if (root != null)
          errTxt = root.getMessage();
        return errTxt;
      }
    }
    return null;
  }

  /**
  * Extracts the deepest message, not referencing a BizProc-Exception.
  */
  public static String extractInnerMessage(Throwable th)
  {
    Throwable initialCause = getInitialCause(th, true);
    if (initialCause instanceof BizProcException)
    {
      //When there are appended Throwables,
      //then check these ones first!
      Throwable[] list = ((BizProcException)initialCause).getAppendedThrowables();
      if (list != null)
      {
        Throwable curr = initialCause;
        for (int i=0; i<list.length; i++)
        {
          // Without stopOnRetry the walk runs to the very end of each chain.
          curr = getInitialCause(list[i], false);
          if (!(curr instanceof BizProcException))
            return curr.getMessage();
          String errTxt = ((BizProcException)curr).getUserDefinedText();
          if (errTxt != null)
          {
            Throwable root = curr.getCause();
            if (root != null)
              errTxt = root.getMessage();
            return errTxt;
          }
        }
        // This is the deepest cause of the last appended throwable, or initialCause when nothing
        // is appended.
        return curr.getMessage(); //Fall-Back to preferred next-outer-one
      }
    }
    // getAppendedThrowables never returns null, so this is reached only when initialCause is not
    // a BizProcException.
    return initialCause.getMessage(); //Fall-Back to original
  }

  /**
  * Follows the cause-chain down to its end; with stopOnRetry, it stops
  * at the Throwable whose cause is a RetryableException.
  */
  private static Throwable getInitialCause(Throwable th, boolean stopOnRetry)
  {
    // th must not be null. A throwable without a cause is returned itself.
    Throwable c = th;
    Throwable c2;
    do
    {
      c2 = c;
      c = c.getCause();
    }
    while (c != null && !(stopOnRetry && c instanceof RetryableException));
    return c2;
  }

  /**
  * Obtains a string of the current object <b>and</b>
  * the strings of all chained Throwables.<br>
  * This is intended to make transition to
  * a newly <b>installed</b> exception-hierachy variant yet easier...;)<br>
  */
  public String chainToString()
  {
    StringBuffer ret = new StringBuffer();
    // getMessage already lists each appended throwable's toString() under message 23, so the text
    // appended below repeats it with no separators.
    ret.append(toString()); //eventually uses getMessage()!
    Throwable[] th = getAppendedThrowables();
		for (int i=0; i<th.length; i++)
		{
      ret.append(th[i].toString()); //no 'call sub-toStrings' here, but inside...;)
    }
    return ret.toString();
  }

}
