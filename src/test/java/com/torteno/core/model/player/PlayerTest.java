/*
 * Checks Detection's node grid and how Player and PlayerList handle teams, enemies and alive
 * counts, using players built by player(...) with a 4 × 3 Detection.
 */
package com.torteno.core.model.player;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PlayerTest {

	private static Player player(int id, Team team) {
		return Player.create(id, new Nation(id, "N" + id, "n" + id), team, 0, 0, false, false, null, new Detection(4, 3));
	}

	@Test
	void detectionNodeGrid() {
		Detection detection = new Detection(4, 3);
		detection.setVisible(3, 2, true);
		assertTrue(detection.isVisibleNode(4, 3) && detection.isVisibleNode(3, 2));
		assertFalse(detection.isVisibleNode(2, 2));
		assertTrue(detection.isVisible(2, 1));
		assertFalse(detection.isVisible(1, 0));
		detection.setExplored(true);
		assertTrue(detection.isExploredNode(0, 0) && detection.isExploredNode(4, 3));
	}

	@Test
	void teamsAndEnemies() {
		// A player without a team is an enemy of everyone, and no player is an enemy of itself or
		// of null; a and b share ALPHA, so alive groups drop from 2 to 1 when c, the only BRAVO
		// player, dies.
		Player a = player(0, Team.ALPHA), b = player(1, Team.ALPHA), c = player(2, Team.BRAVO), d = player(3, null);
		assertFalse(a.isEnemy(b));
		assertTrue(a.isEnemy(c));
		assertTrue(d.isEnemy(a) && a.isEnemy(d));
		assertFalse(a.isEnemy(a) || a.isEnemy(null));
		PlayerList players = new PlayerList();
		players.add(a);
		players.add(b);
		players.add(c);
		assertEquals(2, players.getAliveGroupCount());
		c.setAlive(false);
		assertEquals(1, players.getAliveGroupCount());
		assertEquals(2, players.getAlivePlayerCount());
		assertSame(b, players.find(1));
		assertNull(players.find(7));
	}

}
