/*
 * Checks the orders that DirectorLocal accepts for the red player on a small map built by the
 * constructor. The tests cover which units it refuses, how building charges and cancelling refunds
 * money, how target, patrol, repair and stop orders set a unit's mode and target, and how squads
 * and rally points change. JUnit creates a new instance for each test by default, so every test
 * starts from a fresh world.
 */
package com.torteno.core.control.io;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.torteno.core.model.World;
import com.torteno.core.model.element.Unit;
import com.torteno.core.model.element.UnitList;
import com.torteno.core.model.element.UnitType;
import com.torteno.core.model.element.UnitTypeList;
import com.torteno.core.model.player.Detection;
import com.torteno.core.model.player.Nation;
import com.torteno.core.model.player.NationList;
import com.torteno.core.model.player.Player;
import com.torteno.core.model.player.PlayerList;
import com.torteno.core.model.player.Squad;
import com.torteno.core.model.setup.Setup;
import com.torteno.core.model.terrain.Position;
import com.torteno.core.model.terrain.Terrain;

class DirectorLocalTest {

	private final UnitType baseType = new UnitType("base", Map.of("fixed", "", "capacity", "2", "hosts", "GROUND"));
	private final UnitType tankType = new UnitType("tank", Map.of("speed", "1", "damage", "10", "projectile", "SHELL", "range", "2", "cost", "100"));
	private World world;
	private Player red, blue;
	private Director director;
	private Unit base, tank, other, enemy;

	/** An 8 x 8 map, ground but for water at x >= 6; red's base, two tanks and a blue tank. */
	DirectorLocalTest() {
		// Red's base can produce tanks, which buildPaysAndCancelRefunds relies on.
		baseType.getProductionCapabilities().add(tankType);
		UnitTypeList types = new UnitTypeList();
		types.addAll(Arrays.asList(baseType, tankType));
		Terrain terrain = new Terrain(8, 8);
		// 81 nodes form a 9 by 9 grid for the 8 by 8 tiles. Nodes with x below 6 are ground, so a
		// target at x 7.5 lands on water and is refused in targets.
		for (int i = 0; i < 81; i++) {
			terrain.setGroundNode(i % 9, i / 9, i % 9 < 6);
		}
		red = Player.create(0, new Nation(0, "Red", "r"), null, 150, 0, false, false, types, new Detection(8, 8));
		blue = Player.create(1, new Nation(1, "Blue", "b"), null, 150, 0, false, false, types, new Detection(8, 8));
		world = new World(new Setup(new NationList(), types), terrain, new PlayerList(Arrays.asList(red, blue)));
		director = new DirectorLocal(world, red);
		base = add(baseType, red, 1.5f, 1.5f);
		tank = add(tankType, red, 3.5f, 3.5f);
		other = add(tankType, red, 4.5f, 1.5f);
		enemy = add(tankType, blue, 2.5f, 5.5f);
	}

	private Unit add(UnitType type, Player owner, float x, float y) {
		Unit unit = new Unit(world.nextId(), type, owner, new Position(x, y, null));
		world.addUnit(unit);
		return unit;
	}

	private static UnitList list(Unit... units) {
		UnitList list = new UnitList(units.length);
		list.addAll(Arrays.asList(units));
		return list;
	}

	@Test
	void refusesForeignDestroyedAndUnassembledUnits() {
		// enemy belongs to blue, so red's director refuses to order it.
		assertFalse(director.enterTarget(enemy, 1.5f, 4.5f));
		assertFalse(director.enterStop(enemy));
		other.setAssembled(false);
		tank.setDestroyed(true);
		// Every unit in the list is refused here (destroyed, unassembled or foreign), so the call
		// returns false and no unit gets a target.
		assertFalse(director.enterTarget(list(tank, other, enemy), 1.5f, 4.5f));
		assertFalse(tank.hasTarget() || other.hasTarget() || enemy.hasTarget());
		// A director without a player refuses even red's own tank.
		assertFalse(new DirectorLocal(world, null).enterStop(tank));
	}

	@Test
	void buildPaysAndCancelRefunds() {
		red.setMoney(50);
		// 50 does not cover the tank's cost of 100, while 250 does.
		assertFalse(director.enterBuild(base, tankType));
		red.setMoney(250);
		assertTrue(director.enterBuild(base, tankType));
		// Only the tank is in the base's production list, so a base order fails.
		assertFalse(director.enterBuild(base, baseType));
		Unit unit = base.getHostedUnits().get(0);
		// 250 minus the tank cost of 100 leaves 150.
		assertEquals(150, red.getMoney());
		assertFalse(unit.isAssembled());
		assertSame(base, unit.getPosition().getUnit());
		assertTrue(world.getUnits().contains(unit));
		assertTrue(director.enterCancel(unit));
		// The second cancel fails because the unit is already gone, and no second refund is paid.
		assertFalse(director.enterCancel(unit));
		assertEquals(250, red.getMoney());
		assertTrue(base.getHostedUnits().isEmpty());
		assertFalse(world.getUnits().contains(unit));
	}

	@Test
	void targets() {
		assertTrue(director.enterTarget(tank, 1.5f, 4.5f));
		assertEquals(1.5f, tank.getTarget().getX());
		assertNull(tank.getTarget().getUnit());
		// x 7.5 lies on water, where the tank is refused.
		assertFalse(director.enterTarget(tank, 7.5f, 4.5f));
		assertTrue(director.enterTarget(tank, enemy));
		assertSame(enemy, tank.getTarget().getUnit());
		assertTrue(director.enterTarget(tank, base));
		assertSame(base, tank.getTarget().getUnit());
		// Targeting the own fixed base does not set following, while targeting the own mobile tank
		// other does.
		assertFalse(tank.isFollowing());
		assertTrue(director.enterTarget(tank, other));
		assertTrue(tank.isFollowing());
		assertTrue(director.enterPatrol(tank, 2.5f, 2.5f));
		assertEquals(Unit.Mode.PATROL, tank.getMode());
		// The patrol's next target is the tank's own position at x 3.5.
		assertEquals(3.5f, tank.getTargetNext().getX());
		// Repair is refused at full strength and accepted once strength drops to 10; the order
		// sends the tank to the base.
		assertFalse(director.enterRepair(tank));
		tank.setStrength(10);
		assertTrue(director.enterRepair(tank));
		assertSame(base, tank.getTarget().getUnit());
		assertTrue(director.enterStop(tank));
		assertEquals(Unit.Mode.MANUAL, tank.getMode());
		assertNull(tank.getTarget());
	}

	@Test
	void carrierRepairsInBase() {
		Unit carrier = add(new UnitType("carrier", Map.of("speed", "1", "capacity", "1", "hosts", "GROUND")), red, 3.5f, 1.5f);
		// With strength 1 the carrier is sent to the base to repair, like a tank.
		carrier.setStrength(1);
		assertTrue(director.enterRepair(carrier));
		assertSame(base, carrier.getTarget().getUnit());
	}

	@Test
	void squadsMoveUnits() {
		UnitList units = list(tank, other, enemy);
		// A squad made from the list takes only the two red tanks and becomes red's first squad.
		Squad first = director.enterSquad(units);
		assertSame(red.getSquads().get(0), first);
		assertEquals(2, first.getUnits().size());
		// Moving tank into the squad at index 3 takes it out of first, which keeps only other.
		Squad second = red.getSquads().get(3);
		assertTrue(director.enterSquad(second, list(tank)));
		assertSame(second, tank.getSquad());
		assertEquals(Arrays.asList(other), first.getUnits());
		// Unsquad empties both squads and leaves the blue tank, which was never squadded, without
		// a squad.
		assertTrue(director.enterUnSquad(units));
		assertTrue(first.getUnits().isEmpty() && second.getUnits().isEmpty());
		assertNull(enemy.getSquad());
	}

	@Test
	void rallyAndUnRally() {
		// The base has no rally point yet, so removing one fails, and the tank takes no rally
		// point.
		assertFalse(director.enterUnRally(base));
		assertFalse(director.enterRally(tank, 2, 2));
		assertTrue(director.enterRally(base, 2, 3));
		assertEquals(3f, base.getRallyPoint().getY());
		assertTrue(director.enterUnRally(base));
		assertFalse(base.hasRallyPoint());
	}

}
