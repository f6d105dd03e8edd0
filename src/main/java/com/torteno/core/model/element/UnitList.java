/*
 * Adds two linear scans over units: whether a player owns an income-producing unit in the list,
 * and how many entries are still being built. Both walk the whole list on every call.
 */
package com.torteno.core.model.element;

import java.util.ArrayList;

import com.torteno.core.model.player.Player;

/**
 * A list of units.
 */
public final strictfp class UnitList extends ArrayList<Unit> {

	private static final long serialVersionUID = 1L;

	public UnitList(int initialCapacity) {
		super(initialCapacity);
	}

	/** True if the list holds an income-producing unit of the player. */
	public final boolean containsIncome(Player player) {
		for (int i = 0; i < size(); i++) {
			Unit unit = get(i);
			// The owner is compared by identity, so passing null matches neutral units.
			if (unit.getOwner() == player && unit.getType().isIncome()) {
				return true;
			}
		}
		return false;
	}

	/** Returns the number of units that are not available yet, i.e. still in production. */
	public final int unavailable() {
		int count = 0;
		for (int i = 0; i < size(); i++) {
			if (!get(i).isAssembled()) {
				count++;
			}
		}
		return count;
	}

}
