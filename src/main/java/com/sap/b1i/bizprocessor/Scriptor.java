/*
 * Compiles script groups and runs them in per-call JavaScript engines, scoped to the calling
 * thread. A group is an ordered list of entries, each either a bizstore:/ document URI or a
 * literal code snippet. Its combined source is cached in an LRU pool under a key built from those
 * entries. A dependency tracker records the documents each group uses, so document-change notices
 * invalidate the affected groups. A thread must call initialize first. After that, load fetches or
 * builds a group, evaluates it in a fresh engine and returns a handle. invoke then calls functions
 * through that handle until cleanup removes the thread's registration.
 */
package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.LRUCachePool;
import com.sap.b1i.utilities.LRUCachePoolFactoryProvider;
import com.sap.b1i.utilities.LRUCachePoolItem;
import com.sap.b1i.utilities.LRUCachePoolItemFactory;
import com.sap.b1i.utilities.PseudoGUID;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class Scriptor implements DocChangeNotification, LRUCachePoolFactoryProvider, LRUCachePoolItemFactory {
  /**
   * Identifier used to register for document-change notices; it also heads the error log written
   * by OnDocChange.
   */
  private String id = PseudoGUID.getPseudoGUIDSequenceKey();
  private LRUCachePool scriptGroups;
  private DependencyTracker tracker = new DependencyTracker();
  /**
   * The single shared instance; building it creates the pool and registers for notices when the
   * class loads.
   */
  private static Scriptor scriptor = new Scriptor();
  private static ScriptEngineManager sManager = new ScriptEngineManager();
  /**
   * Registrations for each thread, keyed by thread id; every access locks this map.
   */
  private static TreeMap<SEKey, SEInstance> scriptExecutors = new TreeMap<SEKey, SEInstance>();
  private static Logger logger = BPLogger.logger;

  /**
   * Holds the combined source text of one group; each executor created from it gets its own
   * engine.
   */
  class ScriptGroup implements LRUCachePoolItem {
    SGKey key;
    String scriptGroup;
    private ScriptGroup(SGKey key) throws BizProcException {
      this.key = key;
      int scriptCnt = key.scripts.length;
      StringBuffer scriptGroupB = new StringBuffer();
      for(int i=0;i<scriptCnt;i++) {
        String scriptName = key.scripts[i];
        // Documents are fetched through the shared document cache using the accessor kept in the
        // key. A document that is missing, or has no payload, fails the whole group.
        if(scriptName.startsWith("bizstore:/")) {   // Document
          BizStoreURI buri = new BizStoreURI(scriptName);
          BizStoreDocument doc = BizProcessor.docCache.getDocument(buri, null, key.acc, false);
          if(doc==null) {
            BizProcException ex = new BizProcException(149);
            ex.addInformation("script", scriptName);
            throw ex;
          }
          BizProcMessage pl = doc.getPayload("", key.acc);
          byte[] docB = pl.getMSGPayload();
          String docS = stringify(scriptName, docB);
          // Each part is preceded by a //--> marker line that names its source, so errors in the
          // combined text can be traced back to it; a snippet is marked only as (snippet).
          scriptGroupB.append("\n//--> ");
          scriptGroupB.append(scriptName);
          scriptGroupB.append("\n\n");
          scriptGroupB.append(docS);
        }
        else {  // Code snippet
          scriptGroupB.append("\n//--> (snippet)\n\n");
          scriptGroupB.append(scriptName);
        }
      }
      scriptGroup = scriptGroupB.toString();
    }
    public String toString() {
      return key.toString();
    }
    /**
     * Picks the charset from the byte-order mark and skips the mark. With no mark the bytes are
     * read as UTF-8 from offset 0; FE FF selects big-endian UTF-16 and FF FE selects UTF-16LE.
     */
    private String stringify(String script, byte[] inDoc) throws BizProcException {
      try {
        if(inDoc==null) {
          BizProcException ex = new BizProcException(150);
          ex.addInformation("script", script);
          throw ex;
        }
        String encoding = "UTF-8"; // Default
        boolean bigEndian = false; // Default
        int BOMlength = 0;         // Default
        int dL = inDoc.length;
        if(dL>=2) {
          if(inDoc[0]==(byte)0xFE && inDoc[1]==(byte)0xFF){
            encoding = "UTF-16";
            bigEndian = true;
            BOMlength = 2;
          }
          else if(inDoc[0]==(byte)0xFF && inDoc[1]==(byte)0xFE){
            encoding = "UTF-16LE";
            bigEndian = false;
            BOMlength = 2;
          }
        }
        // Longer marks are checked after shorter ones and override them. For example, FF FE 00 00
        // first matches UTF-16LE with length 2, then becomes little-endian UTF-32 with length 4,
        // and is then refused below.
        if(dL>=3) {
          if(inDoc[0]==(byte)0xEF && inDoc[1]==(byte)0xBB && inDoc[2]==(byte)0xBF) {
            encoding = "UTF-8";
            bigEndian = false;
            BOMlength = 3;
          }
        }
        if(dL>=4) {
          if(inDoc[0]==(byte)0x00 && inDoc[1]==(byte)0x00 && inDoc[2]==(byte)0xFE && inDoc[3]==(byte)0xFF) {
            encoding = "UTF-32";
            bigEndian = true;
            BOMlength = 4;
          }
          else if(inDoc[0]==(byte)0xFF && inDoc[1]==(byte)0xFE && inDoc[2]==(byte)0x00 && inDoc[3]==(byte)0x00) {
            encoding = "UTF-32";
            bigEndian = false;
            BOMlength = 4;
          }
        }
        // UTF-32 sources are refused with exception 151 instead of being decoded.
        if(encoding.equals("UTF-32")) {
          BizProcException ex = new BizProcException(151);
          ex.addInformation("script", script);
          throw ex;
        }
        // Example: EF BB BF followed by 10 bytes decodes those 10 bytes as UTF-8, starting at
        // offset 3.
        return new String(inDoc, BOMlength, inDoc.length - BOMlength, encoding);
      }
      catch(BizProcException ex) {
        throw ex;
      }
      catch(Throwable th) {
        BizProcException ex = new BizProcException(th);
        ex.addInformation("script", script);
        throw ex;
      }
    }
    ScriptExecutor getScriptExecutor() throws BizProcException {
      return new ScriptExecutor(this);
    }
    String getScriptGroupSource() {
      return scriptGroup;
    }
    String getKey() {
      return key.key;
    }
    /**
     * Groups never report themselves unusable.
     */
    public boolean checkUsability() {
      return true;
    }
    public void afterCreate(LRUCachePool embedder) {
    }
    /**
     * When the pool discards a group, its dependency entries are removed so that later document
     * changes no longer point to this key.
     */
    public void mustDestroy() {
      Scriptor.this.tracker.deleteDependenciesFor(this.key.key);
      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, "148", key.toString());
      }
    }
  }
  
  /**
   * Only the key string is used in comparisons. The scripts, dependencies and accessor are build
   * inputs that createItem clears afterwards, so a key made from the string alone matches a fully
   * built one.
   */
  private static class SGKey implements Comparable {
    private String key      = "";
    private String[] scripts = null;
    private String[] dependencies = new String[0];
    private BizStoreAccessor acc = null;
    private SGKey(){}
    private SGKey(String key) {
      this.key = key;
    }
    private SGKey(String[] scripts, String[] embeddingXSL, BizStoreAccessor acc) {
      boolean first = true;
      boolean codeSnippets = false;
      StringBuffer keyB = new StringBuffer();
      Vector<String> deps = new Vector<String>(10,10);
      for(int i=0;i<scripts.length;i++) {
        String currS = scripts[i];
        if(currS.startsWith("bizstore:/")) {
          // Dropping the first nine characters keeps the slash, so bizstore:/a/b becomes /a/b.
          // That value is used both in the key and as a dependency.
          String uri = currS.substring(9);
          if(!first)keyB.append("|");
          keyB.append(uri);
          deps.add(uri);
        }
        else {
          if(!first)keyB.append("|");
          // A snippet enters the key only as its hash code in braces. Entries are joined with |,
          // giving for example /a/b|{{12345}}.
          keyB.append("{{");
          keyB.append(currS.hashCode());
          keyB.append("}}");
          codeSnippets = true;
        }
        first = false;
      }
      if(codeSnippets && embeddingXSL.length>0) {
        // The embedding XSL sources are dependencies only when code snippets are present
        for(int i=0;i<embeddingXSL.length;i++) {
          String currSrc = embeddingXSL[i];
          deps.add(currSrc);
        }
      }
      key = keyB.toString();
      this.scripts = scripts;
      this.acc = acc;
      // The initial array is empty, so toArray allocates a new array sized to deps.
      dependencies = deps.toArray(dependencies);
    }
    public int compareTo(Object other) {
      SGKey oSGK = (SGKey)other;
      return key.compareTo(oSGK.key);
    }
    public String toString() {
      return key;
    }
  }
  
  /**
   * Captures the id of the creating thread, so new SEKey() in each static entry point finds the
   * calling thread's registration.
   */
  private static class SEKey implements Comparable {
    private long thId;
    private SEKey() {
      thId = Thread.currentThread().getId();
    }
    public int compareTo(Object other) {
      SEKey sek = (SEKey)other;
      if(thId<sek.thId)return -1;
      if(thId>sek.thId)return 1; 
      return 0;
    }
    public String toString() {
      return "Th.Id# "+thId;
    }
  }
  
  /**
   * Per-thread state: the accessor and embedding sources passed to initialize, plus the executors
   * for each handle.
   */
  private static class SEInstance {
    private BizStoreAccessor acc;
    private String[] embeddingXSL;
    private TreeMap<String, ScriptExecutor> sgrps = new TreeMap<String, ScriptExecutor>();
    private SEInstance(){}
    private SEInstance(BizStoreAccessor acc, String[] embeddingXSL){
      this.acc = acc;
      this.embeddingXSL = embeddingXSL;
    }
    private synchronized void put(String handle, ScriptExecutor sce) {
      sgrps.put(handle, sce);
    }
    private synchronized ScriptExecutor get(String handle) {
      return sgrps.get(handle);
    }  
  }
  
  /**
   * Collects engine output and writes it to the log as one entry per flush, at INFO for normal
   * output and WARNING for error output, then clears the buffer. close does not flush.
   */
  private static class ScriptWriter extends Writer {
    private String scg;
    private StringBuilder sb = new StringBuilder();
    private boolean toErr = false;
    private ScriptWriter(String scg, boolean toErr) {
      this.scg = scg;
      this.toErr = toErr;
    }
    public void close() throws IOException {}
    public void flush() throws IOException {
      if(toErr) {
        if (logger.isLoggable(Level.WARNING)) {
          Object[] args = new Object[2];
          args[0] = scg;
          args[1] = sb.toString();
          logger.log(Level.WARNING, "161", args);
        }
      }
      else {
        if (logger.isLoggable(Level.INFO)) {
          Object[] args = new Object[2];
          args[0] = scg;
          args[1] = sb.toString();
          logger.log(Level.INFO, "162", args);
        }
      }
      sb.setLength(0);
    }
    public void write(char[] cBuf, int off, int len) throws IOException {
      sb.append(cBuf, off, len);
    }
  }
  
  /**
   * Scripts get no input: every read logs a warning and reports end of stream.
   */
  private static class VoidReader extends Reader {
    private String scg;
    private VoidReader(String scg) {
      this.scg = scg;
    }
    public void close() throws IOException {}
    public int read(char[] cBuf, int off, int len) throws IOException { 
      logger.log(Level.WARNING, "163", scg);
      return -1;  // End of stream 
    }
  }
      
  class ScriptExecutor  {
    private ScriptGroup parent;
    private ScriptEngine engine;
    private boolean initialized = false;

    private ScriptExecutor(ScriptGroup parent) throws BizProcException {
      this.parent = parent;
      // getEngineByName returns null when no engine with that name is available; that case becomes
      // exception 153.
      engine = sManager.getEngineByName("nashorn");
      if(engine==null) {
        BizProcException ex = new BizProcException(153);
        throw ex;
      }
      // Input and both outputs of the engine's default context are replaced, so script I/O goes to
      // the log tagged with the group key.
      ScriptContext ctx = engine.getContext();
      ctx.setReader(new VoidReader(parent.getKey()));
      ctx.setWriter(new ScriptWriter(parent.getKey(), false));
      ctx.setErrorWriter(new ScriptWriter(parent.getKey(), true));
    }
    synchronized void putObject(String name, Object obj) {
      engine.put(name, obj);
    }
    /**
     * Evaluates the whole group source. initialized becomes true only after this succeeds, so an
     * executor whose evaluation failed keeps rejecting executeFunction.
     */
    synchronized void executeScript() throws BizProcException {
      try {
        if (logger.isLoggable(Level.CONFIG)) {
          logger.log(Level.CONFIG, "153", parent.key.key);
        }
        engine.eval(this.parent.scriptGroup);
        if (logger.isLoggable(Level.CONFIG)) {
          logger.log(Level.CONFIG, "154", parent.key.key);
        }
      }
      catch(Throwable th) {
        BizProcException ex = new BizProcException(th);
        ex.addInformation("scriptGroup", parent.key.key);
        throw ex;
      }
      this.initialized = true;
    }
    /**
     * These methods are synchronized, so calls through one executor run one at a time.
     */
    synchronized Object executeFunction(String function, Object[] arguments) throws BizProcException {
      if(!this.initialized) {
        BizProcException ex = new BizProcException(154);
        ex.addInformation("scriptGroup", parent.key.key);
        throw ex;
      }
      try {
        Invocable inv = (Invocable)engine;
        if (logger.isLoggable(Level.CONFIG)) {
          // The log record always has twelve slots: the function, the group key and the first ten
          // arguments, with - filling any empty slot. Arguments beyond the tenth are not logged.
          Object[] args = new Object[12];
          args[0] = function;
          args[1] = parent.key.key;
          for(int i=0; i<10; i++) {
            if(i<arguments.length)args[i+2] = arguments[i];
            else args[i+2] = "-";            
          }
          logger.log(Level.CONFIG, "151", args);
        }
        Object ret = inv.invokeFunction(function, arguments);
        if (logger.isLoggable(Level.CONFIG)) {
          Object[] args = new Object[3];
          args[0] = function;
          args[1] = parent.key.key;
          args[2] = ret;
          logger.log(Level.CONFIG, "152", args);
        }
        return ret;
      }
      catch(Throwable th) {
        BizProcException ex = new BizProcException(154);
        ex.addInformation("scriptGroup", parent.key.key);
        throw ex;
      }
    }
  }

  static Scriptor getScriptor() {
    return scriptor;
  }
  
  private Scriptor() {
    // createFactory returns this same object, so the pool is handed this object as the factory for
    // every key.
    scriptGroups = new LRUCachePool("scriptGroups", true, false, 0, 0, 0, 1, 1, 0, this);
    try {
      BizStoreAccessor.registerDocChangeNotification(this.id, this);
    }
    catch(BizProcException ex) {
    }
  }
  
  public LRUCachePoolItemFactory createFactory(Object key) throws Exception {
    return this;
  }
  
  public LRUCachePoolItem createItem(Object key) throws Exception {
    SGKey ki = (SGKey)key;
    try {
      if(logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, "145", ki.toString());
      }
      // Dependencies are recorded before the group is built, so a document change that arrives
      // during the build already finds this key.
      tracker.addDependenciesFor(ki.key, ki.dependencies);
      ScriptGroup scg = new ScriptGroup(ki);
      if(logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, "147", scg.toString());
      }
      return scg;
    }
    finally {
      // Release data no longer needed once the group is built
      ki.scripts = null;
      ki.dependencies = null;
      ki.acc = null;
    }
  }
  
  public void afterCreate(LRUCachePool embedder) {
  }
  
  public void mustDestroy() {
  }
  
  /**
   * Maps each changed document to the groups that depend on it and invalidates those keys in the
   * pool, one batch per document.
   */
  public void OnDocChange(String[] docUris) { // No exception must be thrown
    SGKey[] keys = new SGKey[0]; // Declared here so the catch block can log them
    try {
      if(docUris.length>0) {
        for(int i=0;i<docUris.length;i++) {
          // These can be "versioned"
          int pos = docUris[i].indexOf('(');
          String unifiedURI;
          if(pos==-1) {
            unifiedURI = docUris[i];
          }
          else {
            // Example: /a/b(3) is cut to /a/b so that it matches the URIs the tracker recorded.
            unifiedURI = docUris[i].substring(0, pos);
          }
          String[] scGroups = tracker.getConcernedItemsBy(unifiedURI);
          if(scGroups.length>0) {
            keys = new SGKey[scGroups.length];
            for(int j=0; j<scGroups.length; j++) {
              if(logger.isLoggable(Level.FINER)) {
                Object[] args = new Object[2];
                args[0] = scGroups[j];
                args[1] = unifiedURI;
                logger.log(Level.FINER, "149", args);
              }
              // A key built from the string alone is enough here because SGKey compares only its
              // key string.
              SGKey currK = new SGKey(scGroups[j]);
              keys[j] = currK;
            }
            scriptGroups.invalidateKeys(keys);
          }
        }
      }
      else {
        if(logger.isLoggable(Level.FINER)) {
          logger.log(Level.FINER, "150");
        }
        // An empty notice passes an empty key array to invalidateKeys.
        scriptGroups.invalidateKeys(keys);
      }
    }
    catch(Throwable th) {
      // The notice must not throw, so errors are only logged, together with this id and the keys
      // of the last batch built.
      logger.severe(BizProcException.getCallStack(th));
      StringBuffer addInf = new StringBuffer(this.id);
      for(int i=0; i<keys.length; i++) {
        addInf.append("\n");
        addInf.append(keys[i].toString());
      }
      logger.severe(addInf.toString());
    }
  }
  
  ScriptGroup getScriptGroup(String[] scripts, String[] embeddingXSL, BizStoreAccessor acc) throws BizProcException {
    SGKey key = null;
    try {
      key = new SGKey(scripts, embeddingXSL, acc);  // Unique key: Concatenation of all URIs and code snippet hashCodes
      if(logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, "146", key.toString());
      }
      ScriptGroup scg = (ScriptGroup) scriptGroups.getItem(key, false, false);
      // A null from the pool becomes exception 152.
      if(scg==null) throw new BizProcException(152);
      return scg;
    }
    catch(BizProcException ex) {
      // Every failure leaves as a BizProcException tagged with the group key, or with ? if the key
      // itself could not be built.
      String sg = "?";
      if(key!=null)sg=key.toString();
      ex.addInformation("scriptGroup", sg);
      throw ex;
    }
    catch(Throwable th) {
      BizProcException ex = new BizProcException(th);
      String sg = "?";
      if(key!=null)sg=key.toString();
      ex.addInformation("scriptGroup", sg);
      throw ex;
    }
  }

  /**
   * Every call creates a new executor with its own engine, even when the group is cached. The
   * executor is registered under a fresh handle before evaluation, and the handle works only on
   * the thread that loaded it.
   */
  public static String load(String... script) throws BizProcException {
    SEInstance sei = null;
    String handle;
    SEKey sek = new SEKey();
    if(logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, "159", sek.toString());
    }
    // Only the map lookup is locked; the SEInstance is used afterwards through its own
    // synchronized methods.
    synchronized(scriptExecutors) {
      sei = scriptExecutors.get(sek);
    }
    // Without an earlier initialize on this thread there is no registration, and the call fails
    // with exception 155.
    if(sei==null) {
      BizProcException ex = new BizProcException(155);
      ex.addInformation("threadID", sek.toString());
      throw ex;
    }
    ScriptGroup  sg = scriptor.getScriptGroup(script, sei.embeddingXSL, sei.acc);
    handle = PseudoGUID.getPseudoGUIDSequenceKey();
    ScriptExecutor sce = sg.getScriptExecutor();
    sei.put(handle, sce);
    sce.executeScript();
    if(logger.isLoggable(Level.FINE)) {
      Object[] obj = new Object[3];
      obj[0] = sek;
      obj[1] = handle;
      obj[2] = sg;
      logger.log(Level.FINE, "157", obj);
    }
    return handle;
  }

  /**
   * Looks up the calling thread's registration and then the executor for the handle. An unknown
   * handle fails with exception 156. The function's return value is passed back unchanged.
   */
  public static Object invoke(String handle, String function, Object... arguments) throws BizProcException {
    SEInstance sei = null;
    Object ret;
    SEKey sek = new SEKey();
    if(logger.isLoggable(Level.FINE)) {
      Object[] obj = new Object[3];
      obj[0] = handle;
      obj[1] = function;
      obj[2] = sek;
      logger.log(Level.FINE, "158", obj);
    }
    synchronized(scriptExecutors) {
      sei = scriptExecutors.get(sek);
    }
    if(sei==null) {
      BizProcException ex = new BizProcException(155);
      ex.addInformation("threadID", sek.toString());
      throw ex;
    }
    ScriptExecutor sce = sei.get(handle);
    if(sce==null) {
      BizProcException ex = new BizProcException(156);
      ex.addInformation("threadID", sek.toString());
      ex.addInformation("handle", handle);
      throw ex;
    }
    ret = sce.executeFunction(function, arguments);
    if(logger.isLoggable(Level.FINE)) {
      Object[] obj = new Object[3];
      obj[0] = handle;
      obj[1] = function;
      obj[2] = sek;
      logger.log(Level.FINE, "160", obj);
    }
    return ret;
  }
  
  /**
   * Registers the calling thread, replacing any earlier registration along with all its handles.
   */
  static void initialize(BizStoreAccessor acc, String[] emdeddingXSL) throws BizProcException {
    SEKey sek = new SEKey();
    SEInstance sei = new SEInstance(acc, emdeddingXSL);
    if(logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, "155", sek.toString());
    }
    synchronized(scriptExecutors) {
      scriptExecutors.put(sek, sei);
    }
  }
  
  /**
   * Removes the calling thread's registration, so every handle loaded on this thread becomes
   * unknown to invoke.
   */
  static void cleanup() {
    SEKey sek = new SEKey();
    if(logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, "156", sek.toString());
    }
    synchronized(scriptExecutors) {
      scriptExecutors.remove(sek);
    }
  }
}
