/*
 * Keyed check-out/check-in map that lets one thread at a time hold the item stored under a key.
 * Other callers for that key block on a shared lock until the item is checked in, removed, or the
 * map is reset. The first checkOut of an unknown key returns null and leaves the key checked out,
 * so that caller creates the item and must check it in.
 */
package com.sap.b1i.bizprocessor;

import java.util.TreeMap;

class CoCiMap {
	/**
	 * Because this is a TreeMap, keys must be mutually comparable.
	 */
	private TreeMap itemM = new TreeMap();
	private Object mLocker = new Object();

	private class CoCiNode {
		boolean isCo = true;
		Object item = null;
	}

	Object checkOut(Object key) {
		synchronized (mLocker) {
			CoCiNode node = null;
			while (true) {
				node = (CoCiNode) itemM.get(key);
				if (node == null) {
					CoCiNode newNode = new CoCiNode();
					itemM.put(key, newNode);
					return null;
				} else if (node.isCo == false) {
					break;
				}
				try {
					// Interrupts are swallowed and the loop checks again; after remove or reset, a
					// waiter finds no node and becomes the creator, getting null.
					mLocker.wait();
				} catch (InterruptedException ex) {
				}
			}
			//--> CoCi-Node exists and is checked in
			node.isCo = true;
			return node.item;
		}
	}

	boolean checkIn(Object key, Object item) {
		synchronized (mLocker) {
			CoCiNode node = (CoCiNode) itemM.get(key);
			if (node == null) { return false; }
			// Refused unless the key is currently checked out.
			if (node.isCo == false) { return false; }
			node.isCo = false;
			node.item = item;
			mLocker.notifyAll();
			return true;
		}
	}
	
	boolean remove(Object key) {
		synchronized (mLocker) {
			if (itemM.remove(key) == null) { return false; }
			mLocker.notifyAll();
			return true;
		}
	}

	void reset() {
		synchronized (mLocker) { itemM.clear(); mLocker.notifyAll(); }
	}

	/////////////////////////////////////////////////////////////////////////////////
	// TESTING ...
	/////////////////////////////////////////////////////////////////////////////////

	private static class MyInt {
		private int val = 0;
	}
	
	private static class TestHelper implements Runnable {
		private CoCiMap map;
		private String name;
		private String guy;

		private TestHelper(CoCiMap map, String name, String guy) { 
			this.map = map; this.name = name; this.guy = guy;
		}

		/**
		 * With "buddy" shared, the first holder gets null and counts to 10, then the next holder
		 * of that key receives the same object and continues from 10 to 20.
		 */
		public void run() {
			for (int i=0; i<3; i++) {
				System.out.println(name+"("+i+"): Wanna checkout "+guy);
				MyInt curr = (MyInt)map.checkOut(this.guy);
				if (curr == null) { curr = new MyInt(); }
				for (int j=0; j<10; j++) {
					curr.val++;
					System.out.println(name+"("+i+"): #"+curr.val);
				}
				map.checkIn(guy, curr);
			}
		}
	}
	
	public static void main_(String[] args) {
		CoCiMap map = new CoCiMap();
		Thread t1 = new Thread(new TestHelper(map, "Otto", "buddy"));
		Thread t2 = new Thread(new TestHelper(map, "Anna", "holly"));
		Thread t3 = new Thread(new TestHelper(map, "Hugo", "buddy"));
		Thread t4 = new Thread(new TestHelper(map, "Paul", "buddy"));
		t1.start(); t2.start(); t3.start(); t4.start();
	}
}
