/*
 * Stand-in for the maker's hash utilities (com.noblemaster.lib), which cannot be had: a mixing
 * integer hash of a position.
 */
package com.noblemaster.lib.math.crypto;

public final class HashUtil {

	private HashUtil() {
	}

	/** Returns a well mixed hash of the two coordinates; it may be negative. */
	public static int hashXY(int x, int y) {
		int h = x * 0x27d4eb2d + y * 0x165667b1;
		h ^= h >>> 15;
		h *= 0x85ebca6b;
		h ^= h >>> 13;
		h *= 0xc2b2ae35;
		return h ^ (h >>> 16);
	}

}
