/*
 * Holds the whole game state that WorldUpdater advances and the panels read: setup, terrain,
 * players, units, birds, a seeded random source, the goal and the clocks. addUnit and removeUnit
 * keep the unit list and the terrain's tile registrations in step. removeUnit also detaches a unit
 * from its host. The class is Serializable, so every field must be serializable for a saved game
 * to restore.
 */
package com.torteno.core.model;

import java.io.Serializable;

import com.noblemaster.lib.math.random.SeededRandom;
import com.torteno.core.model.element.BirdList;
import com.torteno.core.model.element.Unit;
import com.torteno.core.model.element.UnitList;
import com.torteno.core.model.option.Goal;
import com.torteno.core.model.player.PlayerList;
import com.torteno.core.model.setup.Setup;
import com.torteno.core.model.terrain.Terrain;

/**
 * A game: the map, its units and players, the goal, the time and the random source.
 */
public final strictfp class World implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Setup setup;
	private final Terrain terrain;
	private final PlayerList players;
	private final UnitList units;
	private final BirdList birds;
	private final SeededRandom random;
	private Goal goal;
	private float time;
	private float incomeTime;
	private int nextId;

	public World(Setup setup, Terrain terrain, PlayerList players) {
		this.setup = setup;
		this.terrain = terrain;
		this.players = players;
		this.units = new UnitList(256);
		this.birds = new BirdList();
		this.random = new SeededRandom();
	}

	public final Setup getSetup() {
		return setup;
	}

	public final Terrain getTerrain() {
		return terrain;
	}

	public final PlayerList getPlayers() {
		return players;
	}

	/** Every unit, fixed and mobile, including units in production. */
	public final UnitList getUnits() {
		return units;
	}

	public final BirdList getBirds() {
		return birds;
	}

	public final SeededRandom getRandom() {
		return random;
	}

	public final Goal getGoal() {
		return goal;
	}

	public final void setGoal(Goal goal) {
		this.goal = goal;
	}

	/** Game time in seconds. */
	public final float getTime() {
		return time;
	}

	public final void setTime(float time) {
		this.time = time;
	}

	/** Game time of the last income. */
	public final float getIncomeTime() {
		return incomeTime;
	}

	public final void setIncomeTime(float incomeTime) {
		this.incomeTime = incomeTime;
	}

	/** Returns a new unit id. */
	public final int nextId() {
		// The pre-increment makes the first id 1. The counter is serialized with the world, so ids
		// continue after loading.
		return ++nextId;
	}

	/** Adds the unit to the world and to its tile. */
	public final void addUnit(Unit unit) {
		units.add(unit);
		// Truncation picks the tile: position 3.7, 2.1 is tile 3, 2.
		int x = (int)unit.getPosition().getX(), y = (int)unit.getPosition().getY();
		// Fixed units take their tile's fixed slot. Mobile units are registered on tiles only once
		// assembled, so units in production sit in the list but off the tiles until production
		// adds them.
		if (unit.isFixed()) {
			terrain.setFixedUnit(x, y, unit);
		}
		else if (unit.isAssembled()) {
			terrain.addMobileUnit(unit);
		}
	}

	/** Removes the unit from the world, its tile and its host. */
	public final void removeUnit(Unit unit) {
		units.remove(unit);
		if (unit.isFixed()) {
			terrain.setFixedUnit((int)unit.getPosition().getX(), (int)unit.getPosition().getY(), null);
		}
		else {
			terrain.removeMobileUnit(unit);
		}
		// A unit whose position refers to a host is also taken out of that host's hosted list.
		if (unit.getPosition().getUnit() != null) {
			unit.getPosition().getUnit().getHostedUnits().remove(unit);
		}
	}

}
