package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.LongSequenceKey;

import java.util.Vector;

/**
 * MultiStringKey encapsulates multiple strings 
 * to be used as key in LRUCachePool items.
 */
class MultiStringKey implements Comparable {
   
	/**
	 * Joins the parts in getKey and splits them in the String constructor. A part that itself
	 * contains this sequence comes back as more parts after a round trip.
	 */
	private static final String delimiter = "²°§³";
	/**
	 * Shared by all instances, so ids are drawn from one sequence.
	 */
	private static LongSequenceKey lsf = new LongSequenceKey();
   private Vector stringList = new Vector();
   /**
    * Appears only in toString. compareTo ignores it, so keys with equal strings compare equal
    * whatever their ids.
    */
   private long id = 0;  // used to make key unique 


   MultiStringKey(String[] strings) {
      for (int i = 0; i < strings.length; i++) {
         stringList.add(strings[i]);
      }
      CTor();
   }
   
   MultiStringKey(MultiStringKey other) {
      // Shares the other key's list rather than copying it. addString or reset on either key is
      // visible through both.
      stringList = other.stringList;
      CTor();
   }
   
   MultiStringKey() {
      CTor();
   }
   
    MultiStringKey(String initKey) {
     
		// The limit of -1 keeps trailing empty parts. For example, "a" + delimiter splits into two
		// parts, the second empty; an empty initKey yields one empty part.
		String[] array = initKey.split(delimiter, -1);
      for (int i = 0; i < array.length; i++) {
         stringList.add(array[i]);
      }
      CTor();
   }
   
   private void CTor() {
      try {
			// assign new ID to this instance 
         id = lsf.getLongSequenceKey();
      }
      catch (Exception ex) {
         // If the sequence fails, several keys can end up sharing id 0.
         id = 0; // acts as if unique ID was not available
      }
   }
   
   /**
    * adds single string to the internal String list
    * @param singleString
    */
   void addString(String singleString) {
      synchronized(stringList) {
         stringList.add(singleString);
      }
   }
   
   /**
    * retrieves a string at the specified position
    * @param pos
    * @return String at position @pos
    */
   String getString(int pos) {
      synchronized(stringList) {
         try {
            return (String)stringList.get(pos);
         }
         catch(IndexOutOfBoundsException ex) { // when position is too great
         }
	   }         
      // Out-of-range positions, negative or too large, yield null instead of an exception.
      return null;
   }
   
   /**
    * returns the size of internal list (= number of strings in key)
    * @return size of key list
    */
   int getSize() {
      synchronized(stringList) {
			return stringList.size();
		}
   }

   /**
    * returns the full key string
    * @return full key as string
    */ 
   String getKey() {
		synchronized(stringList) {
			// An empty list gives "", and a single part gives that part with no delimiter.
			StringBuffer ret = new StringBuffer("");
			int l = stringList.size();
			boolean first = true;
			for (int i = 0; i < l; i++) {
				if (!first) {
					ret.append(delimiter);
				}
				ret.append((String)stringList.get(i));
				first = false;
			}
			return ret.toString();
		}

   }
   
  
   /**
    * clear internal list
    */  
   void reset() {
      synchronized(stringList) {
         stringList.clear();
		}
   }
   
   /**
    * @see java.lang.Comparable
    */
   public int compareTo(Object other) {
		// The copy takes the other list's lock alone, before this list's lock, so two threads
		// comparing the same keys in opposite directions never wait for each other.
		Vector othList = new Vector(((MultiStringKey)other).stringList);
		synchronized(stringList) {
			int ownSize = this.stringList.size();
			int othSize = othList.size();
			// Orders by part count first and only then by content. For example, ["b"] sorts
			// before ["a","a"].
			if (ownSize < othSize) return -1;
			if (ownSize > othSize) return 1;
			int elems = ownSize < othSize ? ownSize : othSize;
			for (int i = 0; i < elems; i++) {
				String own = (String)this.stringList.get(i);
				String oth = (String)othList.get(i);
				int ret = own.compareTo(oth);
				if (ret != 0) {
					return ret;
				}
			}
			return 0; // all elements and number of elements is equal
		}
   }
    
  
   /**
    * Short description as required in error messages
    * @return ID and strings of this key
    */
   public String toString() {
      
		synchronized(stringList) {
			StringBuffer ret = new StringBuffer("(MultiStringKey");
			ret.append("\nID: "+id+", strings:");
			int i = stringList.size();
			for (int j = 0; j < i; j++) {
				ret.append("\n"); ret.append((String)stringList.get(j));
			}
			ret.append("\nMultiStringKey)");
			return ret.toString();
		}
   }
}
