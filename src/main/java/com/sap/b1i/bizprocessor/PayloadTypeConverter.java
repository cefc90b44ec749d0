package com.sap.b1i.bizprocessor;

/**
 * Payload type converter 
 *
 */
public interface PayloadTypeConverter {

	/**
	 * Called once right after instantiation. config is the pool key, holding the values of
	 * getConfigKeys().
	 */
	public void afterCreate(PLTProperties config) throws Exception;

	/**
	 * Called when the pooled instance is discarded, for example after its maximum number of
	 * usages.
	 */
	public void mustDestroy();
    
    // returns the MIME-type
    public String getMIMEType();

    // returns the abbreviation for the payload type
    public String abbrevNChars();

    // returns array with relevant configuration/flow property keys. May return null.
    public String[] getConfigKeys();

    //
    // convert from machine-interpretable encoding to structured payload
    //
    public void convertXXX2XML(ContentWrapper msg) throws Exception;

    //
    // convert from structured payload to machine-interpretable encoding
    //
    public String convertXML2XXX(ContentWrapper msg) throws Exception;

 /**
  * Carries the payload in both directions. MSGpayload is not final, so a conversion may replace
  * it.
  */
 public static class ContentWrapper {
  public byte[]          MSGpayload;       // may be null
  public String          payloadType;      // always set by the system. Do not modify
  public final BFProperties   msgProps;
  public final BizStoreAccessor acc;

  public ContentWrapper(byte[]        MSGpayload,    // may be null
                        String        payloadType,   // always set by the system. Do not modify
                        BFProperties  msgProps,
                        BizStoreAccessor acc)

  {
   this.MSGpayload  = MSGpayload;
   this.payloadType = payloadType;
   this.msgProps    = msgProps;
   this.acc         = acc;
  }
 }
}
