package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.LRUCachePool;
import com.sap.b1i.utilities.LRUCachePoolFactoryProvider;
import com.sap.b1i.utilities.PseudoGUID;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Specialized LRUCache for pool of items created
 * based on an URI.
 * A pool of items that caches elements based on their
 * URI and which can be notified about document changes
 */

class NotifiedURIPool extends LRUCachePool implements DocChangeNotification {

   /**
    * Registration handle; finalize uses it to deregister this listener.
    */
   private String id = PseudoGUID.getPseudoGUIDSequenceKey(); // uniquely identifies this pools listener
   private DependencyTracker tracker = new DependencyTracker(); // used to track relationship between document and its dependencies
    
   private static Logger logger = BPLogger.logger;

   NotifiedURIPool( String name, 
                    int sIt, 
                    int mIt, 
                    int sIn, 
                    int mIn, 
                    LRUCachePoolFactoryProvider provider)
   {
      super(name, false, 0, sIt, mIt, sIn, mIn, provider);
      // A failed registration is logged, and the pool then receives no change notifications.
      try {
         BizStoreAccessor.registerDocChangeNotification(id, this);
      }
      catch (BizProcException ex) {
         logger.log(Level.WARNING, "Pool " + name + " receives no document change notifications", ex);
      }    
   }
   
   public void finalize() {
      try {
         BizStoreAccessor.removeDocChangeNotification(id);
      } 
      catch(BizProcException ex) {
      }
      finally {
         // Runs even if deregistration throws an unchecked exception.
         super.finalize();
      }
   }

   DependencyTracker getTracker() {
      return tracker;
   }
   

   //
   // handle "dependent" documents as well
   //

	public void OnDocChange( String[] docUris ) {
                
		KeyWithBzStAccessor[] keys = new KeyWithBzStAccessor[0];
		try {
			if ( docUris.length > 0 )
			{
				for (int i = 0; i < docUris.length; i++) {
					// Everything from the first '(' onward is cut off before the tracker lookup.
					// For example, "x/y(3)" is looked up as "x/y".
					int pos = docUris[i].indexOf('(');
					String unifiedURI;
					if (pos == -1) {
						unifiedURI = docUris[i];
					}
					else {
						unifiedURI = docUris[i].substring(0, pos);
					}
					String[] docs = tracker.getConcernedItemsBy(unifiedURI);

					// Replaced for every changed URI, so the error log below lists only the keys
					// of the last URI processed.
					keys = new KeyWithBzStAccessor[docs.length];
               for (int j = 0; j < docs.length; j++) {
						if (logger.isLoggable(Level.FINER)) {
							Object[] args = {getName(), unifiedURI, docs[j]};
							logger.log(Level.FINER, "038", args);
						}
						String[] curr = new String[1];
						curr[0] = docs[j];
						// Each concerned item is addressed by a single-string key built from its
						// tracked URI, with no accessor.
						keys[j] = new KeyWithBzStAccessor(curr, null);
               }
               invalidateKeys(keys);
				}
			}
			else {
            // An empty notification is passed straight to invalidateKeys.
            invalidateKeys(docUris);
			}
		} 
		catch(Throwable th) {
			// Every Throwable is logged here and none reaches the notifier.
			logger.severe(BizProcException.getCallStack(th));
			StringBuffer addInf = new StringBuffer(getName());
			addInf.append(" "); addInf.append(this.id);
			for (int i = 0; i < keys.length; i++) {
            addInf.append("\n"); addInf.append(keys[i].toString());
			} 
			logger.severe(addInf.toString());                     
		}            
   }
   
  
}
