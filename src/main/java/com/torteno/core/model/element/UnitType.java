/*
 * Builds a fixed description of a unit kind from a map of setup strings, with a default for every
 * missing key; only builder and the contents of the production list change later. Numbers are
 * parsed as floats and truncated where the field is an int. Hosted mobilities become one boolean
 * per Mobility ordinal, which canHost(Mobility) reads back. Values such as isArmed, isIncome,
 * canHost and isLimitedFuel are computed from these fields on each call.
 */
package com.torteno.core.model.element;

import java.io.Serializable;
import java.util.Map;

/**
 * A kind of unit with its flags and numbers, read from the setup. Each type is one shared
 * instance, so types compare by identity.
 */
public final strictfp class UnitType implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final Mobility mobility;
	private final Level level;
	private final boolean fixed, capturer, commando, truck;
	private final int maxStrength;
	private final float maxFuel;
	private final float speed, sight, range, reload, buildTime, height;
	private final int damage, cost, income, hostCapacity;
	private final ProjectileType projectileType;
	private final boolean[] hostedMobilities;
	private final UnitTypeList productionCapabilities;
	private UnitType builder;

	/**
	 * Creates a type from its setup values: mobility, level, strength, fuel (0 = unlimited),
	 * speed, sight, range, damage, reload, projectile, cost, build (seconds), income, height,
	 * capacity, hosts (mobilities, comma separated) and the flags fixed, capturer, commando and
	 * truck.
	 */
	public UnitType(String name, Map<String, String> values) {
		this.name = name;
		// An unknown name makes Enum.valueOf throw IllegalArgumentException, so a bad setup fails
		// during construction.
		this.mobility = Mobility.valueOf(text(values, "mobility", "GROUND"));
		this.level = Level.valueOf(text(values, "level", "BASE"));
		// Each flag depends only on its key being present; any value, even "false", turns the flag
		// on.
		this.fixed = values.containsKey("fixed");
		this.capturer = values.containsKey("capturer");
		this.commando = values.containsKey("commando");
		this.truck = values.containsKey("truck");
		// The cast truncates, so a strength of "250.9" becomes 250.
		this.maxStrength = (int)number(values, "strength", 1000);
		// The default 0 means unlimited fuel, which isLimitedFuel reports as false.
		this.maxFuel = number(values, "fuel", 0);
		this.speed = number(values, "speed", 0);
		this.sight = number(values, "sight", 3);
		this.range = number(values, "range", 0);
		this.damage = (int)number(values, "damage", 0);
		this.reload = number(values, "reload", 1);
		this.cost = (int)number(values, "cost", 0);
		this.buildTime = number(values, "build", 10);
		this.income = (int)number(values, "income", 0);
		this.height = number(values, "height", 0.5f);
		this.hostCapacity = (int)number(values, "capacity", 0);
		String projectile = values.get("projectile");
		this.projectileType = projectile != null ? ProjectileType.valueOf(projectile) : null;
		this.hostedMobilities = new boolean[Mobility.values().length];
		// Splitting the empty default gives one empty element, which the length check skips.
		// "GROUND,AMPHIBIAN" marks ordinals 0 and 3. Entries are not trimmed, so a space after a
		// comma reaches valueOf as part of the name.
		String[] hosts = text(values, "hosts", "").split(",");
		for (int i = 0; i < hosts.length; i++) {
			if (hosts[i].length() > 0) {
				hostedMobilities[Mobility.valueOf(hosts[i]).ordinal()] = true;
			}
		}
		// The list starts empty and is filled by callers through getProductionCapabilities.
		this.productionCapabilities = new UnitTypeList();
	}

	private static String text(Map<String, String> values, String key, String otherwise) {
		String value = values.get(key);
		return value != null ? value : otherwise;
	}

	private static float number(Map<String, String> values, String key, float otherwise) {
		String value = values.get(key);
		// Float.parseFloat throws NumberFormatException for text that is not a number.
		return value != null ? Float.parseFloat(value) : otherwise;
	}

	public final String getName() {
		return name;
	}

	public final Mobility getMobility() {
		return mobility;
	}

	public final Level getLevel() {
		return level;
	}

	public final boolean isFixed() {
		return fixed;
	}

	public final boolean isCapturer() {
		return capturer;
	}

	public final boolean isCommando() {
		return commando;
	}

	/** True for the truck an escort goal is about. */
	public final boolean isTruck() {
		return truck;
	}

	public final int getMaxStrength() {
		return maxStrength;
	}

	public final boolean isLimitedFuel() {
		return maxFuel > 0;
	}

	public final float getMaxFuel() {
		return maxFuel;
	}

	/** Tiles per second. */
	public final float getSpeed() {
		return speed;
	}

	/** Sight radius in tiles. */
	public final float getSight() {
		return sight;
	}

	/** Weapon range in tiles. */
	public final float getRange() {
		return range;
	}

	public final int getDamage() {
		return damage;
	}

	/** Seconds between two shots. */
	public final float getReload() {
		return reload;
	}

	/** True for types with a weapon that does damage. */
	public final boolean isArmed() {
		// A type needs both a projectile and positive damage to be armed, so a projectile with
		// damage 0 counts as unarmed.
		return projectileType != null && damage > 0;
	}

	/** The projectile fired, null for types without a weapon. */
	public final ProjectileType getProjectileType() {
		return projectileType;
	}

	public final int getCost() {
		return cost;
	}

	/** Seconds to build. */
	public final float getBuildTime() {
		return buildTime;
	}

	public final boolean isIncome() {
		return income > 0;
	}

	/** Money paid to the owner every income period. */
	public final int getIncome() {
		return income;
	}

	/** Sprite height in height units. */
	public final float getHeight() {
		return height;
	}

	public final boolean canHost() {
		return hostCapacity > 0;
	}

	public final int getHostCapacity() {
		return hostCapacity;
	}

	/** True if units of the given mobility can be hosted. */
	public final boolean canHost(Mobility mobility) {
		// The lookup is by ordinal and relies on the constructor's array having one slot per
		// Mobility value.
		return hostedMobilities[mobility.ordinal()];
	}

	public final UnitTypeList getProductionCapabilities() {
		return productionCapabilities;
	}

	/** The fixed type that builds this type, null if none. */
	public final UnitType getBuilder() {
		return builder;
	}

	public final void setBuilder(UnitType builder) {
		this.builder = builder;
	}

}
