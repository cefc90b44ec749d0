/*
 * Fills the bpc.* properties that every flow step can read: the current flow's URI, dataset and
 * group from the configuration, the payload type, the initiator from the input message, the job
 * id, and the versions of four libraries. setInternalProperties is static, and the private
 * constructor keeps the class from being instantiated.
 */
package com.sap.b1i.bizprocessor;

/** Information-container.
 */
public class InternalProperties {

  /**
   * Programmd because it is bad practicve to do this kind of
   * staff outside the claas.
   */
  private InternalProperties() {
  }

  /**
   * The commonly accessible paramters are set.
   */
  static void setInternalProperties(BizProcMessage inDoc, 
                            BFProperties outProps,
                            String plType,
                            BizFlowConfiguration cfg,
                            String jobID) throws BizProcException {
    outProps.setProperty("bpc.connection","...",true,true);
    outProps.setProperty("bpc.currflow",
                         cfg.getURI(),true,true);
    outProps.setProperty("bpc.dataset",
                         cfg.getDataset(),true,true);
    outProps.setProperty("bpc.group",
                         cfg.getGroup(),true,true);
    outProps.setProperty("bpc.pltype",
                         plType,true,true);
    // The initiator is read from the message, so it must be set on inDoc before this call.
    outProps.setProperty("bpc.initiator",
				inDoc.getInitiator(),true,true);
    outProps.setProperty("bpc.jobid",
				jobID,true,true);
    outProps.setProperty("bpc.vers.bpc",
      Version.getVersion(),true,true);
    outProps.setProperty("bpc.vers.cos",
      com.sap.b1i.coordservice.Version.getVersion(),true,true);
    outProps.setProperty("bpc.vers.dbl",
      com.sap.b1i.dblayer.Version.getVersion(),true,true);
    outProps.setProperty("bpc.vers.utl",
      com.sap.b1i.utilities.Version.getVersion(),true,true);
  }
  
}
