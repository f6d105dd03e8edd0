/*
 * Records where a projectile left a puff and at what world time. valid starts true and is the only
 * state that changes afterwards. Adding time and DURATION gives the moment the puff's span is
 * over, so a puff made at 3 ends at 4.
 */
package com.torteno.core.model.element;

import java.io.Serializable;

import com.torteno.core.model.terrain.Vector;

/**
 * A puff of exhaust left behind by a projectile at a world time.
 */
public final strictfp class Exhaust implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Seconds a puff stays. */
	public static final float DURATION = 1f;

	private final Vector coordinate;

	private final float time;

	private boolean valid;

	public Exhaust(Vector coordinate, float time) {
		this.coordinate = coordinate;
		this.time = time;
		this.valid = true;
	}

	public final boolean isValid() {
		return valid;
	}

	public final void setValid(boolean valid) {
		this.valid = valid;
	}

	public final Vector getCoordinate() {
		return coordinate;
	}

	public final float getTime() {
		return time;
	}

}
