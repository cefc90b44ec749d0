package com.sap.b1i.bizprocessor;

/**
 * Constants used by BizProcessor classes.
 */
public class BizProcessorConstants
{
  /**
   * Working encoding.
   */
  public static final String	BP_ENCODING = "UTF-8";

  /**
   * BP document namespace.
   */
  public static final String	BP_NAMESPACE = "com.sap.b1i.bpc:doc";

  /**
   * BP BizStore namespace.
   */
  public static final String	BP_BIZSTORE = "com.sap.b1i.bpc:bst";

  /**
   * Invalidator string.
   */
  public static final String	BP_DOCINVAL = "DOCINVAL";

  /**
   * BP internal property prefix.
   */
  public static final String	BP_INTPROP = "bpc.";

  /**
   * BPM property prefix.
   */
  public static final String	BP_BPMPROP = "bpm.";

  /**
   * Upload path for BizFlow documents.
   */
  public static final String	BP_BF_UPLOAD = "/com.sap.b1i.internal/bfd/upload";

  /**
   * internal BizFlow schema path.
   */
  public static final String	BP_BF_SCHEMA = "/com.sap.b1i.system/xsd/bizflow.xsd";

  /**
   * Initiator name of the BizProcessor.
   */
  static final String	BPC_INITIATOR = "[----]B1iP_BizProcessor";


}
