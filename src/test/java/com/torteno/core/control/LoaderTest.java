/*
 * Steps Loader on a 4 by 3 terrain by repeated hasFinished calls. It checks that progress starts
 * at 0 and stays below 1, that finishing takes one call per Mobility value, and that regions exist
 * for every mobility.
 */
package com.torteno.core.control;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.torteno.core.model.World;
import com.torteno.core.model.element.Mobility;
import com.torteno.core.model.player.PlayerList;
import com.torteno.core.model.terrain.Terrain;

class LoaderTest {

	@Test
	void loaderFinishesWithAllRegions() {
		Terrain terrain = new Terrain(4, 3);
		Loader loader = new Loader(new World(null, terrain, new PlayerList()));
		assertEquals(0f, loader.getProgress());
		// calls starts at 1 to count the final hasFinished call, the one that returns true.
		int calls = 1;
		while (!loader.hasFinished()) {
			assertTrue(loader.getProgress() < 1);
			calls++;
		}
		assertEquals(Mobility.values().length, calls);
		assertEquals(1f, loader.getProgress());
		assertTrue(loader.hasFinished());
		for (int i = 0; i < Mobility.values().length; i++) {
			assertTrue(terrain.hasRegions(Mobility.values()[i]));
		}
	}

}
