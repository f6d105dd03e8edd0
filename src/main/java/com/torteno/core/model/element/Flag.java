/*
 * A drawable marker at a fixed position. It reports itself as a flag and sorts among other
 * components by its position's x plus y. Unit creates one each time a rally point is set.
 */
package com.torteno.core.model.element;

import com.torteno.core.model.terrain.Position;

/**
 * The rally flag of a unit, placed at its rally point.
 */
public final strictfp class Flag extends Comp {

	private static final long serialVersionUID = 1L;

	private final Position position;

	public Flag(Position position) {
		this.position = position;
	}

	public final Position getPosition() {
		return position;
	}

	@Override
	public final boolean isFlag() {
		return true;
	}

	@Override
	final float getDepth() {
		return position.getX() + position.getY();
	}

}
