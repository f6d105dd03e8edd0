/*
 * Bundles a nation list and a unit type list into one serializable rule set that cannot be changed
 * after construction.
 */
package com.torteno.core.model.setup;

import java.io.Serializable;

import com.torteno.core.model.element.UnitTypeList;
import com.torteno.core.model.player.NationList;

/**
 * The rule set: nations and unit types.
 */
public final strictfp class Setup implements Serializable {

	private static final long serialVersionUID = 1L;

	private final NationList nations;

	private final UnitTypeList unitTypes;

	/**
	 * Keeps the lists given, without copies or null checks, so later changes to those lists show
	 * through this setup.
	 */
	public Setup(NationList nations, UnitTypeList unitTypes) {
		this.nations = nations;
		this.unitTypes = unitTypes;
	}

	public final NationList getNations() {
		return nations;
	}

	/** All unit types. */
	public final UnitTypeList getUnitTypeDump() {
		return unitTypes;
	}

}
