package com.sap.b1i.bizprocessor;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

/**
* This class is intended to record dependencies. 
* <BR>
* In principle dependencies DAG's. They look more like this:<BR><DL>
* <DD> dep1 -> dep1 dep2 dep3 dep4 
* <DD> dep2 -> dep2 dep4 
* <DD> ...
* </DL>
* Stored is 
* "key of dependency"->"the dependencies" plus the upside down dependencies
* (the places where the key is part of an dependency - the inverted dependencies)
* 
* 
*/
class DependencyTracker {
  /**
   * Maps each key to a TreeSet of the items it depends on; dependencyTracker holds the same pairs
   * inverted. Every change to one map must also change the other, under this object's lock.
   */
  private TreeMap dependencyGroup = new TreeMap();
  /**
   * Maps each dependency to a TreeSet of the keys that depend on it. For example, after adding
   * otto->waalkes and emil->waalkes it holds waalkes->{emil, otto}.
   */
  private TreeMap dependencyTracker = new TreeMap();
  
  DependencyTracker() {
  
  }

  /** Record addtional dependency.
  @param key Upon change of this item, related dependencies have to be renewed.
  @param dependency The item on which the related path depends.
  */
  void addDependencyFor(String key, String dependency) {
    String[] depList = new String[1];
    depList[0] = dependency;
    // Not synchronized itself; the lock is taken in addDependenciesFor.
    addDependenciesFor(key, depList);
  }
  
  /** Record addtional dependencies.
  @param key Upon change of this item, related dependencies have to be renewed.
  @param dependencies The items on which the related path depends.
  */
  synchronized void addDependenciesFor(String key, String[] dependencies) {
    // An empty dependencies array still leaves an empty set stored under key.
    addItems(key, dependencies, dependencyGroup);
    String[] value = new String[1];
    value[0] = key;
    for (int i = 0; i < dependencies.length; i++) {
      addItems(dependencies[i],
               value,
               dependencyTracker);
    }
  }
  
  /** Get all items which depend on the item.
  @param key The item which should be used as information basso for retrieve 
             all related items.
  @return Array of items which depend on the given item.
  */
  synchronized String[] getConcernedItemsBy(String key) {
    return getItems(key, dependencyTracker);
  }
  
  /** Get dependencies for given item.
  @param key Yhe item for which the dependencies are to be retrieved.
  @return Array of dependencies.
  */
	synchronized String[] getDependenciesFor(String key) {
	  return getItems(key, dependencyGroup);
	}  
	
  /** Declare all dependencies as invalid, means remove them.
  @param key The related item.
  */
	synchronized void deleteDependenciesFor(String key) {
	  // The dependencies must be read before the key's entry is removed, or the inverse entries
	  // could no longer be found.
	  String[] items = getItems(key, dependencyGroup);
	  removeItem(key, null, dependencyGroup);
	  for (int i = 0; i < items.length; i++) {
	    // Inverse sets left empty are dropped, so getConcernedItemsBy returns an empty array for
	    // them.
	    removeItem(items[i], key, dependencyTracker);
	  }
	}	
	
  /** Print dependencies for given item.
  @param key The related item.
  */
	synchronized String printDependencyList(String key) {
	  StringBuffer ret = new StringBuffer(key);
	  ret.append("->\n");
	  String[] items = getItems(key, dependencyGroup);
	  for (int i = 0; i < items.length; i++) {
	    ret.append(items[i]);
	    ret.append("\n");
	  }
	  return ret.toString();
	}

  private void addItems(String key,
                        String[] items,
                        TreeMap dest) {
    // TreeSet drops duplicates and keeps strings in natural order, so returned arrays are sorted.
    // A null element throws NullPointerException.
    TreeSet itemSet = (TreeSet) dest.get(key);
    if (itemSet == null) {
      itemSet = new TreeSet();
      dest.put(key, itemSet);
    }
    for (int i = 0; i < items.length; i++) {
      itemSet.add(items[i]);
    }
  }
  
  private void removeItem(String key,
                          String item,
                          TreeMap dest) {
    // A null item removes the whole entry for key.
    if (item == null) {
    	dest.remove(key);
    	return;
    }
    TreeSet itemSet = (TreeSet) dest.get(key);
    if (itemSet != null) {
      itemSet.remove(item);
      if (itemSet.size() == 0) {
        dest.remove(key);
      }
    }
  }
  
  private String[] getItems(String key,
                            TreeMap dest) {
    TreeSet items = (TreeSet) dest.get(key);
    // An unknown key gives an empty array, never null.
    if (items == null) { 
		  return new String[0];
    }
    String[] ret = new String[items.size()];
    Iterator it = items.iterator();
    int i = 0;
    while (it.hasNext()) {
      ret[i] = (String) it.next();
      i++;
    }
    return ret;
  }
  
  synchronized void clear() {
  	dependencyGroup.clear();
  	dependencyTracker.clear();
  }
  
  /**
   * After deleting otto, getConcernedItemsBy("waalkes") would return only "emil".
   */
  public static void main_(String[] args) {
    DependencyTracker tr = new DependencyTracker();
    tr.addDependencyFor("hugo", "hose");
    tr.addDependencyFor("hugo", "jacke");
    
    tr.addDependencyFor("otto", "waalkes");
    tr.addDependencyFor("otto", "der film");
    
    tr.addDependencyFor("emil", "waalkes");
    System.out.println(tr.printDependencyList("hugo"));
    String[] ret = tr.getConcernedItemsBy("waalkes");
    System.out.println(ret.toString());
    tr.deleteDependenciesFor("otto");
    System.out.println(tr.printDependencyList("hugo"));
    System.out.println(tr.printDependencyList("emil"));
    
  }
}
