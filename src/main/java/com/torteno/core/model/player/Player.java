package com.torteno.core.model.player;

import java.io.Serializable;

import com.torteno.core.model.element.UnitTypeList;

/**
 * A player of the game, owning a nation, an optional team, money, squads and detection data.
 */
public final strictfp class Player implements Serializable {

	/**
	 * Creates a new player with the given attributes. The type is left unset, the player is alive
	 * and gets empty squads and a new stat.
	 */
	public static Player create(int id, Nation nation, Team team, long money, long income, 
			boolean explore, boolean fogOfWar, UnitTypeList buildCapabilities, Detection detection) {
		// Account and delay start at 0. Every player gets its own SquadList holding
		// SquadList.MAX_SIZE empty squads, so squads are never shared between players.
		Player player = new Player();
		player.setId(id);
		player.setType(null);
		player.setAccount(0);
		player.setAlive(true);
		player.setNation(nation);
		player.setTeam(team);
		player.setMoney(money);
		player.setIncome(income);
		player.setBuildCapabilities(buildCapabilities);
		player.setDetection(detection);
		player.setSquads(new SquadList());
		player.setExplore(explore);
		player.setFogOfWar(fogOfWar);
		player.setDelay(0);
		player.setStat(new Stat());
		return player;
	}
	
	/** Player ID. */
	private int id;
	
	/** Player type. Null if not set. */
	private PlayerType playerType;
	
	/** Account that manages the player. */
	private long account;
	
	/** Alive / dead. */
	private boolean alive;
	
	/** Nation of the player */ 
	private Nation nation;
	
	/** Team of the player. Null for no team. */
	private Team team;
	
	/** Money of the player. */
	private long money;
	
	/** Income of the player. */
	private long income;
	
	/** Build capabilities of the player. */
	private UnitTypeList buildCapabilities;
	
	/** Detection. Contains information for detecting, for example detecting units on a
	 * map. */ 
	private Detection detection;
	
	/** Squads of the player. */
	private SquadList squads;
	
	private boolean explore;
	
	private boolean fogOfWar;
	
	/** Delay of the player. */ 
	private int delay;
	
	/** Stat of this player. */ 
	private Stat stat;
	
	/**
	 * Fields keep Java defaults here: references are null and alive is false. A player built this
	 * way has no nation, so getName and toString throw until setNation is called.
	 */
	public Player() {
	}

	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * Returns the type of the player. Null if no type has been set.
	 */
	public final PlayerType getType() {
		return playerType;
	}
	
	/**
	 * Sets the player type.
	 */
	public final void setType(PlayerType playerType) {
		this.playerType = playerType;
	}
	
	/**
	 * Returns the account that manages the player.
	 */
	public final long getAccount() {
		return account;
	}
	
	/**
	 * Sets the account that manages the player.
	 */
	public final void setAccount(long account) {
		this.account = account;
	}
	
	/**
	 * Returns whether the player is alive or not.
	 */
	public final boolean isAlive() {
		return alive;
	}
	
	/**
	 * Kills or resurrects a player.
	 */
	public final void setAlive(boolean alive) {
		this.alive = alive;
	}
	
	/**
	 * Returns the player's nation.
	 */
	public final Nation getNation() {
		return nation;
	}
	
	/**
	 * Sets the player's nation.
	 */
	public final void setNation(Nation nation) {
		this.nation = nation;
	}
	
	/**
	 * Returns the player's team. If the player has not been set to a team the team value will be null.
	 */
	public final Team getTeam() {
		return team;
	}
	
	/**
	 * Sets the player's team. Set the value to null for no team.
	 */
	public final void setTeam(Team team) {
		this.team = team;
	}

	/**
	 * Returns whether this player is an enemy to another player. A null player is never an enemy;
	 * without a team every other player is an enemy.
	 */
	public final boolean isEnemy(Player player) {
		// Teams are compared by reference. A player is never its own enemy, and null is never an
		// enemy. Two players are allies only if both have the same non-null team. A player without
		// a team is hostile to everyone else, and everyone else is hostile to it.
		return this != player && player != null && (this.team == null || this.team != player.getTeam());
	}

	public final long getMoney() {
		return money;
	}
	
	/**
	 * Sets the player's money.
	 */
	public final void setMoney(long money) {
		this.money = money;
	}
	
	/**
	 * Returns the player's build capabilities.
	 */
	public final UnitTypeList getBuildCapabilities() {
		return buildCapabilities;
	}
	
	/**
	 * Sets the player's build capabilities.
	 */
	public final void setBuildCapabilities(UnitTypeList buildCapabilities) {
		this.buildCapabilities = buildCapabilities;
	}
	
	/**
	 * Returns the player's detection instance that contains information for detecing specific things, 
	 * for example units on a map.
	 */
	public final Detection getDetection() {
		return detection;
	}
	
	/**
	 * Sets the detection instance into the player.
	 */
	public final void setDetection(Detection detection) {
		this.detection = detection;
	}
	
	/**
	 * Returns the squads of the player.
	 */
	public SquadList getSquads() {
		return squads;
	}
	
	public void setSquads(SquadList squads) {
		this.squads = squads;
	}
	
	/** Returns the player's name, which is the name of the nation. */
	public final String getName() {
		// Throws a NullPointerException while no nation is set.
		return nation.getName();
	}
	
	@Override
	public final String toString() {
		return nation.getName();
	}

	/**
	 * Returns the player's income.
	 */
	public long getIncome() {
		return income;
	}

	public void setIncome(long income) {
		this.income = income;
	}

	public final boolean isExplore() {
		return explore;
	}
	
	public final void setExplore(boolean explore) {
		this.explore = explore;
	}
	
	public final boolean isFogOfWar() {
		return fogOfWar;
	}
	
	public final void setFogOfWar(boolean fogOfWar) {
		this.fogOfWar = fogOfWar;
	}

	/**
	 * Returns the delay of the player.
	 */
	public final int getDelay() {
		return delay;
	}
	
	/**
	 * Sets the delay of the player.
	 */
	public final void setDelay(int delay) {
		this.delay = delay;
	}
	
	/**
	 * Returns the stat of this player.
	 */
	public Stat getStat() {
		return stat;
	}
	
	public void setStat(Stat stat) {
		this.stat = stat;
	}
	
}
