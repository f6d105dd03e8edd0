/*
 * Holds the per-unit values of the simulation: type, owner, mode, position and targets, health,
 * fuel, experience, production progress, combat state and hosted units. The constructor starts a
 * unit as assembled and manual, so a unit in production needs setAssembled(false) afterwards.
 * canFollow and canHost are the only rules in this class; they compare owners by identity and take
 * host limits from the type. A rally point and its Flag are always replaced together.
 */
package com.torteno.core.model.element;

import com.torteno.core.model.player.Player;
import com.torteno.core.model.player.Squad;
import com.torteno.core.model.terrain.Position;

/**
 * A unit on the map: fixed (bases, factories, flags) or mobile. Its position's unit is the host
 * it sits in; its target's unit is the unit it moves to, attacks, boards or follows.
 */
public final strictfp class Unit extends Comp {

	private static final long serialVersionUID = 1L;

	/** How a unit acts: on orders, patrolling, going to repair, or on its own. */
	public enum Mode {
		MANUAL, PATROL, REPAIR, AUTO;
	}

	private final int id;
	private final UnitType type;
	private Player owner;
	private Mode mode;
	private final Position position;
	/**
	 * null means there is no order; hasTarget tests exactly this.
	 */
	private Position target;
	private Position targetNext;
	private boolean following;
	/**
	 * setStrength stores any value as given, and no bound is applied here; the same holds for
	 * setFuel.
	 */
	private int strength;
	private float fuel;
	private int stars;
	private Squad squad;
	private boolean assembled;
	private float progress;
	private boolean destroyed;
	private Explosion explosion;
	private Projectile projectile;
	private float distance;
	private float reload;
	private Position rallyPoint;
	private Flag rallyFlag;
	private final UnitList hostedUnits;
	private boolean hostedAuto;

	/**
	 * Strength and fuel start at the type's maxima, so a type with unlimited fuel (0) starts with
	 * fuel 0.
	 */
	public Unit(int id, UnitType type, Player owner, Position position) {
		this.id = id;
		this.type = type;
		this.owner = owner;
		this.mode = Mode.MANUAL;
		this.position = position;
		this.strength = type.getMaxStrength();
		this.fuel = type.getMaxFuel();
		this.assembled = true;
		// The capacity only sets the list's initial size; canHost enforces the actual limit, not
		// the list.
		this.hostedUnits = new UnitList(type.getHostCapacity());
	}

	public final int getId() {
		return id;
	}

	public final UnitType getType() {
		return type;
	}

	public final boolean isFixed() {
		return type.isFixed();
	}

	public final boolean isCommando() {
		return type.isCommando();
	}

	/** The owner; null for a neutral fixed unit. Mobile units always have one. */
	public final Player getOwner() {
		return owner;
	}

	public final void setOwner(Player owner) {
		this.owner = owner;
	}

	public final Mode getMode() {
		return mode;
	}

	public final void setMode(Mode mode) {
		this.mode = mode;
	}

	public final Position getPosition() {
		return position;
	}

	/** The current target, null if none. */
	public final Position getTarget() {
		return target;
	}

	public final void setTarget(Position target) {
		this.target = target;
	}

	public final boolean hasTarget() {
		return target != null;
	}

	/** The place patrol and repair return to, null if none. */
	public final Position getTargetNext() {
		return targetNext;
	}

	public final void setTargetNext(Position targetNext) {
		this.targetNext = targetNext;
	}

	public final boolean isFollowing() {
		return following;
	}

	public final void setFollowing(boolean following) {
		this.following = following;
	}

	/** True if the other unit is an own mobile unit this unit can move along with. */
	public final boolean canFollow(Unit unit) {
		// The two units must be distinct and both mobile, and they must share the same owner
		// object.
		return unit != this && !unit.isFixed() && !isFixed() && unit.owner == owner;
	}

	/** True if this unit can take the other unit aboard now; only a fixed unit takes a carrier. */
	public final boolean canHost(Unit unit) {
		// The terms in order: it is not this unit; the guest is mobile; a guest that can itself
		// host goes only into a fixed host; this type accepts the guest's mobility; the owners are
		// the same; and there is a free slot or the guest is already aboard. So a full capacity-4
		// transport returns true for one of its own four passengers but false for a fifth unit.
		return unit != this && !unit.isFixed() && (type.isFixed() || !unit.type.canHost()) && type.canHost(unit.type.getMobility())
				&& unit.owner == owner && (hostedUnits.size() < type.getHostCapacity() || hostedUnits.contains(unit));
	}

	public final int getStrength() {
		return strength;
	}

	public final void setStrength(int strength) {
		this.strength = strength;
	}

	public final float getFuel() {
		return fuel;
	}

	public final void setFuel(float fuel) {
		this.fuel = fuel;
	}

	/** Veteran stars, 0 to 3. */
	public final int getStars() {
		return stars;
	}

	public final void setStars(int stars) {
		this.stars = stars;
	}

	public final Squad getSquad() {
		return squad;
	}

	public final void setSquad(Squad squad) {
		this.squad = squad;
	}

	/** False while the unit is still in production. */
	public final boolean isAssembled() {
		return assembled;
	}

	public final void setAssembled(boolean assembled) {
		this.assembled = assembled;
	}

	/** Seconds of production done. */
	public final float getProgress() {
		return progress;
	}

	public final void setProgress(float progress) {
		this.progress = progress;
	}

	public final boolean isDestroyed() {
		return destroyed;
	}

	/**
	 * destroyed and explosion are separate fields, and setting one never changes the other.
	 */
	public final void setDestroyed(boolean destroyed) {
		this.destroyed = destroyed;
	}

	public final boolean hasExplosion() {
		return explosion != null;
	}

	public final Explosion getExplosion() {
		return explosion;
	}

	public final void setExplosion(Explosion explosion) {
		this.explosion = explosion;
	}

	public final boolean hasProjectile() {
		return projectile != null;
	}

	/** The current shot, null if none. */
	public final Projectile getProjectile() {
		return projectile;
	}

	public final void setProjectile(Projectile projectile) {
		this.projectile = projectile;
	}

	/** Distance travelled, for the movement animation. */
	public final float getDistance() {
		return distance;
	}

	public final void setDistance(float distance) {
		this.distance = distance;
	}

	/** Seconds until the weapon is loaded. */
	public final float getReload() {
		return reload;
	}

	public final void setReload(float reload) {
		this.reload = reload;
	}

	public final boolean hasRallyPoint() {
		return rallyPoint != null;
	}

	public final Position getRallyPoint() {
		return rallyPoint;
	}

	public final Flag getRallyFlag() {
		return rallyFlag;
	}

	/** Sets the rally point and its flag; null clears both. */
	public final void setRallyPoint(Position rallyPoint) {
		// A new Flag is created on every call, even for the same point, so the flag returned by
		// getRallyFlag changes identity each time.
		this.rallyPoint = rallyPoint;
		this.rallyFlag = rallyPoint != null ? new Flag(rallyPoint) : null;
	}

	/** The units aboard, including units in production. */
	public final UnitList getHostedUnits() {
		return hostedUnits;
	}

	/** True if hosted units (and later products) act on their own. */
	public final boolean isHostedAuto() {
		return hostedAuto;
	}

	public final void setHostedAuto(boolean hostedAuto) {
		this.hostedAuto = hostedAuto;
	}

	@Override
	final float getDepth() {
		// This uses the same x + y rule as Flag and Site, so components with equal sums tie and
		// CompList keeps them in insertion order.
		return position.getX() + position.getY();
	}

}
