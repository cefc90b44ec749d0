package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.LRUCachePoolFactoryProvider;
import com.sap.b1i.utilities.LRUCachePoolItem;
import com.sap.b1i.utilities.LRUCachePoolItemFactory;

/** Factory for fabricate join atropms.
 */
class JoinAtFactory extends BizAtFactory implements LRUCachePoolFactoryProvider{

	/** Create new JoinAtFactory.
  */
	JoinAtFactory() {
	  super("join","*");
	}

  /** Create new atom
  @throws Exception as advised
  */
  public LRUCachePoolItem createItem(Object key) throws Exception {
		// Every call builds a new JoinAtom; the key is not used.
		JoinAtom ret = new JoinAtom();
		return ret;
  }

  /** Return this as factory for new items, of course.
  @return Factory.
  */
  public LRUCachePoolItemFactory createFactory(Object key) {
    // The same factory serves every key.
    return this;
  }
  
}
