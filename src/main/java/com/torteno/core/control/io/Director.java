/*
 * Checks and applies a player's unit orders against the World a subclass supplies, writing
 * targets, mode, squads, rally points, money and production straight into the model. Each enter
 * method runs its check first and only then calls order, which sets target, next target, mode and
 * following together. The private predicates mine, own and mobile narrow which units qualify, and
 * getWorld and getPlayer are read again on every call. The list forms use |=, which still
 * evaluates every unit after one has succeeded.
 */
package com.torteno.core.control.io;

import com.torteno.core.model.World;
import com.torteno.core.model.element.Unit;
import com.torteno.core.model.element.UnitList;
import com.torteno.core.model.element.UnitType;
import com.torteno.core.model.player.Player;
import com.torteno.core.model.player.Squad;
import com.torteno.core.model.terrain.Position;

/**
 * Gives the orders of one player. check… asks whether an order is allowed; enter… gives it, or
 * does nothing and returns false where check… says no. Only the player's own, living, assembled
 * units take orders. List forms order each unit and are true if any took the order.
 */
public abstract strictfp class Director {

	public abstract World getWorld();

	/** The player ordering; null for a spectator. */
	public abstract Player getPlayer();

	/** True for a living unit of the player (assembled or not). */
	private boolean mine(Unit unit) {
		// The owner is compared by identity, so a null player, a neutral unit or another player's
		// unit all fail; unassembled units still pass, which enterCancel relies on.
		return unit != null && getPlayer() != null && unit.getOwner() == getPlayer() && !unit.isDestroyed();
	}

	private boolean own(Unit unit) {
		return mine(unit) && unit.isAssembled();
	}

	/** True for an own mobile unit, which takes moving orders. */
	private boolean mobile(Unit unit) {
		return own(unit) && !unit.isFixed();
	}

	/**
	 * Returns true only so it can close an && chain after a check; when the check is false,
	 * short-circuiting skips it and the unit keeps its old orders.
	 */
	private static boolean order(Unit unit, Position target, Position targetNext, Unit.Mode mode, boolean following) {
		unit.setTarget(target);
		unit.setTargetNext(targetNext);
		unit.setMode(mode);
		unit.setFollowing(following);
		return true;
	}

	/** A target on the unit, or (unit null) a point at its place. */
	private static Position at(Unit unit, Unit target) {
		// Called with (host, host) to aim at a unit, and with (unit, null) to record the unit's
		// present place as the point to come back to for patrols and repairs.
		return new Position(unit.getPosition().getX(), unit.getPosition().getY(), target);
	}

	public final boolean checkTarget(Unit unit) {
		return mobile(unit);
	}

	public final boolean checkTarget(UnitList units) {
		boolean done = false;
		for (int i = 0; i < units.size(); i++) {
			done |= checkTarget(units.get(i));
		}
		return done;
	}

	/** True if the unit can move to the map point. */
	public final boolean checkTarget(Unit unit, float x, float y) {
		return mobile(unit) && getWorld().getTerrain().canReach(unit, x, y);
	}

	public final boolean enterTarget(Unit unit, float x, float y) {
		return checkTarget(unit, x, y) && order(unit, new Position(x, y, null), null, Unit.Mode.MANUAL, false);
	}

	public final boolean enterTarget(UnitList units, float x, float y) {
		boolean done = false;
		for (int i = 0; i < units.size(); i++) {
			done |= enterTarget(units.get(i), x, y);
		}
		return done;
	}

	/**
	 * True if the unit can board or follow the own target unit, attack the enemy one (reachable or
	 * in range), or, as a capturer, take the enemy or neutral fixed one.
	 */
	public final boolean checkTarget(Unit unit, Unit target) {
		if (!mobile(unit) || target == null || target.isDestroyed() || !target.isAssembled()) {
			return false;
		}
		boolean reach = getWorld().getTerrain().canReach(unit, target);
		boolean enemy = getPlayer().isEnemy(target.getOwner());
		// A target that can host the unit, or that the unit can follow, needs only to be
		// reachable; capture and attack are then never considered, even for an enemy.
		if (target.canHost(unit) || unit.canFollow(target)) {
			return reach;
		}
		// Two alternatives: a capturer that can reach an enemy or ownerless fixed unit, or an
		// armed unit against an enemy it can reach or that lies within its type's range; with
		// range 6 and distance 5 the attack passes even when unreachable.
		return reach && unit.getType().isCapturer() && target.isFixed() && (enemy || target.getOwner() == null) || enemy
				&& unit.getType().isArmed() && (reach || unit.getPosition().distance(target.getPosition()) <= unit.getType().getRange());
	}

	public final boolean enterTarget(Unit unit, Unit target) {
		// Following is set only when the target cannot host the unit, so boarding wins when both
		// are possible.
		return checkTarget(unit, target)
				&& order(unit, at(target, target), null, Unit.Mode.MANUAL, !target.canHost(unit) && unit.canFollow(target));
	}

	public final boolean enterTarget(UnitList units, Unit target) {
		boolean done = false;
		for (int i = 0; i < units.size(); i++) {
			done |= enterTarget(units.get(i), target);
		}
		return done;
	}

	public final boolean checkPatrol(Unit unit) {
		return mobile(unit);
	}

	public final boolean checkPatrol(Unit unit, float x, float y) {
		return checkTarget(unit, x, y);
	}

	/** Patrols between the unit's place and the point. */
	public final boolean enterPatrol(Unit unit, float x, float y) {
		return checkPatrol(unit, x, y) && order(unit, new Position(x, y, null), at(unit, null), Unit.Mode.PATROL, false);
	}

	/** True if the unit can target the other unit without boarding it. */
	public final boolean checkPatrol(Unit unit, Unit target) {
		return checkTarget(unit, target) && !target.canHost(unit);
	}

	public final boolean enterPatrol(Unit unit, Unit target) {
		return checkPatrol(unit, target) && order(unit, at(target, target), at(unit, null), Unit.Mode.PATROL, false);
	}

	/** The nearest own fixed unit the damaged unit can reach and board; null if none. */
	private Unit repairer(Unit unit) {
		Unit best = null;
		// Only a mobile unit below its type's maximum strength searches; a unit at full strength
		// gets null, so checkRepair is false for it.
		if (mobile(unit) && unit.getStrength() < unit.getType().getMaxStrength()) {
			UnitList units = getWorld().getUnits();
			for (int i = 0; i < units.size(); i++) {
				Unit host = units.get(i);
				// Distance is compared before canReach, so the terrain is asked only about hosts
				// nearer than the best so far; the strict < keeps the earlier unit in the world
				// list on a tie.
				if (own(host) && host.isFixed() && host.canHost(unit) && (best == null || unit.getPosition().distance(host.getPosition())
						< unit.getPosition().distance(best.getPosition())) && getWorld().getTerrain().canReach(unit, host)) {
					best = host;
				}
			}
		}
		return best;
	}

	public final boolean checkRepair(Unit unit) {
		return repairer(unit) != null;
	}

	/** Sends the unit into the nearest own fixed unit that can host it, and back afterwards. */
	public final boolean enterRepair(Unit unit) {
		Unit host = repairer(unit);
		return host != null && order(unit, at(host, host), at(unit, null), Unit.Mode.REPAIR, false);
	}

	public final boolean enterRepair(UnitList units) {
		boolean done = false;
		for (int i = 0; i < units.size(); i++) {
			done |= enterRepair(units.get(i));
		}
		return done;
	}

	public final boolean checkAuto(Unit unit) {
		return mobile(unit);
	}

	/** Clears the orders; the world picks the unit's targets from now on. */
	public final boolean enterAuto(Unit unit) {
		return checkAuto(unit) && order(unit, null, null, Unit.Mode.AUTO, false);
	}

	/** Sets the unit and the units it hosts (and later hosts) on automatic. */
	public final boolean enterAutoHosted(Unit unit) {
		// Needs only an own unit of a hosting type, not a mobile one, so a fixed host qualifies;
		// the result is true even when it hosts nothing.
		if (!own(unit) || !unit.getType().canHost()) {
			return false;
		}
		unit.setHostedAuto(true);
		UnitList hosted = unit.getHostedUnits();
		for (int i = 0; i < hosted.size(); i++) {
			// enterAuto's own check skips hosted units that are not mobile, such as ones still in
			// production, and its result is ignored.
			enterAuto(hosted.get(i));
		}
		return true;
	}

	public final boolean enterAutoHosted(UnitList units) {
		boolean done = false;
		for (int i = 0; i < units.size(); i++) {
			done |= enterAutoHosted(units.get(i));
		}
		return done;
	}

	public final boolean checkStop(Unit unit) {
		return mobile(unit);
	}

	public final boolean enterStop(Unit unit) {
		// Clears both targets like enterAuto, but sets MANUAL instead of AUTO.
		return checkStop(unit) && order(unit, null, null, Unit.Mode.MANUAL, false);
	}

	public final boolean enterStop(UnitList units) {
		boolean done = false;
		for (int i = 0; i < units.size(); i++) {
			done |= enterStop(units.get(i));
		}
		return done;
	}

	/** Sets the rally point of an own fixed unit that hosts units. */
	public final boolean enterRally(Unit unit, float x, float y) {
		if (!own(unit) || !unit.isFixed() || !unit.getType().canHost() || !getWorld().getTerrain().isValid(x, y)) {
			return false;
		}
		unit.setRallyPoint(new Position(x, y, null));
		return true;
	}

	/** Clears the rally point; false if there was none. */
	public final boolean enterUnRally(Unit unit) {
		if (!own(unit) || !unit.hasRallyPoint()) {
			return false;
		}
		unit.setRallyPoint(null);
		return true;
	}

	/** Moves the own mobile units into the squad, out of any other. */
	public final boolean enterSquad(Squad squad, UnitList units) {
		boolean done = false;
		for (int i = 0; i < units.size(); i++) {
			Unit unit = units.get(i);
			// A null squad makes every unit fail; a unit already in the squad counts as done
			// without being added again, so the squad's list holds each unit once.
			if (squad != null && mobile(unit)) {
				if (unit.getSquad() != squad) {
					// Leaving the old squad first keeps a unit in at most one squad's list and
					// keeps getSquad in step with that list.
					enterUnSquad(unit);
					squad.getUnits().add(unit);
					unit.setSquad(squad);
				}
				done = true;
			}
		}
		return done;
	}

	/** Moves the units into the player's first empty squad; returns it, null if none took them. */
	public final Squad enterSquad(UnitList units) {
		// Stops at the first empty squad: if none of the units join it, null is returned without
		// trying later empty squads.
		for (int i = 0; getPlayer() != null && i < getPlayer().getSquads().size(); i++) {
			Squad squad = getPlayer().getSquads().get(i);
			if (squad.getUnits().isEmpty()) {
				return enterSquad(squad, units) ? squad : null;
			}
		}
		return null;
	}

	public final boolean enterUnSquad(Unit unit) {
		if (!own(unit) || unit.getSquad() == null) {
			return false;
		}
		unit.getSquad().getUnits().remove(unit);
		unit.setSquad(null);
		return true;
	}

	public final boolean enterUnSquad(UnitList units) {
		boolean done = false;
		for (int i = 0; i < units.size(); i++) {
			done |= enterUnSquad(units.get(i));
		}
		return done;
	}

	/** Pays for the type and starts building it inside the own fixed unit, if it makes it and has room. */
	public final boolean enterBuild(Unit host, UnitType type) {
		// Refused when the host cannot produce the type, the player has less money than the cost,
		// or the hosted list has reached capacity; units still in production count, so capacity 3
		// with 3 hosted refuses.
		if (!own(host) || !host.isFixed() || !host.getType().getProductionCapabilities().contains(type)
				|| getPlayer().getMoney() < type.getCost() || host.getHostedUnits().size() >= host.getType().getHostCapacity()) {
			return false;
		}
		getPlayer().setMoney(getPlayer().getMoney() - type.getCost());
		// The new unit sits at the host's place with the host attached and stays unassembled, so
		// own and mobile reject it until something sets it assembled.
		Unit unit = new Unit(getWorld().nextId(), type, getPlayer(), at(host, host));
		unit.setAssembled(false);
		host.getHostedUnits().add(unit);
		getWorld().addUnit(unit);
		return true;
	}

	/** Refunds and removes an own unit still in production. */
	public final boolean enterCancel(Unit unit) {
		// Uses mine rather than own because only an unassembled unit may be cancelled; the
		// world-membership test stops a second cancel from refunding twice.
		if (!mine(unit) || unit.isAssembled() || !getWorld().getUnits().contains(unit)) {
			return false;
		}
		getPlayer().setMoney(getPlayer().getMoney() + unit.getType().getCost());
		getWorld().removeUnit(unit);
		return true;
	}

}
