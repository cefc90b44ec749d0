/*
 * Forms the sort key for the converter pool: a payload type plus the values of the converter's
 * relevant configuration keys taken from flow properties. The constructors seed each key with an
 * empty value. load fills in the values and snapshots the map's string form into keyValues, which
 * compareTo and toString use, so comparisons reflect the last load. reset clears the accessor, and
 * a non-quick reset also blanks all values.
 */
package com.sap.b1i.bizprocessor;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

//
// sort key for PLTConvPool.pool
//
public class PLTProperties implements Comparable {
  public final String plType;
  private String       keyValues = "";
  /**
   * A TreeMap keeps the keys sorted, so the string form is independent of key order. Example: keys
   * {b, a} loaded with a=1 and b=2 give "{a=1, b=2}".
   */
  private TreeMap      relevantKeys = new TreeMap();
  private BizStoreAccessor acc = null;
  private PLTConvPool pool;

  PLTProperties(String plType, String[] relevantKeys, PLTConvPool pool)
  {
    this.plType  = plType;
    this.pool    = pool;
    if (relevantKeys != null) {
      for (int i=0;i<relevantKeys.length;++i) 
        this.relevantKeys.put(relevantKeys[i],new String(""));
    }
  }

  PLTProperties(PLTConvPool.ConvNode node, PLTConvPool pool)
  {
    this.plType  = node.plType;
    this.pool    = pool;
    if (node.cfgProps != null) {
      for (int i=0;i<node.cfgProps.length;++i) 
        this.relevantKeys.put(node.cfgProps[i],new String(""));
    }
  }
  
  public void invalidateKey()
  {
    pool.invalidateKey(this);
  }

  synchronized void load(BFProperties props, BizStoreAccessor acc)
  {
    this.acc   = acc;
    Set keys   = relevantKeys.keySet();
    Iterator  it = keys.iterator();
    while (it.hasNext()) {
      String currKey = (String)it.next();
      String val     = props.getProperty(currKey);
      // A missing property and an empty one produce the same key value.
      if (val == null) {  // property not found: enter empty value
        relevantKeys.put(currKey,new String(""));
        continue;
      }
      relevantKeys.put(currKey,val);
    }
    // keyValues is refreshed only here and in reset, so values put into the map any other way do
    // not affect compareTo.
    this.keyValues = relevantKeys.toString();
  }
  
  synchronized void reset(boolean quick)
  {
    this.acc = null;
    // A quick reset keeps the values and keyValues, so a key already held by the pool keeps its
    // ordering.
    if (quick) return;

    Set keys   = relevantKeys.keySet();
    Iterator  it = keys.iterator();
    while (it.hasNext()) {
      String currKey = (String)it.next();
      relevantKeys.put(currKey,new String(""));
    }
    this.keyValues = "";
  }

  public synchronized String[] enumRelevantKeys()
  {
    String ret[] = new String[0];
    Set keys   = relevantKeys.keySet();
    // The array comes back in the TreeMap's sorted key order.
    ret = (String [])keys.toArray(ret);
    return ret;
  }

  public synchronized BizStoreAccessor getAccessor()
  {
    return acc;
  }

  public synchronized String getValue(String key)   
  {
    return (String)relevantKeys.get(key);   
  }

  public synchronized int compareTo(Object other)
  {
    PLTProperties pltp = (PLTProperties)other;
    // Keys order first by payload type and then by the snapshot string of loaded values.
    int ret = plType.compareTo(pltp.plType);
    if (ret != 0) return ret;
    return keyValues.compareTo(pltp.keyValues);
  }

  public synchronized String toString()
  {
    StringBuffer ret = new StringBuffer();
    ret.append("(PLTProperties\n");
    ret.append(plType);ret.append("\n");
    ret.append(keyValues);ret.append("\n");
    ret.append("PLTProperties)");
    return ret.toString();
  }
}
