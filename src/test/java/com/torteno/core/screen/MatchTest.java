/*
 * Plays real GameScreens through Driver and checks the menu, HUD, end of match, tutorial,
 * multiplayer, sounds and AI overlay. Driver.install runs once before all tests, and user.home
 * points at a temporary folder. Driver state and the shared preferences outlive each test, so
 * tests that change a preference, the frame delta or a saved world put it back afterwards. Helpers
 * read label text by reflection, search the recorded sound paths and pick the first matching unit.
 */
package com.torteno.core.screen;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.torteno.core.Headless;
import com.torteno.core.config.UserConfig;
import com.torteno.core.control.io.Director;
import com.torteno.core.graphic.TutorialPanel;
import com.torteno.core.model.World;
import com.torteno.core.model.element.Unit;
import com.torteno.core.model.option.CaptureFlagGoal;
import com.torteno.core.model.player.Player;
import com.torteno.core.render.GFXLabel;
import com.torteno.core.render.GFXObject;
import com.torteno.core.render.VectorRND;
import com.torteno.core.store.impl.Campaign;
import com.torteno.core.store.impl.Multiplayer;
import com.torteno.core.store.impl.Skirmish;
import com.torteno.core.store.impl.Tutorial;
import com.torteno.stub.net.Client;
import com.torteno.stub.net.Server;

/** A match played through GameScreen: menu, HUD, game end, tutorial, multiplayer, sounds, AI overlay. */
class MatchTest {

	/**
	 * Static, so one temporary folder serves the whole class.
	 */
	@TempDir
	static File save;

	@BeforeAll
	static void init() {
		Driver.install();
		System.setProperty("user.home", save.getPath());
	}

	static Preferences prefs() {
		return Gdx.app.getPreferences("torteno");
	}


	/** The text of the label field of the object. */
	static String text(Object object, String label) {
		// Reads the named label field of the object, then that label's own text field.
		return Driver.get(Driver.get(object, label), "text");
	}

	/**
	 * Matched by path suffix; played is cleared whenever a Driver is constructed, so only sounds
	 * since the latest Driver count.
	 */
	static boolean played(String sound) {
		for (int i = 0; i < Driver.played.size(); i++) {
			if (Driver.played.get(i).endsWith(sound)) return true;
		}
		return false;
	}

	/**
	 * Returns the first match in list order and fails the test if nothing matches.
	 */
	static Unit unit(World world, Predicate<Unit> match) {
		for (int i = 0; i < world.getUnits().size(); i++) {
			if (match.test(world.getUnits().get(i))) return world.getUnits().get(i);
		}
		throw new AssertionError();
	}

	@Test
	void menuResumesSetsVolumesRestartsAndQuitsSaved() throws Exception {
		Driver d = Driver.play(new Skirmish());
		GFXObject menu = d.get("menuDialog");
		// Escape opens the menu, and its button 0 returns to play.
		assertEquals("NONE", d.key(Input.Keys.ESCAPE).click(menu, 0).mode());
		d.key(Input.Keys.ESCAPE);
		for (int id = 3; id <= 4; id++) {
			float[] b = Driver.bounds(menu, id);
			// Clicks the rows with ids 3 and 4 at 6.5/11 and 8.5/11 of their width, halfway down;
			// the test then expects audio volume 0.6 and music volume 0.8.
			d.click((int) (b[0] + b[2] * (id * 2 + 0.5f) / 11), (int) (b[1] + b[3] / 2));
		}
		assertEquals(0.6f, UserConfig.getVolumeAudio(), 1e-4f);
		assertEquals(0.8f, UserConfig.getVolumeMusic(), 1e-4f);
		assertEquals("MENU", d.mode());
		// Removed so the changed volumes don't carry into later tests.
		prefs().remove("volumeAudio");
		prefs().remove("volumeMusic");
		// Restart goes through LoadScreen, which waits on the clock for 100 ms; after that wait
		// and 11 frames, the new world starts at time 0.
		d.frames(20).click(menu, 1).click((GFXObject) d.get("redoDialog"), 0);
		assertInstanceOf(LoadScreen.class, d.screen());
		assertEquals(0f, d.sleep(100).frames(11).<World>get("world").getTime());
		// menu is fetched again because the restarted GameScreen has its own menu dialog.
		d.click((GFXObject) d.get("infoDialog"), 0).frames(30).key(Input.Keys.ESCAPE).click(menu = d.get("menuDialog"), 2);
		float time = d.<World>get("world").getTime();
		assertTrue(time > 0);
		assertInstanceOf(CreateScreen.class, d.click((GFXObject) d.get("quitDialog"), 0).screen());
		// The test expects a fresh Skirmish to load the world with the time it had when quit, and
		// restartWorld keeps that save from reaching later tests.
		assertEquals(time, new Skirmish().getWorld().getTime());
		new Skirmish().restartWorld();
	}

	@Test
	void hudShowsMoneyAndCountdowns() {
		Driver d = Driver.play(new Skirmish());
		World world = d.get("world");
		Object hud = d.get("hudPanel");
		world.getPlayers().get(0).setMoney(1234);
		assertEquals("$ 1234", text(d.frames(1).get("hudPanel"), "money"));
		world.setTime(1145.5f);
		assertEquals("Time 0:54", text(d.frames(1).get("hudPanel"), "time"));
		assertTrue(played("audio_time.wav"));
		assertTrue(Driver.<GFXLabel>get(hud, "time").isVisible());

		prefs().putInteger("campaign", 2).flush();
		d = Driver.play(new Campaign());
		world = d.get("world");
		CaptureFlagGoal goal = (CaptureFlagGoal) world.getGoal();
		assertEquals("Flag 1:00", text(d.frames(1).get("hudPanel"), "time"));
		goal.getCaptureUnit().setOwner(world.getPlayers().get(0));
		// The flag has been held 15.5 s, so 60 − 15.5 = 44.5 s remain and the HUD is expected to
		// show 0:44, dropping the fraction.
		goal.setCaptureTime(world.getTime() - 15.5f);
		assertEquals("Flag 0:44", text(d.frames(1).get("hudPanel"), "time"));
		// Both the campaign choice and its saved world are reset for later tests.
		prefs().remove("campaign");
		new Campaign().restartWorld();
	}

	@Test
	void goalEndShowsEndsThenDoneWithStats() {
		Driver d = Driver.play(new Skirmish());
		World world = d.get("world");
		Player player = d.<Director>get("director").getPlayer();
		int destroyed = UserConfig.getPlayingStat().getUnitsDestroyed();
		player.getStat().setUnitsDestroyed(3);
		// Setting ended and a victor by hand should send the screen to ENDS at once, then to DONE
		// after 7 s of world time.
		Driver.set(world.getGoal(), "ended", true);
		world.getGoal().getVictors().add(player);
		assertEquals("ENDS", d.frames(1).mode());
		float ends = world.getTime();
		assertTrue(d.until(400, new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return d.mode().equals("DONE");
			}
		}));
		assertEquals(7f, world.getTime() - ends, 0.1f);
		// The player's 3 kills are expected to be added to the stored playing stat.
		assertEquals(destroyed + 3, UserConfig.getPlayingStat().getUnitsDestroyed());
		Object done = d.get("doneDialog");
		assertEquals(new Skirmish().handleSuccess(UserConfig.getPlayingStat()), text(done, "text"));
		assertTrue(played("audio_mission_terminated.wav") && played("music_success_song.mp3"));
		assertInstanceOf(CreateScreen.class, d.click((GFXObject) done, 0).screen());
	}

	@Test
	void tutorialStepsFollowEventsAndArrow() {
		Driver d = new Driver(new GameScreen(new Tutorial()));
		TutorialPanel tutorial = d.get("tutorialPanel");
		assertTrue(tutorial.isModal());
		d.click(tutorial, 0).click((GFXObject) d.get("infoDialog"), 0);
		assertTrue(d.untilPlaying());
		assertEquals(3, Driver.<Integer>get(tutorial, "step"));
		// With touchScroll on, holding the left button and moving 20 px a frame for 5 frames is a
		// drag, which should advance the tutorial from step 3 to step 4.
		prefs().putBoolean("touchScroll", true).flush();
		Driver.x = 300;
		Driver.y = 200;
		Driver.left = true;
		for (int i = 0; i < 5; i++) {
			Driver.x += 20;
			d.frames(1);
		}
		Driver.left = false;
		d.frames(1);
		prefs().remove("touchScroll");
		assertEquals(4, Driver.<Integer>get(tutorial, "step"));
		d.frames(1);
		World world = d.get("world");
		Unit infantry = unit(world, new Predicate<Unit>() {
			@Override
			public boolean test(Unit u) {
				// The first mobile unit of player 0 is the one the arrow should point at.
				return !u.isFixed() && u.getOwner() == world.getPlayers().get(0);
			}
		});
		GFXObject arrow = Driver.get(tutorial, "arrow");
		int[] at = d.at(infantry.getPosition().getX(), infantry.getPosition().getY());
		assertTrue(arrow.isVisible());
		assertEquals(at[0], arrow.getX() + arrow.getWidth() / 2, 1.5f);
		// The arrow is expected to be centred over the unit's screen point, with its bottom edge
		// 50 px above it, within 1.5 px.
		assertEquals(at[1] - 50, arrow.getY() + arrow.getHeight(), 1.5f);
		d.clickMap(infantry.getPosition().getX(), infantry.getPosition().getY(), false);
		assertEquals("VIEW", d.mode());
		assertEquals(5, Driver.<Integer>get(tutorial, "step"));
		assertFalse(arrow.isVisible());
	}

	@Test
	void multiplayerPicksWaitsSyncsChatsAndLosesConnection() throws Exception {
		Multiplayer multiplayer = new Multiplayer(true);
		// LoadScreen needs its 100 ms and some frames before the GameScreen appears in WARN.
		Driver d = new Driver(new LoadScreen(multiplayer)).sleep(100).frames(11);
		assertEquals("WARN", d.mode());
		d.click((GFXObject) d.get("warnDialog"), 0);
		assertEquals("PICK", d.mode());
		d.click((GFXObject) d.get("pickDialog"), 0);
		assertEquals("INFO", d.frames(1).mode());
		assertEquals(0, multiplayer.getClient().getPlayer().getId());
		assertTrue(text(d.screen(), "chatPanel").contains("User 1"));
		d.click((GFXObject) d.get("infoDialog"), 0);
		assertTrue(d.untilPlaying());
		World world = d.get("world");
		float time = world.getTime();
		assertTrue(d.frames(5).<World>get("world").getTime() > time);
		Server server = multiplayer.getServer();
		// A second client joining should pause play in WAIT with 2 of 2 shown; its send(true)
		// resumes play, and closing the server should end on MultiplayerScreen with a disconnect
		// message.
		Client other = server.join();
		assertEquals("WAIT", d.frames(1).mode());
		assertTrue(text(d.frames(1).get("waitDialog"), "text").endsWith("(2/2)"));
		assertTrue(text(d.screen(), "chatPanel").contains("User 2"));
		other.send(true);
		assertEquals("NONE", d.frames(1).mode());
		server.close();
		assertInstanceOf(MultiplayerScreen.class, d.frames(1).screen());
		assertTrue(Driver.<Boolean>get(d.screen(), "message"));
		assertTrue(text(Driver.get(d.screen(), "dialog"), "text").startsWith("Disconnected"));
	}

	@Test
	void worldEventsPlaySounds() {
		Driver d = Driver.play(new Skirmish());
		World world = d.get("world");
		Player player = world.getPlayers().get(0);
		Director director = d.get("director");
		Unit infantry = unit(world, new Predicate<Unit>() {
			@Override
			public boolean test(Unit u) {
				return u.getType().isCapturer() && u.getOwner() == player;
			}
		});
		Unit base = unit(world, new Predicate<Unit>() {
			@Override
			public boolean test(Unit u) {
				return u.isFixed() && u.getOwner() == null && u.getType().getName().equals("Base");
			}
		});
		Unit own = unit(world, new Predicate<Unit>() {
			@Override
			public boolean test(Unit u) {
				return u.isFixed() && u.getOwner() == player;
			}
		});
		// Orders the infantry to capture a neutral base and the own base to build infantry, then
		// gives the player a unit with income, so all three sounds can occur.
		assertTrue(director.enterTarget(infantry, base));
		assertTrue(director.enterBuild(own, infantry.getType()));
		unit(world, new Predicate<Unit>() {
			@Override
			public boolean test(Unit u) {
				return u.getType().getIncome() > 0;
			}
		}).setOwner(player);
		player.setIncome(10);
		// A longer frame delta advances the world faster per frame; delta is static and shared, so
		// finally restores the default even if the wait fails.
		Driver.delta = 0.25f;
		try {
			assertTrue(d.until(600, new BooleanSupplier() {
				@Override
				public boolean getAsBoolean() {
					return played("audio_structure_captured.wav") && played("audio_unit_constructed.wav") && played("audio_income.wav");
				}
			}));
		} finally {
			Driver.delta = 1 / 30f;
		}
		assertSame(player, base.getOwner());
	}

	@Test
	void displayAIDrawsOverlay() {
		prefs().putBoolean("displayAI", true).flush();
		try {
			Driver d = Driver.play(new Skirmish());
			VectorRND via = d.get("via");
			int draws = Headless.draws;
			d.frames(1);
			// Text appears after one frame, lines may take up to 300 frames, and the draw counter
			// must grow by more than 2.
			assertTrue(Driver.<Integer>get(via, "textCount") > 0);
			assertTrue(d.until(300, new BooleanSupplier() {
				@Override
				public boolean getAsBoolean() {
					return Driver.<Integer>get(via, "lineCount") > 0;
				}
			}));
			assertTrue(Headless.draws > draws + 2);
		} finally {
			// The preference is removed and flushed even on failure, so later tests run without
			// the overlay.
			prefs().remove("displayAI");
			prefs().flush();
		}
	}

}
