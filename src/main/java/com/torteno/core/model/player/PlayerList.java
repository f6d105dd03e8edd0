package com.torteno.core.model.player;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A collection for players. The list allows access by player id.
 */
public final class PlayerList extends ArrayList<Player> {
	
	public PlayerList() {
	}
	
	public PlayerList(Collection<Player> c) {
		super(c);
	}
	
	/**
	 * Returns the number of active (alive) players.
	 */
	public final int getAlivePlayerCount() {
		int alive = 0;
		for (int i = 0; i < size(); i++) {
			if (get(i).isAlive()) {
				alive++;
			}
		}
		return alive;
	}
	
	/**
	 * Returns whether the game is played in teams. This is the case if the first player has
	 * a team assigned.
	 */
	public final boolean hasTeams() {
		// Only the first player is consulted. An empty list counts as having no teams.
		return size() > 0 ? get(0).getTeam() != null : false;
	}
	
	/**
	 * Returns the number of teams which are currently alive.
	 */
	public final int getAliveTeamCount() {
		int alive = 0, aliveBits = 0;
		for (int i = 0; i < size(); i++) {
			if (get(i).isAlive()) {
				Team team = get(i).getTeam();
				if (team != null) {
					// Each alive team sets the bit at its ordinal, so a team shared by several
					// players counts once. For example, alive teams with ordinals 0 and 2 give
					// 0b101, which counts as 2. An int holds 32 bits, so this counts correctly for
					// at most 32 Team constants. Players without a team are not counted.
					aliveBits |= 1 << team.ordinal();
				}
			}
		}
		for (int i = 0; i < Team.values().length; i++) {
			if ((aliveBits & 1) != 0) {
				alive++;
			}
			aliveBits >>= 1;
		}
		return alive;
	}
	
	/**
	 * Returns the number of player or team groups that are currently alive.
	 */
	public final int getAliveGroupCount() {
		// The team mode is taken from the first player only.
		return hasTeams() ? getAliveTeamCount() : getAlivePlayerCount();
	}
	
	/**
	 * Linear search for the player id. Starting at 0, the player with the matching 
	 * ID will be returned. If no player has the ID provided the method returns null.
	 */
	public Player find(int id) {
		for (int i = 0; i < size(); i++) {
			if (get(i).getId() == id) {
				return get(i);
			}
		}
		return null;
	}
	
}
