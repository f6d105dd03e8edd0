/*
 * Holds one flock of birds as a type, a starting coordinate and a fixed heading, plus a flown
 * distance that drives the wing animation. Only the distance can change after construction.
 */
package com.torteno.core.model.element;

import java.io.Serializable;

import com.torteno.core.model.terrain.Vector;

/**
 * A flock of birds flying over the map.
 */
public final strictfp class Bird implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The kinds of birds: sparrows over land, seagulls over water. */
	public enum Type {
		SPARROWS, SEAGULLS;
	}

	private final Type type;
	private final Vector coordinate;
	/**
	 * This is the only mutable field; it starts at 0 and changes only through setDistance.
	 */
	private float distance;
	/**
	 * The heading is final, so a flock keeps the same heading for its whole life.
	 */
	private final float angle;

	public Bird(Type type, Vector coordinate, float angle) {
		this.type = type;
		this.coordinate = coordinate;
		this.angle = angle;
	}

	public final Type getType() {
		return type;
	}

	public final Vector getCoordinate() {
		return coordinate;
	}

	/** The distance flown, which animates the wings. */
	public final float getDistance() {
		return distance;
	}

	public final void setDistance(float distance) {
		this.distance = distance;
	}

	/** The heading in radians. */
	public final float getAngle() {
		return angle;
	}

}
