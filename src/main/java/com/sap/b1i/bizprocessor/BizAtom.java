/*
 * Base for pooled processing atoms: input given to addInput is kept and, by default, returned
 * unchanged from getOutput, and each process call counts one use. releaseItem resets the atom and
 * hands it back to its embedding pool, asking the pool to drop it once the use count reaches a
 * reuse limit. The pool is stored by afterCreate, and lifecycle events are logged at FINE level
 * with the atom's type, key and per-instance id.
 */
package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.LRUCachePool;
import com.sap.b1i.utilities.LRUCachePoolItem;
import com.sap.b1i.utilities.PseudoGUID;
import com.sap.b1i.utilities.XMLProfile;

import java.util.logging.Level;

abstract class BizAtom implements LRUCachePoolItem{

    private int             type;
    private String          key;
    /**
     * Generated per instance; equals compares only this id, so atoms with the same type and key
     * are still unequal unless their ids match.
     */
    private String          id = PseudoGUID.getPseudoGUIDSequenceKey();

    private BizProcMessage  payload = null;
    private LRUCachePool    embedder = null;
    private int             useCount = 0;
	BPLogger	            logger;

    BizAtom(int type, String key){
        this.type = type;
        this.key = key;
		logger = new BPLogger();
    }

	private BizAtom(){
		// not for use
		logger = new BPLogger();
	}

	void addInput(BizProcMessage data, String index, BizStoreAccessor acc)
		throws BizProcException{
		payload = data;
	}

	void setInputDocumentCount(int count){
		// default does nothing
	}

	protected void process() throws BizProcException{
		// releaseItem compares this count with the reuse limit; every call also turns protected
		// logging off again.
		useCount++;
		logger.setProtected(false);
	}

	void process(BizStoreAccessor acc, boolean isProtected) throws BizProcException{
		process();
	}

	void setProtected(boolean isProtected){
		logger.setProtected(isProtected);
	}

    int getCardinality(){
        return 1;   //default
    }

    BizProcMessage getOutput(int index, BizStoreAccessor acc) throws BizProcException{
        return payload;
    }

    abstract void reset();

	boolean hasMCOnInput(){ return false; }
	boolean hasMCOnOutput(){ return false; }

    public boolean equals(Object other){
        BizAtom ba = (BizAtom)other;
        return this.id.equals(ba.id);
    }

    void releaseItem(){
		// reset to spec state
		this.reset();

		// Example: with JRE XML available the limit is 50, so the atom goes back to the pool for
		// reuse until its fiftieth use, when removeIt becomes true; otherwise it is removed at its
		// first release after one use.
		int reuseLimit = 1;
		if (XMLProfile.jreXmlIsPossible()){
			reuseLimit = 50;
		}
		// type 1: transformation atom, which may veto its reuse
		if (type == AtomDefn.XFORM){
			// A transformation atom that vetoes reuse drops the limit back to 1, so it is removed
			// at release once it has been processed.
			boolean allowReuse = ((XformAtom)this).allowReuse();
			if (!allowReuse) {
				reuseLimit = 1;
			}
	   }

		// drop the atom from the pool once it has been used often enough
		boolean removeIt = false;
		if (useCount >= reuseLimit) removeIt = true;

		if (logger.isLoggable(Level.FINE)){
			logger.log(Level.FINE, "033",
						new Object[] { AtomDefn.verbalType(type), key, id, ""+removeIt }
			);
		}
		// Without an embedding pool the atom is only reset and logged, not handed back.
		if (embedder == null) return;
		KeyWithBzStAccessor sKey = new KeyWithBzStAccessor(key);
		embedder.releaseItem(sKey, this, removeIt);
	}

    LRUCachePool getPool(){ return embedder; }

    public void afterCreate(LRUCachePool embedder){
        this.embedder = embedder;
		if (logger.isLoggable(Level.FINE)){
			logger.log(Level.FINE, "031",
						new Object[] { AtomDefn.verbalType(type), key, id, null }
			);
		}
    }

    public void mustDestroy(){
		if (logger.isLoggable(Level.FINE)){
			logger.log(Level.FINE, "032",
						new Object[] { AtomDefn.verbalType(type), key, id }
			);
		}
    }

	public boolean checkUsability(){ return true; }

    int getAtomType(){ return type; }

    String getKey(){ return key; }

    public String toString(){
        StringBuffer ret = new StringBuffer("(BizAtom\ntype: ");
        ret.append(AtomDefn.verbalType(type));
        ret.append("\nkey: ");
        ret.append(key);
        ret.append("\nid: ");
        ret.append(id);
        ret.append("\nuseCount: "+useCount);
        ret.append("\nBizAtom)");
        return ret.toString();
    }

}// end class
