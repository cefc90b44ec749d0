/*
 * Serves the built-in XML documents that a flow can request with BizStore URIs whose dataset
 * starts with com.sap.b1i.internal and whose group is xml. getInternalDocument is the only entry
 * point: it passes longer datasets to the optional BizProcessor.provider and sends the base
 * dataset to one generator per document name. Most generators read their arguments with
 * uri.getParameter and build one root element with XMLTagAssembler, adding the same namespace,
 * schema location and schema version. They then return the markup as UTF-8 bytes through encode.
 * The class keeps no per-request state; the only shared state is the time zone read once at class
 * load.
 */
package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.MemGrabber;
import com.sap.b1i.utilities.PseudoGUID;
import com.sap.b1i.utilities.XMLTagAssembler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * This utility class satisfies client-BizSnippet requests for internal
 * BizAtoms' documents.
 */
public class InternalDocuments {
  /**
   * Charset name given both to XMLTagAssembler for the declared encoding and to encode for the
   * byte conversion, so the bytes always match the declaration.
   */
  private static final String encoding = "UTF-8";
  /**
   * Read once when the class initializes, so timestamp keeps using this zone even if the JVM
   * default zone changes later.
   */
  private static TimeZone tz = TimeZone.getDefault();

  /**
   * Private so the class is used only through its static methods.
   */
  private InternalDocuments() {
  }

  /**
   * Both tests must pass: the dataset only has to start with the internal prefix, so both
   * "com.sap.b1i.internal" and longer provider datasets pass, but any group other than exactly
   * "xml" is rejected.
   */
  static boolean isInternalDocumentUri (final BizStoreURI uri) {
    String dataset = uri.getDataset();
    if (!dataset.startsWith("com.sap.b1i.internal"))
      return false;
    String group = uri.getGroup();
    if (!group.equals("xml")) return false;
    return true;
  }

  /**
   * Returns null rather than throwing whenever the URI is not internal, has no document name, has
   * no provider for an extended dataset, or names no known generator, so callers can fall back to
   * normal lookup. Parameter errors inside a generator still escape as exceptions.
   */
  static byte[] getInternalDocument (final BizStoreURI uri,
                                     final BFProperties props,
                                     final BizStoreAccessor acc) throws IOException {
    if (!isInternalDocumentUri(uri)) return null;
    String doc = uri.getDocument();
    if (doc == null) return null;
    
    String dataset = uri.getDataset();
    // Any dataset longer than the base name belongs to an external provider, keyed by the text
    // after the prefix and its separator.
    if (!dataset.equals("com.sap.b1i.internal")) {
      InternalDocumentProvider provider = BizProcessor.provider;
      if (provider == null) return null;
      // The base name is 20 characters, so at least one separator plus one character is needed.
      // For "com.sap.b1i.internal.foo", substring(21) skips the dot and yields namespace "foo".
      if (dataset.length() <= 21) return null;
      String namespace = dataset.substring(21);
      String parameters = uri.getParameters();
      String ret = provider.provideDocument(namespace,doc,parameters,acc);
      if (ret == null) return null;
      // The provider returns bare markup, so the XML declaration is prepended here to match the
      // UTF-8 bytes produced by encode.
      StringBuffer markup = new StringBuffer();
      markup.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      markup.append(ret);
      return encode(markup.toString());
    }

    // Matching is by prefix, so "index.xml" and any other name starting with "index" pick the
    // index generator. A new key that is a prefix of an existing key must come after it, or it
    // will capture that key's requests.
    if (doc.startsWith("index")) {
      return index();
    } else if (doc.startsWith("bizstoreuri")) {
      // Stays empty when there are no flow properties. Otherwise the current flow becomes the
      // default base for resolving relative URIs.
      String currFlow = "";
      if (props != null) currFlow = props.getProperty("bpc.currflow");
      return bizstoreuri(uri,currFlow);
    } else if (doc.startsWith("bfproperties")) {
      return bfproperties(uri,props);
    } else if (doc.startsWith("docnotfound")) {
      return docnotfound(uri);
    } else if (doc.startsWith("random")) {
      return random(uri);
    } else if (doc.startsWith("pseudoguid")) {
      return pseudoguid(uri);
    } else if (doc.startsWith("timestamp")) {
      return timestamp(uri);
    } else if (doc.startsWith("freemem")) {
      return freemem(uri);
    } else if (doc.startsWith("memory")) {
      return memory(uri);
    } else if (doc.startsWith("sysinfo")) {
      return sysinfo(uri);
    } else if (doc.startsWith("bststatus")) {
      return bststatus(uri,acc);
    } else if (doc.startsWith("cprotect")) {
      return cprotect(uri,acc);
    } else if (doc.startsWith("execstatus")) {
      return execstatus(uri);
    } else if (doc.startsWith("stackindex")) {
      return stackindex(uri);
    } else if (doc.startsWith("bstgc")) {
      return bstgc(uri,acc);
    }

    return null;
  }
  
  /**
   * Keeps the original UnsupportedEncodingException as the cause, so callers only have to handle
   * IOException.
   */
  private static byte[] encode (final String resStr) throws IOException {
    try {
      return resStr.getBytes(encoding);
    } catch (UnsupportedEncodingException ex) {
      IOException ioEx = new IOException();
      ioEx.initCause(ex);
      throw ioEx;
    }
  }
  
  /**
   * Lists every built-in document with a short usage string for its parameters, then adds any
   * provider documents tagged with the provider namespace. Built-in entries get an empty
   * providerNS.
   */
  public static byte[] index () throws IOException {
    XMLTagAssembler oDoc = new XMLTagAssembler("bfa:index",encoding,
       "xmlns:bfa=\"urn:com.sap.b1i.bizprocessor:bizatoms\"",1000);
    oDoc.appendAttribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
    oDoc.appendAttribute("xsi:schemaLocation",
      "urn:com.sap.b1i.bizprocessor:bizatoms ../../com.sap.b1i.internal/xsd/index.xsd");
    oDoc.appendAttribute("schemaversion","1.0");
    // The param strings are notation for readers: square brackets mark optional parameters and
    // bare words mark required ones, as for cprotect.
    appendEntry(oDoc,"bizstoreuri.xml","uri [base]","");
    appendEntry(oDoc,"bfproperties.xml","[proplist]","");
    appendEntry(oDoc,"docnotfound.xml","[uri]","");
    appendEntry(oDoc,"freemem.xml","","");
    appendEntry(oDoc,"memory.xml","","");
    appendEntry(oDoc,"sysinfo.xml","","");
    appendEntry(oDoc,"index.xml","","");
    appendEntry(oDoc,"pseudoguid.xml","[count]","");
    appendEntry(oDoc,"random.xml","[from] [to]","");
    appendEntry(oDoc,"timestamp.xml","[offset] [gmt]","");
    appendEntry(oDoc,"bststatus.xml","[level]","");
    appendEntry(oDoc,"cprotect.xml","doc ik mode [ex]","");
    appendEntry(oDoc,"execstatus.xml","","");
    appendEntry(oDoc,"stackindex.xml","","");
    appendEntry(oDoc,"bstgc.xml","[maxItems]","");
    InternalDocumentProvider provider = BizProcessor.provider;
    if (provider != null) {
      // Read as a flat array of name/param pairs. Integer division drops an unpaired trailing
      // element; for example, a length of 5 gives 2 entries.
      String[] additionalDocs = provider.index();
      if (additionalDocs != null) {
        int cnt = additionalDocs.length / 2;
        for (int i = 0;i < cnt;i++) {
          appendEntry(oDoc,additionalDocs[i*2],
                      additionalDocs[i*2+1],provider.nameSpace());
        }
      }
    }
    oDoc.close();
    String resStr = oDoc.getResult().toString();
    return encode(resStr);
  }

  /**
   * Every attribute is always written, even when empty, so each bfa:document element has the same
   * shape.
   */
  private static void appendEntry (final XMLTagAssembler parent,
                                   String docName,String param,
                                   String providerNS) {
    XMLTagAssembler newElem = parent.attachTag("bfa:document");
    newElem.appendAttribute("name",docName);
    newElem.appendAttribute("param",param);
    newElem.appendAttribute("providerNS",providerNS);
    newElem.close();
  }

  /**
   * Shows the canonical form of a URI in the "uri" parameter, for example to report which document
   * was missing. When the parameter is empty or fails to parse, the requesting URI itself is
   * reported instead.
   */
  public static byte[] docnotfound (final BizStoreURI uri) throws IOException {
    BizStoreURI dUri = null;
    String inputURI = uri.getParameter("uri");
    try {
      if (inputURI.length() > 0) {
        dUri = new BizStoreURI(inputURI);
      }
    } catch (BizProcException ex) {
    }
    if (dUri == null) dUri = uri;
    XMLTagAssembler oDoc = new XMLTagAssembler("bfa:docnotfound",encoding,
      "xmlns:bfa=\"urn:com.sap.b1i.bizprocessor:bizatoms\"",500);
    oDoc.appendAttribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
    oDoc.appendAttribute("xsi:schemaLocation",
      "urn:com.sap.b1i.bizprocessor:bizatoms ../../com.sap.b1i.internal/xsd/docnotfound.xsd");
    oDoc.appendAttribute("schemaversion","1.0");
    oDoc.appendAttribute("href",dUri.getCanonicalURI(true));
    oDoc.close();
    String resStr = oDoc.getResult().toString();
    return encode(resStr);
  }

  /**
   * Resolves the "uri" parameter against a base and reports its canonical form and its parts. A
   * non-empty "base" parameter overrides the base passed by the caller.
   */
  public static byte[] bizstoreuri (final BizStoreURI uri,final String base) throws IOException {
    BizStoreURI dUri = null;
    String inputURI = uri.getParameter("uri");
    String explicitBase = uri.getParameter("base");
    String dynamicBase = base;
    if (explicitBase.length() > 0) dynamicBase = explicitBase;
    try {
      if (inputURI.length() > 0) {
        dUri = new BizStoreURI(inputURI,dynamicBase);
      }
    } catch (BizProcException ex) {
    }
    // An empty or unparseable input yields a default BizStoreURI, so the document is still
    // produced. The input and base attributes show what was tried.
    if (dUri == null) dUri = new BizStoreURI();
    XMLTagAssembler oDoc = new XMLTagAssembler("bfa:bizstoreuri",encoding,
      "xmlns:bfa=\"urn:com.sap.b1i.bizprocessor:bizatoms\"",1000);
    oDoc.appendAttribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
    oDoc.appendAttribute("xsi:schemaLocation",
      "urn:com.sap.b1i.bizprocessor:bizatoms ../../com.sap.b1i.internal/xsd/bizstoreuri.xsd");
    oDoc.appendAttribute("schemaversion","1.0");
    oDoc.appendAttribute("input",inputURI);
    oDoc.appendAttribute("base",dynamicBase);
    oDoc.appendAttribute("result",dUri.getCanonicalURI(true));
    oDoc.appendAttribute("dataset",dUri.getDataset());
    oDoc.appendAttribute("group",dUri.getGroup());
    oDoc.appendAttribute("document",dUri.getDocument());
    oDoc.appendAttribute("alias",dUri.getAlias());
    oDoc.appendAttribute("unique",dUri.isUniqueURI() ? "true" : "false");
    oDoc.appendAttribute("unified",dUri.isUnifiedURI() ? "true" : "false");
    oDoc.close();
    String resStr = oDoc.getResult().toString();
    return encode(resStr);
  }

  /**
   * Lists properties with their values and privileged flags. If the URI has parameters, they are
   * parsed into a fresh BFProperties that fully replaces the caller's properties rather than being
   * merged with them.
   */
  public static byte[] bfproperties (final BizStoreURI uri,final BFProperties props) throws IOException {
    BFProperties curr = props;
    if (curr == null) curr = new BFProperties();
    String propList = uri.getParameters();
    if (propList.length() > 0) {
      curr = new BFProperties(propList);
    }
    XMLTagAssembler oDoc = new XMLTagAssembler("bfa:bfproperties",encoding,
      "xmlns:bfa=\"urn:com.sap.b1i.bizprocessor:bizatoms\"",1000);
    oDoc.appendAttribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
    oDoc.appendAttribute("xsi:schemaLocation",
      "urn:com.sap.b1i.bizprocessor:bizatoms ../../com.sap.b1i.internal/xsd/bfproperties.xsd");
    oDoc.appendAttribute("schemaversion","1.0");
    if (curr != null) {
      // Locked while names are enumerated and each value is read, so other code that also locks
      // this object cannot change the set during the listing.
      synchronized(curr) {
        String[] names = curr.enumProperties(1);
        for (int i = 0;i < names.length;i++) {
          addProperty(oDoc,curr,names[i]);
        }
      }
    }
    oDoc.close();
    String resStr = oDoc.getResult().toString();
    return encode(resStr);
  }

  private static void addProperty (final XMLTagAssembler parent,final BFProperties props,
                                   final String name) {
    XMLTagAssembler newElem = parent.attachTag("bfa:bfproperty");
    newElem.appendAttribute("name",name);
    newElem.appendAttribute("value",props.getProperty(name));
    newElem.appendAttribute("privileged",props.isPrivileged(name) ? "true" : "false");
    newElem.close();
  }

  /**
   * Defaults are 0 and 100. The value falls in the half-open range from "from" to "to", since
   * Math.random is below 1 and the cast truncates. For example, from=10 and to=20 gives delta 10
   * and values 10 through 19.
   */
  public static byte[] random (final BizStoreURI uri) throws IOException {
    String from = uri.getParameter("from");
    String to = uri.getParameter("to");
    long fromV = 0L;
    long toV = 100L;
    // Non-numeric text makes Long.parseLong throw NumberFormatException, which is unchecked and
    // escapes from this method.
    if (from.length() > 0) fromV = Long.parseLong(from);
    if (to.length() > 0) toV = Long.parseLong(to);
    // An inverted range collapses onto "to". Delta then becomes 0, and the value is always exactly
    // "to".
    if (fromV > toV) fromV = toV;
    long delta = toV - fromV;
    double rnd = Math.random();
    long res = (long) (rnd * delta);
    long val = fromV + res;

    XMLTagAssembler oDoc = new XMLTagAssembler("bfa:random",encoding,
      "xmlns:bfa=\"urn:com.sap.b1i.bizprocessor:bizatoms\"",100);
    oDoc.appendAttribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
    oDoc.appendAttribute("xsi:schemaLocation",
      "urn:com.sap.b1i.bizprocessor:bizatoms ../../com.sap.b1i.internal/xsd/random.xsd");
    oDoc.appendAttribute("schemaversion","1.0");
    oDoc.appendAttribute("from",""+fromV);
    oDoc.appendAttribute("to",""+toV);
    oDoc.appendAttribute("value",""+val);
    oDoc.close();
    String resStr = oDoc.getResult().toString();
    return encode(resStr);
  }

  public static byte[] bststatus (final BizStoreURI uri,final BizStoreAccessor acc) throws IOException {
    String level = uri.getParameter("level");
    // An absent level means the whole store; the level string and the accessor's connection are
    // passed unchanged to BstStatus.
    if (level.length() == 0) level = "bizstore";
    return encode(BstStatus.bststatus(level,acc.getConnection()));
  }

  /**
   * With no count, or a count of zero or less, a single bfa:pseudoguid root is returned. Any
   * positive count returns a bfa:pseudoguid2 wrapper with that many children. A non-numeric count
   * throws NumberFormatException.
   */
  public static byte[] pseudoguid (final BizStoreURI uri) throws IOException {
    int count = 0;
    String countStr = uri.getParameter("count");
    if (countStr.length() > 0) count = Integer.parseInt(countStr);
    if (count <= 0) return pseudoguid1();
    return pseudoguid2(count);
  }

  private static byte[] pseudoguid1 () throws IOException {
    XMLTagAssembler oDoc = new XMLTagAssembler("bfa:pseudoguid",encoding,
      "xmlns:bfa=\"urn:com.sap.b1i.bizprocessor:bizatoms\"",150);
    oDoc.appendAttribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
    oDoc.appendAttribute("xsi:schemaLocation",
      "urn:com.sap.b1i.bizprocessor:bizatoms ../../com.sap.b1i.internal/xsd/pseudoguid.xsd");
    oDoc.appendAttribute("schemaversion","1.0");
    oDoc.appendAttribute("value",PseudoGUID.getPseudoGUIDSequenceKey());
    oDoc.close();
    String resStr = oDoc.getResult().toString();
    return encode(resStr);
  }

  /**
   * Each child calls the key generator separately, so count N gives N separate values in request
   * order. The document size hint is fixed, so large counts rely on the assembler growing its
   * buffer.
   */
  private static byte[] pseudoguid2 (final int count) throws IOException {
    XMLTagAssembler oDoc = new XMLTagAssembler("bfa:pseudoguid2",encoding,
      "xmlns:bfa=\"urn:com.sap.b1i.bizprocessor:bizatoms\"",300);
    oDoc.appendAttribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
    oDoc.appendAttribute("xsi:schemaLocation",
      "urn:com.sap.b1i.bizprocessor:bizatoms ../../com.sap.b1i.internal/xsd/pseudoguid.xsd");
    oDoc.appendAttribute("schemaversion","1.0");
    // Runs exactly count times; there is no upper limit on count here.
    for (int i = 0;i < count;i++) {
      XMLTagAssembler oGuid = oDoc.attachTag("bfa:pseudoguid");
      oGuid.appendAttribute("value",PseudoGUID.getPseudoGUIDSequenceKey());
      oGuid.close();
    }
    oDoc.close();
    String resStr = oDoc.getResult().toString();
    return encode(resStr);
  }

  /**
   * Measures how deep this thread can recurse before the JVM raises a Throwable, and reports that
   * depth with the Throwable's text as content.
   */
  public static byte[] stackindex (final BizStoreURI uri) throws IOException {
    StringBuffer msg = new StringBuffer();
    long recursions = recursionCounter(0L,msg);
    XMLTagAssembler oDoc = new XMLTagAssembler("bfa:stackindex",encoding,
      "xmlns:bfa=\"urn:com.sap.b1i.bizprocessor:bizatoms\"",150);
    oDoc.appendAttribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
    oDoc.appendAttribute("xsi:schemaLocation",
      "urn:com.sap.b1i.bizprocessor:bizatoms ../../com.sap.b1i.internal/xsd/stackindex.xsd");
    oDoc.appendAttribute("schemaversion","1.0");
    oDoc.appendAttribute("recursions",""+recursions);
    oDoc.appendContent(msg.toString());
    oDoc.close();
    String resStr = oDoc.getResult().toString();
    return encode(resStr);
  }

  /**
   * Recurses with no base case until a call fails, which unbounded recursion makes certain
   * (normally a StackOverflowError). The deepest frame catches it, records its text and returns
   * its count, and every outer frame passes that value back.
   */
  private static long recursionCounter (long oCount,StringBuffer msg) {
    try {
      oCount += 1L;
      return recursionCounter(oCount,msg);
    } catch (Throwable th) {
      // Only the frame that catches the Throwable appends to msg, so the content holds one error
      // description.
      msg.append(th.toString());
    }
    return oCount;
  }

  public static byte[] freemem (final BizStoreURI uri) throws IOException {
    // The integer returned by MemGrabber.exhaust is reported unchanged as the megabytes attribute.
    int megs = MemGrabber.exhaust(true);

    XMLTagAssembler oDoc = new XMLTagAssembler("bfa:freemem",encoding,
      "xmlns:bfa=\"urn:com.sap.b1i.bizprocessor:bizatoms\"",150);
    oDoc.appendAttribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
    oDoc.appendAttribute("xsi:schemaLocation",
      "urn:com.sap.b1i.bizprocessor:bizatoms ../../com.sap.b1i.internal/xsd/freemem.xsd");
    oDoc.appendAttribute("schemaversion","1.0");
    oDoc.appendAttribute("megabytes",""+megs);
    oDoc.close();
    String resStr = oDoc.getResult().toString();
    return encode(resStr);
  }

  public static byte[] memory (final BizStoreURI uri) throws IOException {
    Runtime rt = Runtime.getRuntime();

    XMLTagAssembler oDoc = new XMLTagAssembler("bfa:memory",encoding,
      "xmlns:bfa=\"urn:com.sap.b1i.bizprocessor:bizatoms\"",300);
    oDoc.appendAttribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
    oDoc.appendAttribute("xsi:schemaLocation",
      "urn:com.sap.b1i.bizprocessor:bizatoms ../../com.sap.b1i.internal/xsd/memory.xsd");
    oDoc.appendAttribute("schemaversion","1.0");
    // The "Megabytes" attributes divide by 1,000,000 and the "Mebibytes" attributes by 1,048,576,
    // both truncating.
    oDoc.appendAttribute("currFreeMegabytes",""+rt.freeMemory() / 1000000L);
    oDoc.appendAttribute("currTotalMegabytes",""+rt.totalMemory() / 1000000L);
    // Headroom is the maximum heap minus the heap in use, where in use is total minus free. For
    // example, max 512 MiB, total 256 MiB and free 56 MiB give 200 MiB in use and 312 MiB
    // headroom.
    oDoc.appendAttribute("maxFreeMegabytes",""+(rt.maxMemory() - (rt.totalMemory() - rt.freeMemory())) / 1000000L);
    oDoc.appendAttribute("maxTotalMegabytes",""+rt.maxMemory() / 1000000L);
    oDoc.appendAttribute("currFreeMebibytes",""+rt.freeMemory() / 1048576L);
    oDoc.appendAttribute("currTotalMebibytes",""+rt.totalMemory() / 1048576L);
    oDoc.appendAttribute("maxFreeMebibytes",""+(rt.maxMemory() - (rt.totalMemory() - rt.freeMemory())) / 1048576L);
    oDoc.appendAttribute("maxTotalMebibytes",""+rt.maxMemory() / 1048576L);
    oDoc.appendAttribute("processors",""+rt.availableProcessors());
    oDoc.close();
    String resStr = oDoc.getResult().toString();
    return encode(resStr);
  }

  public static byte[] sysinfo (final BizStoreURI uri) throws IOException {
    Runtime rt = Runtime.getRuntime();

    XMLTagAssembler oDoc = new XMLTagAssembler("bfa:sysinfo",encoding,
      "xmlns:bfa=\"urn:com.sap.b1i.bizprocessor:bizatoms\"",300);
    oDoc.appendAttribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
    oDoc.appendAttribute("xsi:schemaLocation",
      "urn:com.sap.b1i.bizprocessor:bizatoms ../../com.sap.b1i.internal/xsd/sysinfo.xsd");
    oDoc.appendAttribute("schemaversion","1.0");
    oDoc.appendAttribute("processors",""+rt.availableProcessors());

    // Property names are sorted through the TreeSet so the element order is stable from one
    // request to the next.
    TreeSet ordered = new TreeSet();
    Properties props = System.getProperties();
    Enumeration enu = props.propertyNames();
    while (enu.hasMoreElements()) {
      String curr = (String) enu.nextElement();
      ordered.add(curr);
    }
    Iterator it = ordered.iterator();
    while (it.hasNext()) {
      String curr = (String) it.next();
      // Each system property becomes an element named after the property itself with the bfa
      // prefix, and its value becomes the text content.
      XMLTagAssembler newProp = oDoc.attachTag("bfa:" + curr);
      String value = props.getProperty(curr);
      if (value == null) value = "";
      newProp.appendContent(value);
      newProp.close();
    }
    oDoc.close();
    String resStr = oDoc.getResult().toString();
    return encode(resStr);
  }

  /**
   * Loads the document named in "doc" from the store and transforms it with a CPHandler built from
   * "ik". Mode "E" calls the handler with the file extension and mode "D" calls the
   * single-argument handler. Every failure, including parameter errors, reaches the caller as an
   * IOException carrying only the original exception's text.
   */
  public static byte[] cprotect (final BizStoreURI uri,final BizStoreAccessor acc) throws IOException {
    try {
      String doc = uri.getParameter("doc");
      String ik = uri.getParameter("ik");
      String mode = uri.getParameter("mode");
      if (!mode.equals("D") && !mode.equals("E")) {
        throw new BizProcException(145);
      }
      // The parameter must be exactly "false" to turn off the exception; any other value,
      // including an empty one, keeps it on.
      boolean ex = true;
      String exS = uri.getParameter("ex");
      if (exS.equals("false")) ex = false;

      // The empty base means "doc" is resolved without the current flow as context.
      BizStoreURI bsu = new BizStoreURI(doc,"");
      SingleBzStAccessOperation aOp = new SingleBzStAccessOperation(
        bsu.getDataset(),bsu.getGroup(),"SEL","unified","true",bsu.getDocument(),1,true);
      acc.execSingleOp(aOp);
      if (aOp.getPayloadCount() == 0) {
        // no defaults here; simply throw an exception instead
        BizProcException bpe = new BizProcException(144);
        bpe.addInformation("doc",doc);
        throw bpe;
      }
      byte[] inDoc = aOp.getPayloadDoc(0);
      byte[] outDoc = null;

      CPHandler cph = new CPHandler(ik);
      if (mode.equals("E")) {
        String ext = "";
        String pDoc = bsu.getDocument();
        // The extension is the text after the last dot: "a.b.xml" gives "xml", and a name without
        // a dot gives an empty extension.
        int ind = pDoc.lastIndexOf(".");
        if (ind != -1) {
          ext = pDoc.substring(ind+1);
        }
        outDoc = cph.handle(inDoc,ext);
      } else {
        outDoc = cph.handle(inDoc);
        // A null result in mode "D" becomes either an error or, when ex is false, a small
        // placeholder document with pltype="nil" that the caller can test for.
        if (outDoc == null) {
          if (ex) {
            BizProcException bpe = new BizProcException(146);
            bpe.addInformation("doc",doc);
            throw bpe;
          } else {
            StringBuffer result = new StringBuffer("<?xml version='1.0' encoding='UTF-8'?><bfa:io xmlns:bfa=\"");
            result.append("urn:com.sap.b1i.bizprocessor:bizatoms");
            result.append("\" pltype=\"nil\"/>");
            outDoc = result.toString().getBytes("UTF-8");
          }
        }
      }

      return outDoc;
    } catch (Throwable th) {
      throw new IOException(th.toString());
    }
  }

  /**
   * Snapshots the running executions into one bizflow element per row, where each row holds thread
   * id, URI and initiator in that order. Unlike the other documents, it uses a default namespace
   * instead of the bfa prefix, and it has no schemaversion attribute.
   */
  public static byte[] execstatus (final BizStoreURI uri) throws IOException {
    try {
      // A new formatter is made per call, and the timestamp uses the JVM's default time zone.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
      Date start = new Date();
      XMLTagAssembler xml = new XMLTagAssembler("execstatus","",
        "xmlns=\"urn:com.sap.b1i.bizprocessor:bizatoms\"",2000);
      xml.appendAttribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
      xml.appendAttribute("xsi:schemaLocation",
        "urn:com.sap.b1i.bizprocessor:bizatoms ../../com.sap.b1i.internal/xsd/execstatus.xsd");
      xml.appendAttribute("timeStamp",sdf.format(start));
      String[][] steps = IncludeAtom.getCurrentExecutions();
      for (int i = 0;i < steps.length;i++) {
        XMLTagAssembler step = xml.attachTag("bizflow");
        step.appendAttribute("tid",steps[i][0]);
        step.appendAttribute("uri",steps[i][1]);
        step.appendAttribute("initiator",steps[i][2]);
        step.close();
      }
      xml.close();
      String ret = xml.getResult().toString();
      return ret.getBytes("UTF-8");
    } catch (Throwable th) {
      throw new IOException(th.toString());
    }
  }

  /**
   * Takes the current time, moves it by "offset" seconds, and optionally shifts it so that the
   * fields show the time in the zone "gmt" hours from UTC. It reports the fields, zero-padded
   * where needed, together with the shifted epoch milliseconds.
   */
  public static byte[] timestamp (final BizStoreURI uri) throws IOException {
    Calendar calendar = new GregorianCalendar();
    Date date = calendar.getTime();
    long offset = 0L;
    long gmtOffset = 0L;
    String offsetStr = uri.getParameter("offset");
    if (offsetStr.length() > 0) offset = Long.parseLong(offsetStr);

    float gmt = 0.0f;
    String gmtStr = uri.getParameter("gmt");
    if (gmtStr.length() > 0) {
      // The local zone's current distance from UTC in milliseconds, including daylight saving when
      // it applies. It is subtracted so the shift moves from local time to the requested zone.
      int delta = (tz.inDaylightTime(date) ? tz.getDSTSavings() : 0) + tz.getRawOffset();
      gmt = Float.parseFloat(gmtStr);
      // Fractional hours are allowed. For a local zone at UTC+1 with no daylight saving and
      // gmt=5.5, the shift is 19,800,000 minus 3,600,000, which is 16,200,000 ms, so the
      // local-zone calendar shows UTC+5:30 wall time.
      gmtOffset = (long) (gmt * 1000.0f * 60.0f * 60.0f) - delta;
    }

    long currT = date.getTime();
    // The offset is in seconds, hence the multiplication by 1000. The millis attribute therefore
    // holds a shifted value, not the true epoch time.
    currT += offset * 1000L + gmtOffset;
    date.setTime(currT);
    calendar.setTime(date);

    XMLTagAssembler oDoc = new XMLTagAssembler("bfa:timestamp",encoding,
      "xmlns:bfa=\"urn:com.sap.b1i.bizprocessor:bizatoms\"",1000);
    oDoc.appendAttribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
    oDoc.appendAttribute("xsi:schemaLocation",
      "urn:com.sap.b1i.bizprocessor:bizatoms ../../com.sap.b1i.internal/xsd/timestamp.xsd");
    oDoc.appendAttribute("schemaversion","1.0");
    oDoc.appendAttribute("year",stringify(calendar.get(Calendar.YEAR),4));
    oDoc.appendAttribute("month",stringify(calendar.get(Calendar.MONTH) + 1,2));
    oDoc.appendAttribute("date",stringify(calendar.get(Calendar.DATE),2));
    oDoc.appendAttribute("hour",stringify(calendar.get(Calendar.HOUR_OF_DAY),2));
    oDoc.appendAttribute("minute",stringify(calendar.get(Calendar.MINUTE),2));
    oDoc.appendAttribute("second",stringify(calendar.get(Calendar.SECOND),2));
    oDoc.appendAttribute("dow",""+calendar.get(Calendar.DAY_OF_WEEK));
    oDoc.appendAttribute("doj",""+calendar.get(Calendar.DAY_OF_YEAR));
    oDoc.appendAttribute("week",""+calendar.get(Calendar.WEEK_OF_YEAR));
    oDoc.appendAttribute("offset",""+offset);
    oDoc.appendAttribute("millis",""+currT);
    oDoc.appendAttribute("gmt",""+gmt);
    oDoc.close();
    String resStr = oDoc.getResult().toString();
    return encode(resStr);
  }

  /**
   * Runs the accessor's garbage collection with an optional item limit and reports how many items
   * it removed, when it started, how long it took, and the text the accessor wrote into
   * didConstrain.
   */
  public static byte[] bstgc (final BizStoreURI uri,final BizStoreAccessor acc) throws IOException {
    try {
      int maxItems = -1;
      String maxItStr = uri.getParameter("maxItems");
      // The default is -1. Values below -1 are raised to -1, and non-numeric text is ignored, so
      // the limit stays -1 and the reported maxItems shows the limit actually used.
      if (maxItStr.length() > 0) {
        try {
          maxItems = Integer.parseInt(maxItStr);
          if (maxItems < -1) maxItems = -1;
        } catch (NumberFormatException ex) {
        }
      }

      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
      Date start = new Date();
      StringBuffer didConstrain = new StringBuffer();
      int affectedItems = acc.garbageCollect(maxItems,didConstrain);
      Date stop = new Date();
      // Wall-clock time of the garbage collection call alone, measured before the result XML is
      // built.
      long millis = stop.getTime() - start.getTime();

      XMLTagAssembler xml = new XMLTagAssembler("bfa:bstgc","UTF-8",
        "xmlns:bfa=\"urn:com.sap.b1i.bizprocessor:bizatoms\"",200);
      xml.appendAttribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
      xml.appendAttribute("xsi:schemaLocation",
        "urn:com.sap.b1i.bizprocessor:bizatoms ../../com.sap.b1i.internal/xsd/bstgc.xsd");
      xml.appendAttribute("deletedItems",""+affectedItems);
      xml.appendAttribute("started",sdf.format(start));
      xml.appendAttribute("millis",""+millis);
      xml.appendAttribute("constrain",didConstrain.toString());
      xml.appendAttribute("maxItems",""+maxItems);
      xml.close();
      String ret = xml.getResult().toString();
      return encode(ret);
    } catch (BizProcException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Left-pads the decimal form with zeros up to length and never truncates: stringify(7,2) gives
   * "07", while stringify(123,2) stays "123".
   */
  private static String stringify (int val,int length) {
    StringBuffer valB = new StringBuffer("");
    String valS = "" + val;
    int len = valS.length();
    for (int i = len;i < length;i++) {
      valB.append('0');
    }
    valB.append(valS);
    return valB.toString();
  }

}
