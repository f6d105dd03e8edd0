/*
 * A mutable holder for three floats with plain accessors and no arithmetic. The default
 * constructor leaves all components at zero.
 */
package com.torteno.core.model.terrain;

import java.io.Serializable;

/**
 * A point or direction in three dimensions: x and y in tiles, z the height.
 */
public final strictfp class Vector implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The fields are not final, so every holder of a shared Vector sees a setter's change.
	 */
	private float x, y, z;

	public Vector() {
	}

	public Vector(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public final float getX() {
		return x;
	}

	public final void setX(float x) {
		this.x = x;
	}

	public final float getY() {
		return y;
	}

	public final void setY(float y) {
		this.y = y;
	}

	public final float getZ() {
		return z;
	}

	public final void setZ(float z) {
		this.z = z;
	}

}
