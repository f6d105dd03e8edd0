/*
 * Stand-in for the maker's math library (com.noblemaster.lib), which cannot be had: only the
 * members Torteno calls, computed with java.lang.Math.
 */
package com.noblemaster.lib.math.calculate;

public final strictfp class FastMath {

	private FastMath() {
	}

	public static int round(float value) {
		return Math.round(value);
	}

	public static float sqrt(float value) {
		return (float)Math.sqrt(value);
	}

	public static int abs(int value) {
		return Math.abs(value);
	}

	public static long abs(long value) {
		return Math.abs(value);
	}

	public static float atan2(float y, float x) {
		return (float)Math.atan2(y, x);
	}

}
