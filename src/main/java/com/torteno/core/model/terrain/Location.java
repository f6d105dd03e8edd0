/*
 * A mutable 2D point in tile coordinates with Euclidean distance helpers. distance takes the
 * square root of distanceSquared, and callers can use distanceSquared directly to compare ranges
 * without the root.
 */
package com.torteno.core.model.terrain;

import java.io.Serializable;

/**
 * A point on the map in tile units.
 */
public strictfp class Location implements Serializable {

	private static final long serialVersionUID = 1L;

	private float x;
	private float y;

	public Location(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public final float getX() {
		return x;
	}

	public final float getY() {
		return y;
	}

	public final void set(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public final float distance(float x, float y) {
		return (float)Math.sqrt(distanceSquared(x, y));
	}

	/**
	 * Example: from (1, 1) to (4, 5), dx is -3 and dy is -4, giving 25; distance then returns 5.
	 */
	public final float distanceSquared(float x, float y) {
		float dx = this.x - x;
		float dy = this.y - y;
		return dx * dx + dy * dy;
	}

	public final float distance(Location location) {
		return distance(location.x, location.y);
	}

}
