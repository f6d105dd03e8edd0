/*
 * Spreads the terrain's region computation over several calls. Each hasFinished call computes the
 * regions for at most one mobility and skips any that are already present, so a caller can call it
 * once per frame and show getProgress in between.
 */
package com.torteno.core.control;

import com.torteno.core.model.World;
import com.torteno.core.model.element.Mobility;

/**
 * Prepares a world for play a slice at a time: the terrain's reach regions, one mobility per call.
 */
public final strictfp class Loader {

	private static final Mobility[] MOBILITIES = Mobility.values();

	private final World world;
	private int done;

	public Loader(World world) {
		this.world = world;
	}

	/** Does the next slice; true once all is done. */
	public final boolean hasFinished() {
		// Once done reaches the mobility count, further calls change nothing and keep returning
		// true.
		if (done < MOBILITIES.length) {
			if (!world.getTerrain().hasRegions(MOBILITIES[done])) {
				world.getTerrain().computeRegions(MOBILITIES[done]);
			}
			done++;
		}
		return done == MOBILITIES.length;
	}

	/** The part done, 0 to 1. */
	public final float getProgress() {
		// With n mobilities, each call adds 1/n; for example, 2 of 4 gives 0.5.
		return (float)done / MOBILITIES.length;
	}

}
