/*
 * Extends Location with a mutable unit reference whose meaning depends on use, so one type serves
 * both as a unit's place and as a target.
 */
package com.torteno.core.model.terrain;

import com.torteno.core.model.element.Unit;

/**
 * A location tied to a unit: for a unit's position the host it sits in, for a target the unit
 * targeted. The unit is null where there is none.
 */
public final strictfp class Position extends Location {

	private static final long serialVersionUID = 1L;

	/**
	 * Not final: setUnit can replace or clear it at any time, and null means no unit.
	 */
	private Unit unit;

	public Position(float x, float y, Unit unit) {
		super(x, y);
		this.unit = unit;
	}

	public final Unit getUnit() {
		return unit;
	}

	public final void setUnit(Unit unit) {
		this.unit = unit;
	}

}
