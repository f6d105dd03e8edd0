/*
 * Callback interface through which WorldUpdater reports events while it steps the world. These
 * include production, capture, hits, shots, destruction, flag changes, income and elimination, and
 * each is called at the point in the step where it happens.
 */
package com.torteno.core.model;

import com.torteno.core.model.element.Unit;
import com.torteno.core.model.player.Player;

/**
 * Receives the events of the world's simulation.
 */
public interface WorldListener {

	void handlePlayerEliminated(Player player);

	/** Production finished; the unit is assembled. */
	void handleUnitConstructed(Unit unit);

	/** A fixed unit was captured; it already has its new owner. */
	void handleUnitCaptured(Unit unit);

	/**
	 * attacker is null when no unit caused the destruction, as with empty fuel or discarded cargo.
	 * previousOwner is the owner held before destruction.
	 */
	void handleUnitDestroyed(Unit unit, Player attacker, Player previousOwner);

	void handleUnitAttacked(Unit unit, Player attacker);

	/** The unit fired; the shot is in unit.getProjectile(). */
	void handleProjectile(Unit unit);

	void handleFlagTaken(Player player);

	void handleFlagLost(Player player);

	/** Income was paid. */
	void handleIncome();

}
