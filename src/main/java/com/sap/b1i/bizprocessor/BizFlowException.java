/*
 * Exception type of the BizFlow layer, built from an error index, a text or another exception in
 * the same way as its BizProcException parent.
 */
package com.sap.b1i.bizprocessor;

/** API exception of the BizFlow layer
 */
public class BizFlowException extends BizProcException {

	public BizFlowException(int errIndex){
		super(errIndex);
	}

	public BizFlowException(String errTxt){
		super(errTxt);
	}

	public BizFlowException(Exception other){
		super(other);
	}

	public static void main_(String[] args){
    
		reportCaughtExceptions();

	}

	/**
	 * Wrapping a BizFlowException in a plain BizProcException makes the second catch clause handle
	 * it, so the "BPE" line is printed.
	 */
	private static void reportCaughtExceptions(){
		try{
			new BizProcException(2);
			BizFlowException bfe = new BizFlowException(3);
			BizProcException other = new BizProcException(bfe);
			throw other;
		}catch(BizFlowException ex){
			System.out.println("BFE: "+ ex.toString());
			ex.printStackTrace();
		}catch(BizProcException ex){
			System.out.println("BPE: "+ ex.toString());
			ex.printStackTrace();
		}
	}

}// end class
