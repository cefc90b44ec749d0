/*
 * Wraps one PayloadTypeConverter, created from a ConvNode's class and configured with a
 * PLTProperties key, as an item of the LRU cache pool. The pool passes itself in through
 * afterCreate(embedder), and release() counts each usage and hands the item back to that pool.
 * Once 100 usages are reached, release asks for the item to be destroyed. mustDestroy shuts the
 * converter down and drops the converter, properties and pool references.
 */
package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.LRUCachePool;
import com.sap.b1i.utilities.LRUCachePoolItem;

import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

class PLTConvInstance implements LRUCachePoolItem {
 private static final int MAXUSAGES = 100;
 private static Logger logger = BPLogger.logger;

 private LRUCachePool    embedder = null;

 private PayloadTypeConverter cnv;
 private PLTProperties   props;
 private int             usages = 0;

 PLTConvInstance(PLTConvPool.ConvNode node,
                 PLTProperties    props) throws Exception
 {
  try
  {
   this.props = props;
   // Class.newInstance needs an accessible no-argument constructor on the converter class.
   cnv   = (PayloadTypeConverter)node.cls.newInstance();
   if (logger.isLoggable(Level.FINE)) {
	 logger.log(Level.FINE,"129",toString());
   }
   // The converter receives its configuration key before any caller can get at it through
   // getConverter.
   cnv.afterCreate(props);
  }
  catch (InstantiationException ex) { throw ex; }
  catch (IllegalAccessException ex) { throw ex; }
 }

 synchronized void release()
 {
  // The count rises even when no pool is attached yet, so usages made before afterCreate still
  // count toward the limit.
  ++usages;
  if (embedder != null) {
    // item has reached the maximum number of usages: destroy it on release
    boolean destroy = false;
    // Example: the 100th release sees usages == 100, so the pool is asked to destroy the item
    // instead of keeping it.
    if (usages >= MAXUSAGES) destroy = true;
    if (logger.isLoggable(Level.FINE)) {
    	logger.log(Level.FINE, "130", toString());
    }
    embedder.releaseItem(props,this,destroy);
  }
 }

 PayloadTypeConverter getConverter() { return cnv; }

 public synchronized void afterCreate(LRUCachePool embedder)
 {
  this.embedder = embedder;
 }

 public synchronized void mustDestroy()
 {
  if (logger.isLoggable(Level.FINE)) {
	logger.log(Level.FINE, "131", toString());
  }
  cnv.mustDestroy();
  cnv      = null;
  props    = null;
  embedder = null;
 }

 public boolean checkUsability()
 {
  return true;
 }

 public String toString()
 {
  StringBuffer ret = new StringBuffer();
  ret.append("(PLTConvInstance\n");

  ret.append("cnv.payload-type: ");
  ret.append(cnv.abbrevNChars());
  ret.append("\n");

  ret.append("cnv.MIME-type: ");
  String mimeType = cnv.getMIMEType();
  // Example: "text/xml; charset=utf-8" is split on ';' and ',' and the first token "text/xml" is
  // printed.
  String pureMimeType = mimeType;      // strip all parameter from the MIME-type. These are not relevant for content selection
  StringTokenizer stk = new StringTokenizer(mimeType,";,");
  if (stk.hasMoreElements()) pureMimeType = stk.nextToken();
  ret.append(pureMimeType); ret.append("\n");

  ret.append("cnv.cfg-keys:\n");
  String cfgKeys[] = cnv.getConfigKeys();
  // getConfigKeys may return null, which prints an empty key list.
  if (cfgKeys != null) {
   for (int i=0;i<cfgKeys.length;++i) {
    ret.append(cfgKeys[i]); ret.append("\n");
   }
  }

  ret.append("props:\n");
  ret.append(this.props.toString());

  ret.append("PLTConvInstance)");

  return ret.toString();
 }
}
