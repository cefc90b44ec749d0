/*
 * Pairs a key with a value and orders pairs by key alone, comparing the strings lexicographically.
 */
package com.sap.b1i.bizprocessor;

class KeyVal implements Comparable {
  String key;
  String val;
  KeyVal(String k, String v) {
    key = k;
    val = v;
  }
	public int compareTo(Object other) {
	  String otherKey = ((KeyVal) other).key;
	  return this.key.compareTo(otherKey);
	}
}
