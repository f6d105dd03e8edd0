/*
 * Checks how an endeavor keeps its world between runs. A persisted skirmish comes back in a new
 * Skirmish, a restart or an ended game drops it, and a campaign stores its mission. Each test gets
 * a fresh headless setup and its own temporary home folder, so saves from one test cannot reach
 * the next.
 */
package com.torteno.core.store;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.badlogic.gdx.Gdx;
import com.torteno.core.Headless;
import com.torteno.core.model.World;
import com.torteno.core.model.element.Unit;
import com.torteno.core.model.option.CaptureFlagGoal;
import com.torteno.core.model.option.Goal;
import com.torteno.core.model.player.Stat;
import com.torteno.core.store.impl.Campaign;
import com.torteno.core.store.impl.Skirmish;

class EndeavorTest {

	@TempDir
	File dir;

	@BeforeEach
	void setUp() {
		Headless.init();
		System.setProperty("user.home", dir.getPath());
	}

	/** Persists a skirmish world at time 42 whose first player has 1234 money and a moved unit. */
	private World persist() {
		Skirmish skirmish = new Skirmish();
		World world = skirmish.getWorld();
		world.setTime(42);
		world.getPlayers().get(0).setMoney(1234);
		world.getUnits().get(1).getPosition().set(7.5f, 3.5f);
		skirmish.persistWorld(world);
		return world;
	}

	@Test
	void persistedComesBack() {
		World saved = persist();
		World world = new Skirmish().getWorld();
		assertNotSame(saved, world);
		assertEquals(42f, world.getTime());
		assertEquals(1234, world.getPlayers().get(0).getMoney());
		assertEquals(saved.getUnits().size(), world.getUnits().size());
		Unit unit = world.getUnits().get(1);
		assertEquals(7.5f, unit.getPosition().getX());
		// The loaded unit points at the loaded player object itself.
		assertSame(world.getPlayers().get(0), world.getUnits().get(0).getOwner());
	}

	@Test
	void restartDropsSave() {
		persist();
		Skirmish skirmish = new Skirmish();
		skirmish.restartWorld();
		assertEquals(0f, skirmish.getWorld().getTime());
		// Restart also removes the save, so a fresh Skirmish starts at 0 too.
		assertEquals(0f, new Skirmish().getWorld().getTime());
	}

	@Test
	void endedNotKept() {
		Skirmish skirmish = new Skirmish();
		World world = skirmish.getWorld();
		world.setTime(2);
		skirmish.persistWorld(world);
		world.setGoal(new Goal(1));
		world.getGoal().update(world);
		// Once the goal's update has run, persisting again drops the earlier save, so the next
		// world is new and at time 0.
		skirmish.persistWorld(world);
		World next = skirmish.getWorld();
		assertNotSame(world, next);
		assertEquals(0f, next.getTime());
	}

	@Test
	void campaign() {
		// Removing the campaign preference starts at mission 1. Failure keeps that mission, while
		// success opens mission 2 and is stored for new Campaign objects.
		Gdx.app.getPreferences("torteno").remove("campaign");
		Campaign campaign = new Campaign();
		assertEquals(1, campaign.getMission());
		assertTrue(campaign.getMissionCount() >= 2);
		assertTrue(campaign.handleFailure(new Stat()).contains("1"));
		assertEquals(1, new Campaign().getMission());
		assertEquals("Mission 1 accomplished. Mission 2 is now open.", campaign.handleSuccess(new Stat()));
		assertEquals(2, new Campaign().getMission());
		assertTrue(new Campaign().getWorld().getGoal() instanceof CaptureFlagGoal);
	}

}
