/*
 * Reads the skirmish map and the setup from the config files and checks their content. The map
 * must have one human player, every kind of tile, and bases for the human, the AI and no owner. A
 * Tank must also be able to travel between the two owned bases. The setup is read once and shared
 * by later map reads, and its parsers map tags and difficulty to known values.
 */
package com.torteno.core.transfer;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.torteno.core.model.World;
import com.torteno.core.model.element.Unit;
import com.torteno.core.model.element.UnitList;
import com.torteno.core.model.player.Difficulty;
import com.torteno.core.model.player.PlayerType;
import com.torteno.core.model.setup.Setup;
import com.torteno.core.model.terrain.Terrain;

class WorldIOTest {

	@Test
	void skirmish() {
		World world = WorldIO.readWorld("config/maps/skirmish.txt");
		Terrain terrain = world.getTerrain();
		int humans = 0, water = 0, ground = 0, streets = 0, sites = 0, neutral = 0;
		for (int i = 0; i < world.getPlayers().size(); i++) {
			humans += world.getPlayers().get(i).getType() == PlayerType.HUMAN ? 1 : 0;
		}
		for (int x = 0; x < terrain.getWidth(); x++) {
			for (int y = 0; y < terrain.getHeight(); y++) {
				water += terrain.isWater(x, y) ? 1 : 0;
				ground += terrain.isGround(x, y) ? 1 : 0;
				streets += terrain.getStreet(x, y) != null ? 1 : 0;
				sites += terrain.getSite(x, y) != null ? 1 : 0;
			}
		}
		assertEquals(1, humans);
		assertTrue(water > 0 && ground > 0 && streets > 0 && sites > 0);
		UnitList units = world.getUnits();
		Unit human = null, ai = null;
		for (int i = 0; i < units.size(); i++) {
			Unit unit = units.get(i);
			// Casting truncates, so a unit at 9.5, 3.5 is checked on cell 9, 3.
			int x = (int)unit.getPosition().getX(), y = (int)unit.getPosition().getY();
			// A fixed unit must be the one the terrain holds at its cell; any other unit must
			// stand where its mobility can pass.
			assertTrue(unit.isFixed() ? terrain.getFixedUnit(x, y) == unit : terrain.isPassable(unit.getType().getMobility(), x, y));
			if (unit.getType().getName().equals("Base")) {
				neutral += unit.getOwner() == null ? 1 : 0;
				human = unit.getOwner() != null && unit.getOwner().getId() == 0 ? unit : human;
				ai = unit.getOwner() != null && unit.getOwner().getId() != 0 ? unit : ai;
			}
		}
		assertTrue(neutral > 0 && human != null && ai != null);
		assertTrue(terrain.canReach(world.getSetup().getUnitTypeDump().find("Tank").getMobility(), human.getPosition().getX(), human.getPosition().getY(), ai));
		assertSame(world.getSetup(), WorldIO.readWorld("config/maps/skirmish.txt").getSetup());
	}

	@Test
	void setup() {
		Setup setup = WorldIO.readSetup();
		assertEquals("Base", setup.getUnitTypeDump().getCapturer().getBuilder().getName());
		assertEquals("bo", setup.getNations().parse("bo").getTag());
		// An unknown nation tag parses to null rather than failing.
		assertNull(setup.getNations().parse("xx"));
		assertSame(PlayerType.AI_HARD, PlayerType.parse(Difficulty.HARD));
		// A null difficulty gives a human player.
		assertSame(PlayerType.HUMAN, PlayerType.parse(null));
	}

}
