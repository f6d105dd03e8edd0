/*
 * Holds six per-player counters as plain int fields with getters and setters. It counts nothing
 * itself, so callers read a value, add to it and set it back. The object is serialized along with
 * the player.
 */
package com.torteno.core.model.player;

import java.io.Serializable;

/**
 * The statistics of one player: units destroyed and lost, damage inflicted and received, bases
 * captured and lost.
 */
public final strictfp class Stat implements Serializable {

	/**
	 * A fixed version id keeps serialized stats readable as long as the field set stays the same.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * All counters start at zero. The setters accept any int, including negative values, with no
	 * checks.
	 */
	private int unitsDestroyed;
	private int unitsLost;
	private int damageInflicted;
	private int damageReceived;
	private int basesCaptured;
	private int basesLost;

	public Stat() {
	}

	public final int getUnitsDestroyed() {
		return unitsDestroyed;
	}

	public final void setUnitsDestroyed(int unitsDestroyed) {
		this.unitsDestroyed = unitsDestroyed;
	}

	public final int getUnitsLost() {
		return unitsLost;
	}

	public final void setUnitsLost(int unitsLost) {
		this.unitsLost = unitsLost;
	}

	public final int getDamageInflicted() {
		return damageInflicted;
	}

	public final void setDamageInflicted(int damageInflicted) {
		this.damageInflicted = damageInflicted;
	}

	public final int getDamageReceived() {
		return damageReceived;
	}

	public final void setDamageReceived(int damageReceived) {
		this.damageReceived = damageReceived;
	}

	public final int getBasesCaptured() {
		return basesCaptured;
	}

	public final void setBasesCaptured(int basesCaptured) {
		this.basesCaptured = basesCaptured;
	}

	public final int getBasesLost() {
		return basesLost;
	}

	public final void setBasesLost(int basesLost) {
		this.basesLost = basesLost;
	}

}
