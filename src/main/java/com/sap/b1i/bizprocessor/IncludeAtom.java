/*
 * Runs an included biz flow as a single atom. When a configuration is given, input, stacks and
 * outputs go through an AtomScheduler built from it; otherwise the atom passes its input straight
 * through, optionally wrapped in an XML result document. The caller adds input, calls process or
 * processOuter, then reads outputs, and reset clears the per-run state so the atom can be used
 * again. A static map records each running execution so getCurrentExecutions can list them.
 */
package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.PseudoGUID;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;

/** IncludeAtom.
 * 
 */
class IncludeAtom extends BizAtom {

  /**
   * Set only by processOuter, and it gates both conversion and error output, so nested includes
   * never produce either.
   */
  private boolean outerOne = false;
  private boolean passThrough = false;
  
  // Input
  private BizProcMessage      gDataIn    = null;
  

	// BizFlowConfiguration execution stuff
	private BizFlowConfiguration bfConfig = null;
	private AtomScheduler scheduler = null;
	private BPStack dummyStack = null;
	private boolean isProtected = false;
	private String uid = null;
	/**
	 * Read only in the constructor, so a new value from setMaxDumpSize reaches only atoms created
	 * afterwards.
	 */
	private static volatile int maxDumpSize = 0;
	/**
	 * Shared by all instances and keyed by jobID plus "|" plus a per-run uid; every access locks
	 * the map itself.
	 */
	private static TreeMap currentExecutions = new TreeMap();
	
  /** Create new empty IncludeAtom.
  @param key Key of the factory which has created this atom.
  @param passThrough True if the input has to be wrapped into xml.
  @throws BizProcException if something went wrong.
  */
  IncludeAtom(String key, boolean passThrough) throws BizProcException {
    super(AtomDefn.INCLUDE, key);
    this.passThrough = passThrough;
	}

  /** Create new IncludeAtom.
  @param key Key of the factory which has created this atom.
  @param bfConfig Configuration for biz flow which is associated with this atom.
  @param isProtected True if protected input was used.
  @throws BizProcException if something went wrong.
  */
  IncludeAtom(String key, 
							BizFlowConfiguration bfConfig,
							boolean isProtected,
    					boolean passThrough) throws BizProcException {
    super(AtomDefn.INCLUDE, key);
    this.bfConfig = bfConfig;
    this.isProtected = isProtected;
    this.passThrough = passThrough;
		scheduler = new AtomScheduler(bfConfig, maxDumpSize,isProtected);
	}

  /*- Inputs'n'outputs -------------------------------------------------*/
	void addInput(BizProcMessage data, String index, BizStoreAccessor acc)
	       throws BizProcException {
	  gDataIn    = data;
	}

	/**
	 * An atom without a flow yields exactly one output, its input; a configured flow without an
	 * output atom yields none.
	 */
	int getCardinality() {
		if (this.bfConfig == null) {
			return 1;
		}
		OutputAtom ret = scheduler.getOutAtom();
		if (ret == null) {
			return 0;
		}
		return ret.getCardinality();
	}
	
  BizProcMessage getOutput(int index, BizStoreAccessor acc) throws BizProcException  {
		if (bfConfig == null) {
      // Empty
      if (!passThrough)
        return gDataIn;
      // Convert to xml: wrap data into xml
      try {
        // With no flow there is no result part, so an empty array is passed alongside the original
        // payload.
        byte[] outDoc = new byte[0];
        byte[] res = 
          OutputAtom.mkResultDoc(gDataIn.getMSGPayload(),outDoc, "include");
        BizProcMessage retMsg = new BizProcMessage(res);
        retMsg.setInitiator(gDataIn.getInitiator());
        return retMsg;
      }
      catch (Throwable th) {
        throw new BizProcException(th);
      }
    }
    OutputAtom ret = scheduler.getOutAtom();
		if (ret == null) {
			return null;
		}
    BizProcMessage out = ret.getOutput(index, acc, passThrough, gDataIn);
    if (gDataIn != null) out.setInitiator(gDataIn.getInitiator());
    return out;
	}

  BizProcMessage getErrorOutput(BizStoreAccessor acc, boolean convertErrMsg,
  															BizProcException ex) throws BizProcException {
		if (this.bfConfig == null) return null;
    // Only the outermost include builds an error document; for nested ones this returns null, as
    // it does for an atom without a flow.
    if (!outerOne) return null;
    BizProcMessage out = scheduler.getErrOut(acc,convertErrMsg,ex);
    if (gDataIn != null) out.setInitiator(gDataIn.getInitiator());
    return out;
  }

  /*- misc -------------------------------------------------------------*/
	String getPlType(int index) {
		if (this.bfConfig == null) {
			return this.gDataIn.getPayloadType();
		}
		OutputAtom ret = scheduler.getOutAtom();
		if (ret == null) {
			return null;
		}
		return ret.getPlType(index);
	}

	String getErrOutPlType(BizProcException ex, 
												 BizStoreAccessor currAcc) {
		if (this.bfConfig == null) return "";
    if (!outerOne) return "";
    return scheduler.getErrOutPlType(ex,currAcc);
  }

  void processOuter(BizStoreAccessor acc, BizProcessor bpc,
  								  Canceller cancel, BFProperties props,
                    boolean convert, String jobID, PlMsgDumper dumper,
    								int instMaxDumpSize,String initiator)
	       throws BizProcException {
		outerOne = true;
		process(acc, bpc, cancel, props, convert,jobID,dumper,instMaxDumpSize,initiator);
  } 

  void process(BizStoreAccessor acc, BizProcessor bpc,
	    	   			 Canceller cancel, BFProperties props,
               		 boolean convert, String jobID, PlMsgDumper dumper,
    								 int instMaxDumpSize, String initiator)
		     throws BizProcException {
		// The finally block runs on every exit, including the early return for a missing input, so
		// the base process step and the removal of the execution entry always happen.
		try {
			if (gDataIn == null) return;
	    gDataIn.setInitiator(initiator);
	    // Conversion is honoured only for the outermost include, so nested flows always run
	    // unconverted.
	    if (!outerOne) convert = false;
			if (this.bfConfig != null) {
				setProtected(isProtected);
				registerExecution(jobID, this.bfConfig.getURI(),initiator);
	  		logger.log(Level.CONFIG,"142","bizstore:/"+bfConfig.getURI());
				scheduler.process(this.gDataIn, acc, bpc, cancel,
	                        this.outerOne,props,convert,jobID,dumper,
	                        instMaxDumpSize,initiator);			
			}
		} finally {
			super.process();
	    clearExecution(jobID);
		}
  }
  
  private void registerExecution(String jobID, String bizflow, String initiator) {
		synchronized (currentExecutions) {
			// A fresh uid per run keeps two runs with the same jobID apart in the map, for example
			// keys "J|u1" and "J|u2".
			uid = PseudoGUID.getPseudoGUIDSequenceKey();
			String[] tmp = new String[2];
			tmp[0] = bizflow;
			tmp[1] = initiator;
			currentExecutions.put(jobID + "|" + uid, tmp);
		}
  }
  
  private void clearExecution(String jobID) {
  	synchronized (currentExecutions) {
  		currentExecutions.remove(jobID + "|" + uid);
  		uid = null;
  	}
  }
  
  static String[][] getCurrentExecutions() {
  	String[][] ret;
  	synchronized (currentExecutions) {
			ret = new String[currentExecutions.size()][3];
			Set entries = currentExecutions.entrySet();
			Iterator it = entries.iterator();
			int i = 0;
			while (it.hasNext()) {
				Map.Entry curr = (Map.Entry) it.next();
				// Only the first 32 characters of the composite key are reported in the first
				// column; the second and third columns hold the flow URI and the initiator.
				ret[i][0] = ((String) curr.getKey()).substring(0,32);
				String[] info = (String[]) curr.getValue();
				ret[i][1] = info[0];
				ret[i][2] = info[1];
				i++;
			}
  	}
  	return ret;
  }
  
	void addBpStack(BPStack bpStack, String destSort) {
		if (this.bfConfig == null) {
			// Without a flow the stack is only held and handed back by getBpStack, just as the
			// payload is passed through.
			this.dummyStack = bpStack;
			return;
		}
		InputAtom in = scheduler.getInAtom();
		in.addBpStack(bpStack,destSort);
	}
  
	BPStack getBpStack(int oProg) {
		if (this.bfConfig == null) {
			return dummyStack;
		}
		OutputAtom out = scheduler.getOutAtom();
		if (out == null) {
			return null;
		}
		return out.getBpStack(oProg);
  }

  void reset() {
  	// The scheduler, configuration and flags come from construction and are kept; only the per-run
  	// data is dropped.
  	if (scheduler != null) {
  		scheduler.reset();
  	}
    outerOne = false;
    gDataIn   = null;
    dummyStack = null;
  }
  
  static void setMaxDumpSize(int newSize) {
    maxDumpSize = newSize;
  }
  
}
