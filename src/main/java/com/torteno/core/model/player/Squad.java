/*
 * Pairs a squad id with its own unit list; SquadList creates each squad with an id equal to its
 * index.
 */
package com.torteno.core.model.player;

import java.io.Serializable;

import com.torteno.core.model.element.UnitList;

/**
 * Class for a single squad.
 */
public final strictfp class Squad implements Serializable {
	
	private int id;
	
	private UnitList units;
	
	Squad(int id) {
		this.id = id;
		this.units = new UnitList(64);
	}
	
	public int getId() {
		return id;
	}
	
	/**
	 * Returns the field itself, so callers change membership directly.
	 */
	public UnitList getUnits() {
		return units;
	}

}
