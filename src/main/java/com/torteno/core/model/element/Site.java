/*
 * A named decoration placed in the drawing order by its location's x plus y. isSite lets a caller
 * pick it out from units and flags, and its type is free text rather than an enum.
 */
package com.torteno.core.model.element;

import com.torteno.core.model.terrain.Location;

/**
 * A decoration on a tile, such as a forest or houses, named by its type.
 */
public final strictfp class Site extends Comp {

	private static final long serialVersionUID = 1L;

	private final String type;

	private final Location location;

	public Site(String type, Location location) {
		this.type = type;
		this.location = location;
	}

	public final String getType() {
		return type;
	}

	public final Location getLocation() {
		return location;
	}

	@Override
	public final boolean isSite() {
		return true;
	}

	@Override
	final float getDepth() {
		return location.getX() + location.getY();
	}

}
