/*
 * Gives script code its view of one message run: it reads properties, hands out the incoming
 * message as JSON text, collects a JSON result, and reads or writes stored documents as JSON while
 * they are stored as XML. The incoming message is converted once and cached. It is converted again
 * only when a different ad-hoc flag is requested. The outgoing text is held until
 * getConvertedOutMessage turns it into an XML message that carries the original initiator.
 * Database access goes through the shared accessor, and the version string is built once in a
 * static initializer.
 */
package com.sap.b1i.bizprocessor;

import com.sap.b1i.dblayer.DBLayer;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.util.Properties;
import java.util.Set;

public class ScriptIO {
  private BizStoreAccessor acc;
  private Properties inProps;
  private BizProcMessage inMsg;
  private String inMsgS = null;
  private String outMsgS = null;
  private String initiator;
  private boolean adHocI = false;
  private boolean adHocO = false;
  private static String version = null;

  static {
    // Each part is padded to at least two digits, so major 3, minor 1 and fix level 12 give
    // "030112"; a part above 99 keeps all of its digits.
    DecimalFormat d = new DecimalFormat("00");
    version = d.format(Version.getMajor())+d.format(Version.getMinor())+d.format(Version.getFixlevel());
  }
  
  ScriptIO(Properties inProps, BizProcMessage inMsg, BizStoreAccessor acc) {
    this.inProps = inProps;
    this.inMsg = inMsg;
    this.acc = acc;
    // The initiator is copied once so that outgoing messages and stored documents carry the same
    // initiator as the incoming message.
    this.initiator = inMsg.getInitiator();
  }
  
  BizProcMessage getConvertedOutMessage() throws BizProcException {
    // Without a call to setJsonOutMessage the incoming message object is passed on as it is,
    // including any JSON conversion that getJsonInMessage applied to it.
    if(outMsgS==null)return inMsg;
    byte[] dataB = new byte[0];
    try {
      dataB = outMsgS.getBytes("UTF-8");
    }
    catch(java.io.UnsupportedEncodingException ex) {
      // Impossible
    }
    BizProcMessage outMsg = new BizProcMessage(dataB, "json");
    outMsg.setInitiator(this.initiator);
    // Both branches convert to XML in the same way; only the bpm.adhoc property differs.
    if(adHocO) {
      outMsg.setProperty("bpm.adhoc", "true");
      outMsg.convert2PayloadType("xml", true, acc);
    }
    else {
      outMsg.setProperty("bpm.adhoc", "false");
      outMsg.convert2PayloadType("xml", true, acc);
    }
    return outMsg;
  }
  
  public String getProperty(String key) throws BizProcException {
    String propVal = inProps.getProperty(key);
    // A missing key raises an exception rather than returning null, and the exception carries the
    // key under "name".
    if(propVal==null) {
      BizProcException ex = new BizProcException(157);
      ex.addInformation("name", key);
      throw ex;
    }
    return propVal;
  }
  
  public String[] propertyNames() {
    Set se = inProps.stringPropertyNames();
    String[] names = new String[0];
    names = (String[])se.toArray(names); 
    return names;
  }
  
  public String getJsonInMessage(boolean adHoc) throws BizProcException {
    // The cached text is reused only if it was built with the same ad-hoc flag. Otherwise inMsg
    // itself is converted to JSON again, which also changes what getConvertedOutMessage returns
    // when no output was set.
    if((inMsgS==null) || (adHoc!=adHocI)) {
      if(adHoc)inMsg.setProperty("bpm.adhoc", "true");
      else inMsg.setProperty("bpm.adhoc", "false");
      inMsg.convert2PayloadType("json", acc);
      byte[] dataB = inMsg.getMSGPayload();
      try {
        String inMsgT = new String(dataB, "UTF-8");
        // Empty text is allowed only in ad-hoc mode. The cache and the flag are updated only after
        // this check passes.
        if(!adHoc&&inMsgT.length()==0)throw new BizProcException(158);
        inMsgS = inMsgT;
        adHocI = adHoc;
      }
      catch(java.io.UnsupportedEncodingException ex) {
        // Impossible
      }
    }
    return inMsgS;
  }
  
  public void setJsonOutMessage(String data, boolean adHoc) {
    outMsgS = data;
    adHocO = adHoc;
  }
  
  public String readJsonDocument(String dataset, String group, String name, String operation, boolean adHoc) throws BizProcException {
    try {
      StringBuffer paramList = new StringBuffer("op=");
      paramList.append(operation);
      BizStoreURI bUri = new BizStoreURI(dataset, group, name, "unified", paramList.toString(), true);
      BizStoreDocument doc = BizProcessor.docCache.getDocument(bUri, null, acc, false);
      // A document that is not found yields null rather than an exception.
      if (doc == null) return null;
      StringBuffer cnvProps = new StringBuffer();
      cnvProps.append("bpm.pltype=json,");
      if(adHoc)cnvProps.append("bpm.adhoc=true");
      else cnvProps.append("bpm.adhoc=false");      
      BizProcMessage payload = doc.getPayload(cnvProps.toString(), acc);
      byte[] payloadB = payload.getMSGPayload();
      String payloadS = new String(payloadB, "UTF-8");
      if(!adHoc&&payloadS.length()==0)throw new BizProcException(158);
      return payloadS;
    }
    catch(BizProcException ex) {
      throw ex;
    }
    catch(Throwable th) {
      throw new BizProcException(th);
    }
  }
  
  public void writeJsonDocument(String dataset, String group, String name, String data, boolean adHoc) throws BizProcException {
    try {
      byte[] dataB = data.getBytes("UTF-8");
      BizProcMessage bpm = new BizProcMessage(dataB, "json");
      if(adHoc)bpm.setProperty("bpm.adhoc", "true");
      else bpm.setProperty("bpm.adhoc", "false");
      // The JSON is converted to XML first and then stored as a single STO operation under the
      // given name, tagged with the incoming initiator.
      bpm.convert2PayloadType("xml", true, acc);
      SingleBzStStoreOperation sop = new SingleBzStStoreOperation(dataset, group, "STO", bpm.getMSGPayload(), "unified", name, 0, initiator);
      acc.execSingleOp(sop);
    }
    catch(BizProcException ex) {
      throw ex;
    }
    catch(Throwable th) {
      throw new BizProcException(th);
    }
  }
  
  public Connection getWorkConnection() throws BizProcException {
    try {
      // Hands out the accessor's own JDBC connection, so work done through it shares that
      // connection with the accessor.
      DBLayer.DBConnection dbConn = acc.getConnection();
      return dbConn.getConnection();
    }
    catch(Throwable th) {
      throw new BizProcException(th);
    }
  }
  
  public String getVersion() {
    return ScriptIO.version;
  }

}
