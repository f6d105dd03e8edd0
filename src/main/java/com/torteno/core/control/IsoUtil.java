/*
 * Converts map positions to isometric screen positions and back; for the same w and h, getLocX and
 * getLocY invert getIsoX and getIsoY.
 */
package com.torteno.core.control;

/**
 * Converts between map coordinates (tiles) and isometric screen coordinates (pixels).
 */
public final strictfp class IsoUtil {

	/** Map to screen x for tiles w pixels wide. */
	public static float getIsoX(float x, float y, int w) {
		// With w 64, tile (3, 1) lies at screen x (3 - 1) * 64 / 2 = 64, and with h 32, getIsoY
		// gives (3 + 1) * 32 / 2 = 64.
		return (x - y) * w / 2;
	}

	/** Map to screen y for tiles h pixels high. */
	public static float getIsoY(float x, float y, int h) {
		return (x + y) * h / 2;
	}

	/** Screen to map x. */
	public static float getLocX(float isoX, float isoY, int w, int h) {
		// With w 64 and h 32, screen (64, 64) gives x = 64 / 64 + 64 / 32 = 3, and getLocY gives y
		// = 2 - 1 = 1, which is tile (3, 1) again.
		return isoX / w + isoY / h;
	}

	/** Screen to map y. */
	public static float getLocY(float isoX, float isoY, int w, int h) {
		return isoY / h - isoX / w;
	}

}
