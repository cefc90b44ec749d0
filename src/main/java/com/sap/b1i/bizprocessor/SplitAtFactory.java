package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.LRUCachePoolItem;

/**
 * A pool entry factory implementing Split atoms.
 **/
class SplitAtFactory extends BizAtFactory {

    /**
    * Constructor.
    **/
    SplitAtFactory(final String key) {

        // Registers the factory as "split" under the given key string.
        super("split", key);
        }

    /**
     * Called on getItem and cache miss.
     * Creates a new instance of atom.
     * @param key a three entry string MultiStringKey.
     * @exception Exception an instance.
     * @return a new Split instance.
     **/
    @Override
    public LRUCachePoolItem createItem(final Object key)
        throws Exception {

        // The key carries exactly three strings in a fixed order: split expression, common-part
        // expression, namespace list.
        MultiStringKey keyInf = (MultiStringKey)key;

        String XPExpr = keyInf.getString(0);
        String common = keyInf.getString(1);
        String nsList = keyInf.getString(2);
        String sKey = keyInf.getKey();

        SplitAtom ret =
            new SplitAtom(
                sKey,
                XPExpr,
                common,
                nsList);

        return ret;
        }

}
