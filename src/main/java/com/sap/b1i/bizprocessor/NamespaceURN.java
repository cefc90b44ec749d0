package com.sap.b1i.bizprocessor;

/** available namespaces*/
public class NamespaceURN {
   /** namespace for business process management */
   public static final String BP_BIZPROC = "urn:com.sap.b1i.bizprocessor";
   /** namespace for biz flow definition language */
   public static final String BP_BFDEF = "urn:com.sap.b1i.bizprocessor:bfdefinition";
   /** namespace for payload type definitions */
   public static final String BP_PLTDEF = "urn:com.sap.b1i.bizprocessor:pltdefinition";
   /** namespace for biz atoms */
   public static final String BP_BIZATOMS = "urn:com.sap.b1i.bizprocessor:bizatoms";
   /** namespace for biz log entries*/
   public static final String BP_BIZLOG = "urn:com.sap.b1i.bizprocessor:bizlog";
   
    /** same as the biz flow definition namespace */
   static final String BP_DUMMY = "urn:com.sap.b1i.bizprocessor:bfdefinition";

   /** namespace for XSLT transform.*/
   public static final String XSL_XFORM = "http://www.w3.org/1999/XSL/Transform";
   /** namespace for XML Schema instance */
   public static final String XSD_SCHEMA = "http://www.w3.org/2001/XMLSchema-instance";
   
}
