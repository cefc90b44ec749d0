package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.LRUCachePool;
import com.sap.b1i.utilities.LRUCachePoolItem;
import com.sap.b1i.utilities.PseudoGUID;

import java.util.logging.Level;

/**
 * Class describes BF-Expressions grouped for the use of the transformation
 * processor.
 *
 */
class BFExprGrpItem implements LRUCachePoolItem {

    private String id = PseudoGUID.getPseudoGUIDSequenceKey();
    private LRUCachePool embedder = null;
    private ValuedStringKey vsKey;
    private BFExprGroup exprGrp;
    private int useCount = 0;
    private int opMode;
    private BPLogger logger;
    /**
     * Static, so the limit applies to all items. 0 disables removal after a number of uses.
     */
    private static int reuseLimit = 20;

    /**
     * Constructor only to be accessed by factory who knows the value of the 
     * key.
     * 
     * @param vsKey VSKey of item.
     * @param isProtected <code>true</code> if item has to be created for
     *						protected use 
     * @throws BizProcException
     */
    BFExprGrpItem(ValuedStringKey vsKey, boolean isProtected) throws BizProcException {

	logger = new BPLogger(isProtected);
	// Get vsKey of pool item from factory
	this.vsKey = vsKey;
	// Initialize embedded expression group
	opMode = vsKey.getMode();
	exprGrp = new BFExprGroup(opMode);
	exprGrp.setNSList(vsKey.getNsList());
	BFPropDef[] propDefs = vsKey.getPropDefs();
	for (int i = 0; i < propDefs.length; i++) {
	    exprGrp.attachBFExpr(propDefs[i]);
	}
    }

    BFExprGroup getExprGroup() {

	return exprGrp;
    }

    int getOpMode() {

	return opMode;
    }

    static void setReuseLimit(int reuseLimit) {

	BFExprGrpItem.reuseLimit = reuseLimit;
    }

    /**
     * Propgation of evaluation request to embedded expression group
     * 
     * @param currDoc Source-document (may be <code>null</code> if there are no
     *		XPath-expressions to be evaluated.
     * @param propsI Input-BF-properties
     * @param propsO Result-BF-properties
     * @throws BizProcException
     */
    void evaluate(byte currDoc[], BFProperties propsI, BFProperties propsO) throws BizProcException {

	if (reuseLimit != 0) {
	    // The count only matters for the reuse limit, so it is skipped when the limit is 0.
	    useCount++;
	}
	exprGrp.evaluate(currDoc, propsI, propsO);
	// Expand a property list delivered under the name '*'
	if (propsO != null) {
	    // A property named "*" carries a property list. It is deleted first and then expanded into
	    // individual properties in propsO.
	    String propList = propsO.getProperty("*");
	    if (propList != null) {
		logger.log(Level.CONFIG, "106", propList);
		propsO.delProperty("*");
		propsO.setProperties(propList, false);
	    }
	}
    }

    /**
     * Get the result of  a specific expression.
     * 
     * @param key Name from the expression group
     * @return First result of the expression contained
     */
    String getResult(String key) {

	// Precondition: the key is attached and the group has been evaluated with at least one result.
	// Otherwise this throws instead of returning null.
	BFExprGroup.BFExpression curr = exprGrp.getBFExpr(key);
	// Might as well directly get results
	// as group cannot evaluate other group 'incompletely'
	return curr.getResults()[0];
    }

    /**
     * Notification to pool that item is not used anymore.
     */
    void releaseItem() {

	logger.log(Level.FINE, "090", vsKey);
	// An item never linked to a pool has nothing to be returned to.
	if (embedder == null) {
	    return;
	}
	// Remove if max number of reuses was reached
	// (0 = never remove)
	boolean removeIt = false;
	// With the default limit of 20, the item released after its 20th evaluation is dropped from
	// the pool instead of reused.
	if (reuseLimit != 0 && useCount >= reuseLimit) {
	    removeIt = true;
	}
	embedder.releaseItem(vsKey, this, removeIt);
    }

    /**
     * Get pool from item.
     * 
     * @return Linked pool (<code>null</code> if not yet linked)
     */
    LRUCachePool getPool() {

	return embedder;
    }

    /**
     * Notification that item has been created. Link pool and item.
     * 
     * @param embedder Calling pool
     */
    public void afterCreate(LRUCachePool embedder) {

	this.embedder = embedder;
	logger.log(Level.FINE, "088", vsKey);
    }

    /**
     * Check whether item is usable. This always returns <code>true</code> as
     * in any case the embedded expression group can be refilled to the required
     * state.
     * 
     * @return Flag whether item is usable
     */
    public boolean checkUsability() {

	// The group is refilled on every evaluate(), so a pooled item never needs rejecting.
	return true;
    }
    
    /**
     * Item will not be used anymore. Only logged in this case.
     */
    public void mustDestroy() {
	
	logger.log(Level.FINE, "089", vsKey);
    }

    /**
     * Return diagnostic information
     *
     * @return string with diagnostic information
     */
    public String toString() {

        StringBuffer ret = new StringBuffer("(BFExprGrpItem\n");
	ret.append("vsKey:\n");
	ret.append(vsKey.toString());
	ret.append("id: ");
	ret.append(id);
	ret.append("\nuseCount: " + useCount);
	ret.append("\nBFExprGrpItem)");
        return ret.toString();
    }
}
