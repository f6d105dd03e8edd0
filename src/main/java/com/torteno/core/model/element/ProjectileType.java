/*
 * Each constant fixes a sound tag, a speed in tiles per second and an exhaust interval. An
 * interval of 0 means no puffs, so hasExhausts is true only for MISSILE and TORPEDO.
 */
package com.torteno.core.model.element;

/**
 * The kinds of projectiles with their sound tag, speed (tiles per second) and exhausts.
 */
public enum ProjectileType {
	BULLETS("bullets", 24f, 0f),
	SHELL("shell", 12f, 0f),
	/**
	 * The interval of 0.05 seconds means 20 puffs per second of flight.
	 */
	MISSILE("missile", 8f, 0.05f),
	CANNONBALL("cannonball", 10f, 0f),
	TORPEDO("torpedo", 4f, 0.15f);

	private final String tag;
	private final float speed;
	private final float exhaustInterval;

	private ProjectileType(String tag, float speed, float exhaustInterval) {
		this.tag = tag;
		this.speed = speed;
		this.exhaustInterval = exhaustInterval;
	}

	public final String getTag() {
		return tag;
	}

	public final float getSpeed() {
		return speed;
	}

	public final boolean hasExhausts() {
		return exhaustInterval > 0f;
	}

	/** Seconds between two exhaust puffs. */
	public final float getExhaustInterval() {
		return exhaustInterval;
	}

}
