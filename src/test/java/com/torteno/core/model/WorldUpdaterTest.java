/*
 * Checks WorldUpdater.update on small all-ground maps with two human players. Each test builds a
 * world with world(...), places units with add(...), gives orders or a goal, then calls run(...),
 * which steps the world in fixed DT slices while the anonymous listener appends one name per event
 * to events. Assertions read positions, owners, stats, money, detection and goal victors, and
 * count(...) tallies events by name. Calling world(...) again replaces world, p1 and p2, so a test
 * can play a second scenario on fresh state, but events keeps counting across both.
 */
package com.torteno.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.torteno.core.model.element.Mobility;
import com.torteno.core.model.element.Unit;
import com.torteno.core.model.element.UnitType;
import com.torteno.core.model.element.UnitTypeList;
import com.torteno.core.model.option.CaptureFlagGoal;
import com.torteno.core.model.option.EscortGoal;
import com.torteno.core.model.option.Goal;
import com.torteno.core.model.player.Detection;
import com.torteno.core.model.player.Nation;
import com.torteno.core.model.player.NationList;
import com.torteno.core.model.player.Player;
import com.torteno.core.model.player.PlayerList;
import com.torteno.core.model.player.PlayerType;
import com.torteno.core.model.setup.Setup;
import com.torteno.core.model.terrain.Location;
import com.torteno.core.model.terrain.Position;
import com.torteno.core.model.terrain.Terrain;

class WorldUpdaterTest {

	/**
	 * Step length in seconds; run turns a duration into Math.round(seconds / DT) updates, so
	 * run(1f) is 8 updates and run(9.875f) is 79.
	 */
	private static final float DT = 0.125f;
	/**
	 * Each type is built from alternating key and value strings; keys such as fixed are given an
	 * empty value.
	 */
	private static final UnitType BASE = type("base", "fixed", "", "capacity", "4", "hosts", "GROUND", "income", "50");
	private static final UnitType FLAG = type("flag", "fixed", "");
	/**
	 * TANK's 300 damage against TRUCK's 500 strength takes two hits, 300 and then the remaining
	 * 200, which is why attackDestroysTarget expects 500 damage in total rather than 600.
	 */
	private static final UnitType TANK = type("tank", "speed", "2", "range", "3", "damage", "300", "projectile", "SHELL", "sight", "4");
	private static final UnitType SOLDIER = type("soldier", "speed", "1", "capturer", "", "build", "2");
	private static final UnitType TRUCK = type("truck", "speed", "1", "truck", "", "strength", "500");

	private World world;
	private Player p1, p2;
	private final List<String> events = new ArrayList<String>();
	private final WorldListener listener = new WorldListener() {
		public void handlePlayerEliminated(Player player) { events.add("eliminated"); }
		public void handleUnitConstructed(Unit unit) { events.add("constructed"); }
		public void handleUnitCaptured(Unit unit) { events.add("captured"); }
		public void handleUnitDestroyed(Unit unit, Player attacker, Player previousOwner) { events.add("destroyed"); }
		public void handleUnitAttacked(Unit unit, Player attacker) { events.add("attacked"); }
		public void handleProjectile(Unit unit) { events.add("projectile"); }
		public void handleFlagTaken(Player player) { events.add("flagTaken"); }
		public void handleFlagLost(Player player) { events.add("flagLost"); }
		public void handleIncome() { events.add("income"); }
	};

	private static UnitType type(String name, String... pairs) {
		Map<String, String> values = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put(pairs[i], pairs[i + 1]);
		}
		return new UnitType(name, values);
	}

	/** An all-ground world of two players. */
	private void world(int width, int height, boolean fog) {
		// A width × height tile map has (width + 1) × (height + 1) corner nodes, and index i maps
		// to node (i % (width + 1), i / (width + 1)); with width 8, index 9 is node (0, 1).
		Terrain terrain = new Terrain(width, height);
		for (int i = 0; i < (width + 1) * (height + 1); i++) {
			terrain.setGroundNode(i % (width + 1), i / (width + 1), true);
		}
		p1 = player(1, width, height, fog);
		p2 = player(2, width, height, fog);
		UnitTypeList types = new UnitTypeList();
		types.addAll(Arrays.asList(BASE, FLAG, TANK, SOLDIER, TRUCK));
		world = new World(new Setup(new NationList(), types), terrain, new PlayerList(Arrays.asList(p1, p2)));
	}

	private static Player player(int id, int width, int height, boolean fog) {
		Player player = Player.create(id, new Nation(id, "N" + id, "n" + id), null, 0, 0, fog, fog, new UnitTypeList(), new Detection(width, height));
		player.setType(PlayerType.HUMAN);
		return player;
	}

	private Unit add(UnitType type, Player owner, float x, float y) {
		Unit unit = new Unit(world.nextId(), type, owner, new Position(x, y, null));
		world.addUnit(unit);
		return unit;
	}

	private void run(float seconds) {
		for (int i = 0; i < Math.round(seconds / DT); i++) {
			WorldUpdater.update(world, listener, DT);
		}
	}

	private int count(String event) {
		return Collections.frequency(events, event);
	}

	@Test
	void unitWalksAroundWaterAndStops() {
		world(8, 5, false);
		// Nodes in columns 3 to 5 of rows 0 to 4 become water while row 5 stays ground, so the
		// straight 5-tile line is blocked and the test expects a detour longer than 8.
		for (int y = 0; y < 5; y++) {
			for (int x = 3; x < 6; x++) {
				world.getTerrain().setGroundNode(x, y, false);
			}
		}
		Unit tank = add(TANK, p1, 1.5f, 1.5f);
		tank.setTarget(new Position(6.5f, 1.5f, null));
		for (int i = 0; i < 100; i++) {
			run(DT);
			assertFalse(world.getTerrain().isWater(tank.getPosition()));
		}
		assertNull(tank.getTarget());
		assertTrue(tank.getPosition().distance(6.5f, 1.5f) < 0.1f);
		assertTrue(tank.getDistance() > 8f);
	}

	@Test
	void noReachFromWaterOverACornerOnly() {
		world(5, 5, false);
		// Every node is water except node (3, 3), index 21; tiles (1, 1) and (2, 2) meet only at
		// node (2, 2), which is water, and the test expects no ground route between their centres.
		for (int i = 0; i < 36; i++) {
			world.getTerrain().setGroundNode(i % 6, i / 6, i == 3 * 6 + 3);
		}
		assertFalse(world.getTerrain().canReach(Mobility.GROUND, 1.5f, 1.5f, 2.5f, 2.5f));
	}

	@Test
	void attackDestroysTarget() {
		world(8, 3, false);
		Unit tank = add(TANK, p1, 1.5f, 1.5f);
		Unit truck = add(TRUCK, p2, 6.5f, 1.5f);
		tank.setTarget(new Position(6.5f, 1.5f, truck));
		run(5f);
		assertFalse(world.getUnits().contains(truck));
		assertEquals(Arrays.asList(2, 2, 1), Arrays.asList(count("projectile"), count("attacked"), count("destroyed")));
		assertEquals(Arrays.asList(1, 500, 1, 500), Arrays.asList(p1.getStat().getUnitsDestroyed(), p1.getStat().getDamageInflicted(),
				p2.getStat().getUnitsLost(), p2.getStat().getDamageReceived()));
		assertEquals(1, tank.getStars());
		assertTrue(tank.getPosition().distance(6.5f, 1.5f) > 2.5f);
	}

	@Test
	void capturerTakesNeutralBase() {
		world(8, 3, false);
		Unit soldier = add(SOLDIER, p1, 1.5f, 1.5f);
		Unit base = add(BASE, null, 5.5f, 1.5f);
		soldier.setTarget(new Position(5.5f, 1.5f, base));
		run(6f);
		assertSame(p1, base.getOwner());
		assertSame(base, soldier.getPosition().getUnit());
		assertEquals(1, count("captured"));
		assertEquals(1, p1.getStat().getBasesCaptured());
	}

	@Test
	void capturedBaseLosesEnemyGarrison() {
		world(8, 3, false);
		Unit soldier = add(SOLDIER, p1, 1.5f, 1.5f);
		Unit base = add(BASE, p2, 5.5f, 1.5f);
		// The guard is linked both ways before it is registered with the world: its Position names
		// the base, and the base's hosted list holds it.
		Unit guard = new Unit(world.nextId(), TRUCK, p2, new Position(5.5f, 1.5f, base));
		base.getHostedUnits().add(guard);
		world.addUnit(guard);
		soldier.setTarget(new Position(5.5f, 1.5f, base));
		run(6f);
		assertSame(p1, base.getOwner());
		// Capture is expected to remove the enemy garrison and to book it for p2 as both a lost
		// unit and a lost base.
		assertFalse(world.getUnits().contains(guard));
		assertEquals(1, p2.getStat().getUnitsLost());
		assertEquals(1, p2.getStat().getBasesLost());
	}

	@Test
	void orderOntoWaterStopsAndEndsRepair() {
		world(8, 3, false);
		for (int i = 0; i < 4; i++) {
			// Indices 0 to 3 give nodes (6, 1), (7, 1), (6, 2) and (7, 2), the four corners of the
			// destination tile at 6.5, 1.5.
			world.getTerrain().setGroundNode(6 + i % 2, 1 + i / 2, false);
		}
		Unit tank = add(TANK, p1, 1.5f, 1.5f);
		tank.setTarget(new Position(6.5f, 1.5f, null));
		tank.setTargetNext(new Position(1.5f, 1.5f, null));
		tank.setMode(Unit.Mode.REPAIR);
		run(2f);
		// An order onto water is expected to clear both the target and the queued next target, and
		// to drop REPAIR back to MANUAL.
		assertNull(tank.getTarget());
		assertNull(tank.getTargetNext());
		assertSame(Unit.Mode.MANUAL, tank.getMode());
	}

	@Test
	void repairInBaseAtTenPercentASecond() {
		world(8, 3, false);
		Unit base = add(BASE, p1, 1.5f, 1.5f);
		Unit soldier = new Unit(world.nextId(), SOLDIER, p1, new Position(1.5f, 1.5f, base));
		base.getHostedUnits().add(soldier);
		world.addUnit(soldier);
		// Starting from 200, four seconds in the base should add 400, which is 100 a second,
		// checked within a tolerance of 1.
		soldier.setStrength(200);
		run(4f);
		assertEquals(600, soldier.getStrength(), 1);
	}

	@Test
	void baseBuildsUnitThatLeavesForRallyPoint() {
		world(8, 5, false);
		Unit base = add(BASE, p1, 1.5f, 1.5f);
		base.setRallyPoint(new Position(5.5f, 3.5f, null));
		Unit soldier = new Unit(world.nextId(), SOLDIER, p1, new Position(1.5f, 1.5f, base));
		// With SOLDIER's build value of 2, the unassembled soldier should finish between the
		// checks at 1.5 s and 2.25 s, firing one constructed event.
		soldier.setAssembled(false);
		base.getHostedUnits().add(soldier);
		world.addUnit(soldier);
		run(1.5f);
		assertFalse(soldier.isAssembled() || world.getTerrain().getMobileUnits(1, 1).contains(soldier));
		run(0.75f);
		// This Position object is read again after run(8f), so the test relies on the unit moving
		// that same object in place.
		Position position = soldier.getPosition();
		assertTrue(soldier.isAssembled() && world.getTerrain().getMobileUnits((int)position.getX(), (int)position.getY()).contains(soldier));
		assertEquals(1, count("constructed"));
		run(8f);
		assertTrue(position.distance(5.5f, 3.5f) < 0.1f && base.getHostedUnits().isEmpty());
	}

	@Test
	void incomeIsPaidEveryTenSeconds() {
		world(4, 4, false);
		add(BASE, p1, 1.5f, 1.5f);
		add(BASE, p2, 2.5f, 2.5f);
		// Each payout gives p1 its own 100 plus 50 from its base, which makes 150 after 10 s and
		// 300 after 20 s; p2 gets only its base's 50.
		p1.setIncome(100);
		run(9.875f);
		assertEquals(0, p1.getMoney());
		run(DT);
		assertEquals(Arrays.asList(150L, 50L, 1), Arrays.asList(p1.getMoney(), p2.getMoney(), count("income")));
		run(10f);
		assertEquals(Arrays.asList(300L, 2), Arrays.asList(p1.getMoney(), count("income")));
	}

	@Test
	void fogAndExploreFollowOwnUnits() {
		world(20, 4, true);
		Unit soldier = add(SOLDIER, p1, 1.5f, 1.5f);
		add(BASE, p2, 19.5f, 3.5f);
		run(DT);
		Detection detection = p1.getDetection();
		assertTrue(detection.isVisibleNode(2, 2) && detection.isExploredNode(2, 2));
		assertFalse(detection.isVisibleNode(15, 2) || detection.isExploredNode(15, 2));
		soldier.setTarget(new Position(16.5f, 1.5f, null));
		// After the walk to 16.5 the far node is expected to be visible, while the start area
		// stays explored but is no longer visible.
		run(16f);
		assertTrue(detection.isVisibleNode(15, 2) && detection.isExploredNode(2, 2));
		assertFalse(detection.isVisibleNode(2, 2));
	}

	@Test
	void playerWithoutUnitsIsEliminated() {
		world(4, 4, false);
		add(BASE, p1, 1.5f, 1.5f);
		run(DT);
		assertTrue(p1.isAlive());
		assertFalse(p2.isAlive());
		assertEquals(1, count("eliminated"));
	}

	@Test
	void timeLimitAndLastSideGoals() {
		world(4, 4, false);
		// p1 holds two bases to p2's one, and when the 60 s limit runs out the test expects p1
		// alone as victor.
		add(BASE, p1, 0.5f, 0.5f);
		add(BASE, p1, 1.5f, 0.5f);
		add(BASE, p2, 2.5f, 0.5f);
		world.setGoal(new Goal(60f));
		run(59f);
		assertFalse(world.getGoal().hasEnded());
		run(1f);
		assertEquals(Arrays.asList(p1), world.getGoal().getVictors());
		world(4, 4, false);
		// In the rebuilt world only p2 owns a unit, so with a zero time limit p2 is expected to be
		// the sole victor after one step.
		add(BASE, p2, 0.5f, 0.5f);
		world.setGoal(new Goal(0f));
		run(DT);
		assertEquals(Arrays.asList(p2), world.getGoal().getVictors());
	}

	@Test
	void captureFlagGoalNeedsFlagHeld() {
		world(8, 3, false);
		// The enemy base keeps p2 in play, so the outcome comes from the flag goal.
		add(BASE, p2, 7.5f, 2.5f);
		Unit soldier = add(SOLDIER, p1, 1.5f, 1.5f);
		Unit flag = add(FLAG, null, 4.5f, 1.5f);
		world.setGoal(new CaptureFlagGoal(flag, 20f));
		soldier.setTarget(new Position(4.5f, 1.5f, flag));
		run(5f);
		assertSame(p1, flag.getOwner());
		assertEquals(Arrays.asList(1, 0), Arrays.asList(count("flagTaken"), count("flagLost")));
		assertFalse(world.getGoal().hasEnded());
		// The flag is taken within the first 5 s, so by 25 s it has been held for at least the 20
		// s the goal asks for.
		run(20f);
		assertEquals(Arrays.asList(p1), world.getGoal().getVictors());
	}

	@Test
	void escortGoalWonAtTargetAndLostWithTruck() {
		world(8, 3, false);
		add(BASE, p2, 7.5f, 2.5f);
		Unit truck = add(TRUCK, p1, 1.5f, 1.5f);
		world.setGoal(new EscortGoal(truck, new Location(6.5f, 1.5f)));
		truck.setTarget(new Position(6.5f, 1.5f, null));
		run(6f);
		assertEquals(Arrays.asList(p1), world.getGoal().getVictors());
		world(20, 3, false);
		// p1's base far away at 19.5 keeps p1 alive, while p2's tank sits 2 tiles from the idle
		// truck, inside its range of 3, so the truck is expected to fall within 3 s and give p2
		// the win.
		add(BASE, p1, 19.5f, 2.5f);
		add(TANK, p2, 3.5f, 1.5f);
		truck = add(TRUCK, p1, 1.5f, 1.5f);
		world.setGoal(new EscortGoal(truck, new Location(15.5f, 1.5f)));
		run(3f);
		assertTrue(truck.isDestroyed());
		assertEquals(Arrays.asList(p2), world.getGoal().getVictors());
	}

}
