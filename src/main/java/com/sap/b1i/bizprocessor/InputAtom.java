/*
 * Hands a flow's input payload and stack to the rest of the scheduler. For the outermost flow
 * only, addInput asks the message once for its UTF-8 XML payload, so conversion problems surface
 * at entry. The done flag stops later inputs from repeating this until reset clears it.
 */
package com.sap.b1i.bizprocessor;

/** Input atom.
 */
class InputAtom extends BizAtom {

  private BFProperties    inProps = null;
  private BizProcMessage  payload = null;
  private BPStack bpStack = null;
  private boolean outerOne = false;
  private boolean done = false;

  InputAtom() {
	  super(AtomDefn.INPUT, "*");
  }

  void setOuterOne(boolean outerOne) {
      this.outerOne = outerOne;
  }

  void setProperties(BFProperties inProps) {
    this.inProps = inProps;
  }


	boolean isOuterOne() {
		return outerOne;
	}
	
  void addInput(BizProcMessage data, String index, BizStoreAccessor acc)
      throws BizProcException {
    payload = data;
    initInput(acc);
  }
  
  private void initInput(BizStoreAccessor acc)
      throws BizProcException{
	if (done) return;
    if (outerOne) {
      try {
        payload.getUtf8XmlPayload(acc);
      }
      catch (BMException e) {
        // The messaging exception is rewrapped so callers only see BizProcException.
        throw new BizProcException(e);
      }
    }
	done = true;
  }

  void addBpStack(BPStack bpStack,String index) {
	  this.bpStack = bpStack;
  }

  BizProcMessage getOutput(int index, BizStoreAccessor acc) throws BizProcException {
    return payload;
  }

  BPStack getBpStack(int index) {
    return bpStack;
  }

  void reset() {
    payload  = null;
    bpStack = null;
    inProps  = null;
    done = false;
    outerOne = false;
 }
}
