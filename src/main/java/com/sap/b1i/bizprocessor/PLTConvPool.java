/*
 * Keeps a registry of converter classes and an LRU pool of converter instances. addConverterClass
 * loads a class, checks that it implements PayloadTypeConverter, and reads its abbreviation, MIME
 * type and config keys into a ConvNode. It indexes that node by abbreviation in factory and by
 * parameterless MIME type in mimeTypes, and can mark it as the default. getInstance resolves the
 * payload type, falling back to the default, and builds a PLTProperties key filled from the flow
 * properties. It then asks the pool for an item, and the pool calls back into createItem. The
 * registry fields are read and written under this object's monitor.
 */
package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.LRUCachePool;
import com.sap.b1i.utilities.LRUCachePoolFactoryProvider;
import com.sap.b1i.utilities.LRUCachePoolItem;
import com.sap.b1i.utilities.LRUCachePoolItemFactory;

import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PLTConvPool implements LRUCachePoolItemFactory
                                  ,LRUCachePoolFactoryProvider
{
 private LRUCachePool            pool;

 private TreeMap                 factory      = new TreeMap(); // key: payload type abbreviation
 private TreeMap                 mimeTypes    = new TreeMap(); // key: MIME-type without parameters
 private ConvNode                defConv      = null;
 
 /**
  * Stays null if the interface class cannot be loaded.
  */
 private static Class pltConvIf;
 
 private static Logger logger = BPLogger.logger;

 static {
  try {
   pltConvIf = Class.forName ("com.sap.b1i.bizprocessor.PayloadTypeConverter");
  }
  catch (ClassNotFoundException ex) {
   pltConvIf = null;
  }
 }

 public static class ConvNode {
  public final Class cls;
  public final String plType;
  public final String mimeType;
  public final String fullMimeType;
  public final String cfgProps[];

  private ConvNode(Class  cls,
                   String plType,
                   String mimeType,
                   String fullMimeType,
                   String cfgProps[])
  {
   this.cls          = cls;
   this.plType       = plType;
   this.mimeType     = mimeType;
   this.fullMimeType = fullMimeType;
   this.cfgProps     = cfgProps;
  }
 }

 PLTConvPool()
 {
  // This object is passed as the factory provider, and createFactory hands back this same object
  // for every key.
  pool = new LRUCachePool("pltCnvPool", false, 0,0,0,0,0,0,this);
 }

 // LRUCachePoolFactoryProvider: createFactory()
 public LRUCachePoolItemFactory createFactory(Object key)
 {
  return this;
 }

 // LRUCachePoolItemFactory: afterCreate
 public void afterCreate(LRUCachePool embedder)
 {
 }

 // LRUCachePoolItemFactory: mustDestroy
 public void mustDestroy()
 {
 }

 // LRUCachePoolItemFactory: createItem()
 public LRUCachePoolItem createItem(Object key) throws Exception
 {
  // The key is the PLTProperties built and loaded in getInstance.
  PLTProperties props  = (PLTProperties)key;
  if (logger.isLoggable(Level.FINE)) {
	  logger.log(Level.FINE, "128", props.toString());
  }
  ConvNode node = null;
  // The lookup runs under the monitor because addConverterClass and removeConverterClass change
  // the same TreeMap.
  synchronized (this) {
   node = (ConvNode)factory.get(props.plType);
   if (node == null) node = defConv;
  }
  // With neither a matching type nor a default converter, no item is created.
  if (node == null) return null;

  return new PLTConvInstance(node,props);
 }

 public void invalidateKey(PLTProperties key)
 {
  pool.invalidateKey(key);
 }

 //
 // returns a pooled converter instance for the payload type
 //
 public PLTConvInstance getInstance(String plType, BFProperties props, BizStoreAccessor acc) throws Exception
 {
  if (logger.isLoggable(Level.FINE)) {
	logger.log(Level.FINE, "127", plType + " " + props.toString());
  }
  ConvNode curr = null;
  synchronized (this) {
   curr =(ConvNode)factory.get(plType);
   if (curr == null) curr = defConv;
  }
  // Callers get null when the type is unknown and no default converter is set.
  if (curr == null) return null;

  PLTProperties  pltp = null;
  try {
 	// The key keeps the requested plType but takes the resolved node's config keys. After a
 	// fallback, the key therefore names the unknown type and createItem falls back to the default
 	// again.
 	pltp = new PLTProperties(plType,curr.cfgProps,this);
    pltp.load(props,acc);
  	// The key orders by plType and then by the loaded values, so flows whose relevant properties
  	// differ get separate converter instances.
  	return (PLTConvInstance)pool.getItem(pltp,false,false);
  }
  finally {
   // Only the accessor is cleared, whether getItem succeeds or throws. The loaded values and
   // keyValues stay, so the key's ordering does not change.
   if (pltp != null) pltp.reset(true);
  }
 }

 public synchronized void addConverterClass(String className,
                                            boolean setAsDefault) throws BizProcException
 {
  try {
   Class currConv = Class.forName(className);
   // A class that does not implement PayloadTypeConverter is rejected with error 129.
   if (!pltConvIf.isAssignableFrom(currConv)) {
    BizProcException newEx = new BizProcException(129);
    newEx.addInformation("clasName",className);
    throw newEx;
   }

   // This instance is used only to read the converter's metadata and is not pooled.
   PayloadTypeConverter cnv = (PayloadTypeConverter) currConv.newInstance();
   String id       = cnv.abbrevNChars();
   String mimeType = cnv.getMIMEType();
   String pureMimeType = mimeType;      // strip all parameter from the MIME-type. These are not relevant for content selection
   StringTokenizer stk = new StringTokenizer(mimeType,";,");
   if (stk.hasMoreElements()) pureMimeType = stk.nextToken();
   String[] cfgProps = cnv.getConfigKeys();
 
   ConvNode newCnv = new ConvNode(currConv,id,pureMimeType,mimeType,cfgProps);
 
   // Registering the same abbreviation again replaces the earlier node.
   factory.put(id,newCnv);
   // The first converter registered for a MIME type keeps that mapping, and later ones with the
   // same base type do not overwrite it.
   if (mimeTypes.get(pureMimeType) == null) mimeTypes.put(pureMimeType,newCnv);
   // Passing false leaves any existing default converter in place.
   if (setAsDefault) defConv  = newCnv;
  }
  catch (ClassNotFoundException  ex) { throw new BizProcException(ex); }
  catch (InstantiationException  ex) { throw new BizProcException(ex); }
  catch (IllegalAccessException  ex) { throw new BizProcException(ex); }
 }

 public synchronized boolean exists(String plType)
 {
  return factory.containsKey(plType);
 }

 public synchronized ConvNode getPlTypeInfo(String plType, boolean fallback) 
 {
  ConvNode ret =(ConvNode)factory.get(plType);
  if (ret == null && fallback) ret = defConv;
  return ret;
 }

 public synchronized ConvNode getConvByMimeType(String mimeType, boolean fallback) 
 {
  // Example: "application/xml;charset=utf-8" is looked up as "application/xml".
  String pureMimeType = mimeType;      // strip all parameter from the MIME-type. These are not relevant for content selection
  StringTokenizer stk = new StringTokenizer(mimeType,";,");
  if (stk.hasMoreElements()) pureMimeType = stk.nextToken();

  ConvNode ret =(ConvNode)mimeTypes.get(pureMimeType);
  if (ret == null && fallback) ret = defConv;
  return ret;
 }

 public synchronized void removeConverterClass(String plType)
 {
  ConvNode removed = (ConvNode)factory.remove(plType);
  // The default converter is not affected; resetDefaultConverter clears it. The MIME mapping
  // goes only with the payload type that owns it.
  if (removed != null) {
   // The MIME entry is removed only if it points to a node with this same payload type. Another
   // converter that claimed the MIME type first keeps it.
   ConvNode owner = (ConvNode)mimeTypes.get(removed.mimeType);
   if (owner != null && owner.plType.equals(plType)) mimeTypes.remove(removed.mimeType);
  }
 }

 public synchronized void resetDefaultConverter()
 {
  defConv = null;
 }

 public synchronized void reset()
 {
  // Only the pooled instances are dropped, and the registered converter classes and the default
  // stay.
  pool.kill();
 }
}
