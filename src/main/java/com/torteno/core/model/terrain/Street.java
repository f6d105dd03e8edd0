/*
 * A street piece with a fixed large flag and a shape that Terrain.setStreet recomputes from the
 * four straight neighbours whenever a street nearby changes.
 */
package com.torteno.core.model.terrain;

import java.io.Serializable;

/**
 * A street or large road on a tile, shaped by its neighbours.
 */
public final strictfp class Street implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The 16 shapes: a mask of the streets on the neighbouring tiles, 1 = up (y - 1), 2 = right
	 * (x + 1), 4 = down (y + 1), 8 = left (x - 1).
	 */
	public enum Config {
		/**
		 * Declaration order matters because each ordinal equals its mask: UR is 1 | 2 = 3 and URDL
		 * is 15, so values()[mask] picks the shape.
		 */
		NONE, U, R, UR, D, UD, RD, URD, L, UL, RL, URL, DL, UDL, RDL, URDL;
	}

	private Config config;

	private final boolean large;

	public Street(boolean large) {
		// Starts unconnected until the terrain shapes it on placement.
		this.config = Config.NONE;
		this.large = large;
	}

	public final Config getConfig() {
		return config;
	}

	public final void setConfig(Config config) {
		this.config = config;
	}

	public final boolean isLarge() {
		return large;
	}

}
