/*
 * Builds the factory for a persist atom from a composite key holding a key string, a business flow
 * name, an atom name and a pass-through flag. It finds the flow's IncludeAtFactory in
 * BizProcessor.includeAtPool, using a second key that shares the caller's accessor. It then reads
 * the atom definition from that flow's configuration and wraps its config node in a
 * PersistAtFactory. It returns null when the flow has no configuration.
 */
package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.LRUCachePoolFactoryProvider;
import com.sap.b1i.utilities.LRUCachePoolItemFactory;

class PersistAtFactProvider implements LRUCachePoolFactoryProvider
{

  public LRUCachePoolItemFactory createFactory(Object key)
               throws Exception
  {
    KeyWithBzStAccessor keyInf = (KeyWithBzStAccessor)key;
                   // get access to the business flow (to read the config data, for atom subtypes ...                                   
    String sKey         = keyInf.getKey();
    String bfName       = keyInf.getString(0);
    String atName       = keyInf.getString(1); 
    String passThrough  = keyInf.getString(2);
    // new Boolean(String) is true only for "true", ignoring case, and false for any other text or
    // null.
    Boolean pt          = new Boolean(passThrough);
    KeyWithBzStAccessor search = new KeyWithBzStAccessor(keyInf.getAccessor());
    search.addString(bfName);
    IncludeAtFactory  bizFlow = (IncludeAtFactory)BizProcessor.includeAtPool.getFactory(search);
    // The search key's accessor is invalidated right after the factory lookup, before the
    // configuration is read.
    search.invalidateAccessor();
    BizFlowConfiguration currConf = bizFlow.getConfiguration();
    if (currConf == null) return null;
                   // read the atom defn ...
    AtomDefn defn = currConf.getAtomDefn(atName);
    // The Boolean is unboxed to the constructor's boolean passThrough parameter.
    PersistAtFactory fact = new PersistAtFactory(sKey,defn.configInf,pt,this);
    return fact;
  }

}
