/*
 * Builds output atom factories. The key's first string names a biz flow, whose current
 * configuration is fetched through the include atom pool. That configuration supplies the output
 * property definitions and namespace list.
 */
package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.LRUCachePoolFactoryProvider;
import com.sap.b1i.utilities.LRUCachePoolItemFactory;

class OutputAtFactProvider implements LRUCachePoolFactoryProvider {
   
   public LRUCachePoolItemFactory createFactory(Object key) throws Exception {
      KeyWithBzStAccessor keyInf = (KeyWithBzStAccessor)key;
      String sKey = keyInf.getKey();
      String bfName = keyInf.getString(0); // biz flow name
      // construct search key
      KeyWithBzStAccessor search = new KeyWithBzStAccessor(keyInf.getAccessor());
      search.addString(bfName);
      // retrieve current conf from current include atom factory
      IncludeAtFactory bizFlow = (IncludeAtFactory)BizProcessor.includeAtPool.getFactory(search);
      search.invalidateAccessor();
      BizFlowConfiguration currConf = bizFlow.getConfiguration();
      // A biz flow without a configuration yields no factory.
      if (currConf == null) return null;

      OutputAtFactory fact = new OutputAtFactory(sKey, currConf.getBfProperties(false), currConf.getNsList());
      return fact;
   }

}
