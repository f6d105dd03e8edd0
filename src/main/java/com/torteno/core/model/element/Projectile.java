/*
 * Carries the state of one shot in flight: its target, its kind, where it is and its direction,
 * plus the puffs it has left and the time of the last puff. Only distance and exhaustTime can be
 * reassigned. The coordinate, direction and exhaust list are fixed references set at construction.
 */
package com.torteno.core.model.element;

import java.io.Serializable;

import com.torteno.core.model.terrain.Vector;

/**
 * A shot flying from the unit that fired it to its target unit.
 */
public final strictfp class Projectile implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Unit target;
	private final ProjectileType type;
	private final Vector coordinate;
	private final Vector direction;
	private final ExhaustList exhausts;
	private float distance;
	/**
	 * This stays at 0 until setExhaustTime records a puff time.
	 */
	private float exhaustTime;

	public Projectile(Unit target, ProjectileType type, Vector coordinate) {
		this.target = target;
		this.type = type;
		this.coordinate = coordinate;
		// Each shot gets its own direction vector and exhaust list, so no two projectiles share
		// them.
		this.direction = new Vector();
		this.exhausts = new ExhaustList();
	}

	/** The unit aimed at; null where none. */
	public final Unit getTarget() {
		return target;
	}

	public final ProjectileType getType() {
		return type;
	}

	public final Vector getCoordinate() {
		return coordinate;
	}

	public final Vector getDirection() {
		return direction;
	}

	/** The distance flown so far. */
	public final float getDistance() {
		return distance;
	}

	public final void setDistance(float distance) {
		this.distance = distance;
	}

	public final ExhaustList getExhausts() {
		return exhausts;
	}

	/** World time of the last exhaust puff. */
	public final float getExhaustTime() {
		return exhaustTime;
	}

	public final void setExhaustTime(float exhaustTime) {
		this.exhaustTime = exhaustTime;
	}

}
