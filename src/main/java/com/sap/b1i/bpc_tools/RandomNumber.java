package com.sap.b1i.bpc_tools;

import java.util.Random;
import java.util.TreeMap;

/**
 * Generates a random number from a passed range.
 * 
 * E.g.: set scope=1 and range=3 will yield 0, 1 or 2 as a result.
 */
public class RandomNumber {

	/* One random generator per scope */
	private static TreeMap<String, Random> rns = new TreeMap<String, Random>();

	/**
	 * Not an object
	 */
	private RandomNumber() {
	}

	public static String getRandom(String scope, String range) {
		// range must parse as an int greater than zero; otherwise parseInt or nextInt throws. The
		// result lies in [0, range).
		int rangeI = Integer.parseInt(range);
		synchronized (rns) {
			// A null scope makes TreeMap.get throw NullPointerException. The map gains one
			// generator for each new scope and never drops one.
			Random rnd = rns.get(scope);
			if (rnd == null) {
				rnd = new Random();
				rns.put(scope, rnd);
			}
			return "" + rnd.nextInt(rangeI);
		}
	}

}
