/*
 * Counts the seconds an explosion has played. Each advance call adds that step's time and reports
 * whether the total is still below DURATION.
 */
package com.torteno.core.model.element;

import java.io.Serializable;

/**
 * An explosion of a hit or a destroyed unit.
 */
public final strictfp class Explosion implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Seconds an explosion plays. */
	public static final float DURATION = 1.5f;

	private float elapsed;

	public final float getElapsed() {
		return elapsed;
	}

	/** Advances the explosion; returns false once it has played. */
	public final boolean advance(float dt) {
		// For example, steps of 1.0 and then 0.5 give 1.5, which is not below 1.5, so the second
		// call returns false.
		elapsed += dt;
		return elapsed < DURATION;
	}

}
