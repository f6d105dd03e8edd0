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
		int calls = 1;
		while (!loader.hasFinished()) {
			assertTrue(loader.getProgress() < 1);
			calls++;
		}
		assertEquals(Mobility.values().length, calls);
		assertEquals(1f, loader.getProgress());
		assertTrue(loader.hasFinished());
		for (Mobility mobility : Mobility.values()) {
			assertTrue(terrain.hasRegions(mobility));
		}
	}

	@Test
	void isoRoundTrip() {
		float isoX = IsoUtil.getIsoX(3.25f, 1.5f, 128), isoY = IsoUtil.getIsoY(3.25f, 1.5f, 64);
		assertEquals(112f, isoX);
		assertEquals(3.25f, IsoUtil.getLocX(isoX, isoY, 128, 64), 1e-5f);
		assertEquals(1.5f, IsoUtil.getLocY(isoX, isoY, 128, 64), 1e-5f);
	}

}
