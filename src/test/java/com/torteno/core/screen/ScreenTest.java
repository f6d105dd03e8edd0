/*
 * Checks the flow from screen to screen. Each test wraps a screen in a Driver, runs frames, clicks
 * dialog buttons or presses keys, and asserts the screen, mode or value that results. choose() is
 * the shared step for dialogs: it clicks a button of the screen's dialog and returns the screen
 * shown next. Screens that wait on time are moved on by sleeping real time or by setting their
 * start time.
 */
package com.torteno.core.screen;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.badlogic.gdx.Input;
import com.torteno.core.Headless;
import com.torteno.core.model.World;
import com.torteno.core.render.GFXObject;
import com.torteno.core.render.ScreenRND;
import com.torteno.core.store.impl.Campaign;
import com.torteno.core.store.impl.Multiplayer;
import com.torteno.core.store.impl.Skirmish;
import com.torteno.core.store.impl.Tutorial;
import com.torteno.stub.net.NetAdapter;

class ScreenTest {

	@TempDir
	static File save;

	@BeforeAll
	static void init() {
		Driver.install();
		System.setProperty("user.home", save.getPath());
	}


	/** The screen a DialogScreen's button leads to. */
	static Screen choose(Screen screen, int button) {
		return new Driver(screen).click((GFXObject) Driver.get(screen, "dialog"), button).screen();
	}

	@Test
	void grantStaysWhileRefused() {
		assertInstanceOf(GrantScreen.class, new Driver(new GrantScreen()).frames(200).screen());
	}

	@Test
	void loadStartsGameAfter100msAndTenFrames() throws Exception {
		Driver d = new Driver(new LoadScreen(new Skirmish())).frames(9);
		assertInstanceOf(LoadScreen.class, d.screen());
		// Nine frames alone are not enough. After a 100 ms sleep, two more frames, eleven in all,
		// reach the game.
		assertInstanceOf(GameScreen.class, d.sleep(100).frames(2).screen());
	}

	@Test
	void loadRestartDropsSave() throws Exception {
		Skirmish skirmish = new Skirmish();
		skirmish.getWorld().setTime(50);
		skirmish.persistWorld(skirmish.getWorld());
		assertEquals(50f, new Skirmish().getWorld().getTime());
		// The save at time 50 is first shown to load, and then the restart flag makes the load
		// start from time 0.
		Driver d = new Driver(new LoadScreen(new Skirmish(), true)).sleep(100).frames(11);
		assertEquals(0f, d.<World>get("world").getTime());
	}

	@Test
	void loadFailedJoinGoesToMultiplayer() throws Exception {
		// hosted is set through a throwaway NetAdapter, so the test depends on it being shared by
		// every adapter. With no host the join fails and leads to MultiplayerScreen with its
		// message flag set.
		Driver.set(new NetAdapter(), "hosted", null);
		Driver d = new Driver(new LoadScreen(new Multiplayer(false))).sleep(100).frames(11);
		assertInstanceOf(MultiplayerScreen.class, d.screen());
		assertTrue(d.<Boolean>get("message"));
	}

	@Test
	void gameOpensInfoThenInitThenRuns() {
		Driver d = new Driver(new GameScreen(new Skirmish()));
		assertEquals("INFO", d.mode());
		assertEquals("INIT", d.click((GFXObject) d.get("infoDialog"), 0).mode());
		// After one frame, the init dialog's text is a progress figure ending in %.
		assertTrue(Driver.<String>get(Driver.get(d.frames(1).get("initDialog"), "text"), "text").endsWith("%"));
		assertTrue(d.untilPlaying());
		World world = d.get("world");
		float time = world.getTime();
		assertTrue(d.frames(10).<World>get("world").getTime() > time);
	}

	@Test
	void gameRendersAndSurvivesPause() {
		Driver d = Driver.play(new Skirmish());
		// Hiding the GUI leaves only the game's own drawing in Headless.draws, at least two calls
		// per frame.
		d.<ScreenRND>get("gui").getObject().setVisible(false);
		int draws = Headless.draws;
		d.frames(1);
		assertTrue(Headless.draws >= draws + 2, "terrain and units drawn");
		draws = Headless.draws;
		d.pauseResume().frames(1);
		assertTrue(Headless.draws > draws);
	}

	@Test
	void minimisedRunsNoFrames() {
		Driver d = Driver.play(new Skirmish());
		World world = d.get("world");
		float time = world.getTime();
		// While the app is paused, frames leave world time unchanged; after resume it advances.
		d.app.pause();
		assertEquals(time, d.frames(3).<World>get("world").getTime());
		d.app.resume();
		assertTrue(d.frames(3).<World>get("world").getTime() > time);
	}

	@Test
	void escapeOpensMenu() {
		assertEquals("MENU", Driver.play(new Skirmish()).key(Input.Keys.ESCAPE).mode());
	}

	@Test
	void escapeKeepsDialog() {
		// Escape during the INFO dialog keeps the dialog instead of opening the menu.
		assertEquals("INFO", new Driver(new GameScreen(new Skirmish())).key(Input.Keys.ESCAPE).mode());
	}

	@Test
	void startupGoesToMenu() {
		Driver d = new Driver(new StartupScreen()).frames(2);
		assertInstanceOf(StartupScreen.class, d.screen());
		// Setting startTime to 0 lets the next frame treat the startup wait as over.
		Driver.set(d.screen(), "startTime", 0L);
		assertInstanceOf(MenuScreen.class, d.frames(1).screen());
	}

	@Test
	void menuButtons() {
		assertInstanceOf(Tutorial.class, Driver.get(choose(new MenuScreen(), 0), "endeavor"));
		assertInstanceOf(CampaignScreen.class, choose(new MenuScreen(), 1));
		assertInstanceOf(CreateScreen.class, choose(new MenuScreen(), 2));
		assertInstanceOf(MultiplayerScreen.class, choose(new MenuScreen(), 3));
	}

	@Test
	void campaignStarts() {
		assertInstanceOf(Campaign.class, Driver.get(choose(new CampaignScreen(), 0), "endeavor"));
	}

	@Test
	void createBack() {
		assertInstanceOf(MenuScreen.class, choose(new CreateScreen(new Skirmish()), 1));
	}

	@Test
	void multiplayerHostAndBack() {
		assertTrue(Driver.<Boolean>get(Driver.get(choose(new MultiplayerScreen(), 0), "endeavor"), "host"));
		assertInstanceOf(MenuScreen.class, choose(new MultiplayerScreen(), 2));
	}

	@Test
	void multiplayerMessageOk() {
		// With a message given, button 0 dismisses it and clears the message flag.
		assertFalse(Driver.<Boolean>get(choose(new MultiplayerScreen("Lost"), 0), "message"));
	}

}
