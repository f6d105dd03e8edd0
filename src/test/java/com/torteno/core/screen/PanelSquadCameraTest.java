/*
 * Plays a skirmish through Driver and checks what panel buttons, build and cancel, squad keys and
 * camera moves do to units, money, modes and the view. Each test starts with play(), finds own
 * units with unit(), and orders a unit by selecting it on the map and then clicking a panel
 * element by its id. It then reads the screen's values by name with d.get. The pointer, held keys
 * and screen size live in static Driver fields and preferences are global, so tests that change
 * them put them back.
 */
package com.torteno.core.screen;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Preferences;
import com.torteno.core.control.io.Director;
import com.torteno.core.graphic.OverviewPanel;
import com.torteno.core.graphic.SquadPanel;
import com.torteno.core.model.World;
import com.torteno.core.model.element.Unit;
import com.torteno.core.model.element.UnitList;
import com.torteno.core.model.element.UnitTypeList;
import com.torteno.core.model.player.Player;
import com.torteno.core.model.player.SquadList;
import com.torteno.core.model.terrain.Position;
import com.torteno.core.model.terrain.Vector;
import com.torteno.core.render.GFXObject;
import com.torteno.core.store.impl.Skirmish;

/** Panel orders, build and cancel, squad keys and the camera (drag, swipe, edge and keys, minimap, zoom) on the skirmish. */
class PanelSquadCameraTest {

	@TempDir
	static File save;

	@BeforeAll
	static void init() {
		Driver.install();
		// Points user.home at the temporary folder, so whatever the game saves under the home
		// folder during these tests goes there.
		System.setProperty("user.home", save.getPath());
	}

	/** A skirmish in NONE with the pointer resting mid-screen (no edge scroll). */
	static Driver play() {
		Driver d = Driver.play(new Skirmish());
		// The pointer position is static and would otherwise carry over from the previous test. At
		// the left edge it scrolls the camera, as camera() shows with x at 0.
		Driver.x = Driver.width / 2;
		Driver.y = Driver.height / 2;
		return d;
	}

	/** The own unit of the type, the n-th one. */
	static Unit unit(Driver d, String type, int n) {
		UnitList units = d.<World>get("world").getUnits();
		for (int i = 0; i < units.size(); i++) {
			Unit u = units.get(i);
			// n-- == 0 is tested last, so only matching units count down: n = 1 skips the first
			// own Tank and returns the second. The owner is compared by identity with the
			// director's player.
			if (u.getOwner() == d.<Director>get("director").getPlayer() && u.getType().getName().equals(type) && n-- == 0) return u;
		}
		throw new AssertionError(type);
	}

	/** Clicks the unit on the map, then the panel's button with the pointer resting mid-screen. */
	static Driver order(Driver d, Unit u, String panel, int id) {
		d.clickMap(u.getPosition().getX(), u.getPosition().getY(), false);
		assertEquals(u, d.<UnitList>get("selection").get(0));
		Driver.x = Driver.width / 2;
		Driver.y = Driver.height / 2;
		return d.click((GFXObject) d.get(panel), id);
	}

	@Test
	void panelCommands() {
		Driver d = play();
		Director director = d.get("director");
		Unit tank = unit(d, "Tank", 0), inf = unit(d, "Infantry", 0), ship = unit(d, "Transport", 0);
		assertTrue(director.enterTarget(tank, 10.5f, 8.5f));
		order(d, tank, "unitInfoPanel", 4);
		assertNull(tank.getTarget(), "stop");
		assertEquals("NONE", d.mode());
		director.enterSquad(director.getPlayer().getSquads().get(2), list(tank));
		order(d, tank, "unitInfoPanel", 11000);
		assertNull(tank.getSquad());
		tank.setStrength(100);
		order(d, tank, "unitInfoPanel", 2);
		assertEquals(Unit.Mode.REPAIR, tank.getMode());
		order(d, inf, "unitInfoPanel", 3);
		assertEquals(Unit.Mode.AUTO, inf.getMode());
		Unit inf1 = unit(d, "Infantry", 1);
		assertTrue(director.enterTarget(inf1, ship));
		// until returns false when the condition does not hold within its limit of 600, so the
		// test fails instead of hanging.
		assertTrue(d.until(600, new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return ship.getHostedUnits().contains(inf1);
			}
		}));
		order(d, ship, "unitHostPanel", -1);
		assertEquals("VIEW", d.mode());
		assertEquals(inf1, d.<UnitList>get("selection").get(0));
		order(d, ship, "unitHostPanel", 10001);
		assertTrue(ship.isHostedAuto());
		assertEquals(Unit.Mode.AUTO, inf1.getMode());
		order(d, ship, "unitHostPanel", 10000);
		assertEquals("MOVE", d.mode());
		assertEquals(inf1, d.<UnitList>get("selection").get(0));
		d.clickMap(11.5f, 7.5f, true);
		assertEquals(11.5f, inf1.getTarget().getX());
	}

	/** A UnitList of the units. */
	static UnitList list(Unit... units) {
		UnitList l = new UnitList(units.length);
		for (int i = 0; i < units.length; i++) {
			l.add(units[i]);
		}
		return l;
	}

	@Test
	void buildAndCancel() {
		Driver d = play();
		Player p = d.<Director>get("director").getPlayer();
		Unit base = unit(d, "Base", 0);
		// Prices are checked as differences from this amount. The Infantry from button 1 costs
		// 100, and after button 3 the total spent is 600, so the Tank costs 500.
		long money = p.getMoney();
		order(d, base, "unitFullPanel", 1);
		assertEquals(money - 100, p.getMoney());
		Unit inf = base.getHostedUnits().get(0);
		assertFalse(inf.isAssembled());
		assertTrue(d.until(300, new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return inf.isAssembled();
			}
		}));
		d.click((GFXObject) d.get("unitFullPanel"), 3);
		Unit tank = base.getHostedUnits().get(base.getHostedUnits().size() - 1);
		assertEquals(money - 600, p.getMoney());
		// A queued row is addressed as -(index + 1). The base starts empty, so the Infantry is at
		// 0, the Tank at 1 and the id is -2. Cancelling refunds the 500 and removes the Tank from
		// the base and from the world.
		d.click((GFXObject) d.get("unitFullPanel"), -base.getHostedUnits().indexOf(tank) - 1);
		assertEquals(money - 100, p.getMoney());
		assertFalse(base.getHostedUnits().contains(tank));
		assertFalse(d.<World>get("world").getUnits().contains(tank));
	}

	@Test
	void fullBasePanelStaysOnScreen() {
		// The size is set before play(), so the screen is built at 1280 by 720. Because the size
		// is static, the finally block puts back 640 by 480 even when an assertion fails.
		Driver.width = 1280;
		Driver.height = 720;
		try {
			Driver d = play();
			Director director = d.get("director");
			Unit base = unit(d, "Base", 0);
			director.getPlayer().setMoney(10000);
			for (int i = 0; i < 8; i++) {
				assertTrue(director.enterBuild(base, base.getType().getProductionCapabilities().get(0)));
			}
			d.clickMap(base.getPosition().getX(), base.getPosition().getY(), false);
			// Ids -8 to -1 are the eight queued rows, by the same -(index + 1) scheme as in
			// buildAndCancel, and 1 to 8 are the build buttons; 0 is skipped. bounds gives x, y,
			// width and height, so b[1] + b[3] is the row's far edge, which must stay within the
			// screen height.
			for (int id = -8; id <= 8; id++) {
				float[] b = Driver.bounds(d.get("unitFullPanel"), id);
				assertTrue(id == 0 || b[1] + b[3] <= Driver.height, "row " + id);
			}
		} finally {
			Driver.width = 640;
			Driver.height = 480;
		}
	}

	@Test
	void unaffordableBuildDoesNothing() {
		Driver d = play();
		Unit base = unit(d, "Base", 0);
		d.clickMap(base.getPosition().getX(), base.getPosition().getY(), false);
		// The Fighter button's bounds are read while the panel shows the base. The click below
		// hits its centre by pixel, so it goes through the panel's own hit test rather than the
		// id.
		float[] fighter = Driver.bounds(d.get("unitFullPanel"), 8);
		d.<Director>get("director").getPlayer().setMoney(1000);
		// Clearing the played sounds makes any sound from the refused click fail the last
		// assertion.
		Driver.played.clear();
		d.click((int) (fighter[0] + fighter[2] / 2), (int) (fighter[1] + fighter[3] / 2));
		assertTrue(base.getHostedUnits().isEmpty());
		assertTrue(Driver.played.isEmpty());
	}

	/** Presses the key while holding the modifier (0 for none). */
	static Driver key(Driver d, int modifier, int code) {
		// The modifier is held for this one key press only; with 0 nothing is added.
		if (modifier != 0) Driver.keys.add(modifier);
		d.key(code);
		Driver.keys.remove(modifier);
		return d;
	}

	@Test
	void squads() {
		Driver d = play();
		SquadList squads = d.<Director>get("director").getPlayer().getSquads();
		Unit tank = unit(d, "Tank", 0), inf = unit(d, "Infantry", 0);
		SquadPanel panel = d.get("squadPanel");
		d.clickMap(10.5f, 4.5f, false);
		key(d, Keys.SHIFT_LEFT, Keys.NUM_1);
		assertEquals(squads.get(0), tank.getSquad());
		assertEquals(0, panel.getToggleSelected());
		d.clickMap(9.5f, 3.5f, false);
		key(d, Keys.CONTROL_LEFT, Keys.NUM_1);
		assertEquals(list(tank, inf), squads.get(0).getUnits());
		key(d, 0, Keys.D);
		assertEquals("NONE", d.mode());
		assertTrue(d.<UnitList>get("selection").isEmpty());
		assertEquals(-1, panel.getToggleSelected());
		key(d, 0, Keys.NUM_1);
		assertEquals("VIEW", d.mode());
		assertEquals(squads.get(0).getUnits(), d.get("selection"));
		assertNotEquals(Driver.height / 2, d.at(10, 4)[1]);
		// A second press centres the view on the squad. The midpoint of the Tank at 10.5, 4.5 and
		// the Infantry at 9.5, 3.5 is 10, 4, which then lies at the screen centre.
		key(d, 0, Keys.NUM_1);
		assertArrayEquals(new int[] {Driver.width / 2, Driver.height / 2}, d.at(10, 4));
		key(d, 0, Keys.G);
		assertEquals(squads.get(1), tank.getSquad());
		assertTrue(squads.get(0).getUnits().isEmpty());
		d.clickMap(10.5f, 4.5f, false);
		key(d, 0, Keys.U);
		assertNull(tank.getSquad());
		assertEquals(list(inf), squads.get(1).getUnits());
	}

	@Test
	void squadAddOfNoMatchingUnitDeselects() {
		Driver d = play();
		Director director = d.get("director");
		director.enterSquad(director.getPlayer().getSquads().get(0), list(unit(d, "Tank", 0)));
		Unit ship = unit(d, "Transport", 0);
		d.clickMap(ship.getPosition().getX(), ship.getPosition().getY(), false);
		float[] stop = Driver.bounds(d.get("unitHostPanel"), 4);
		key(d, Keys.CONTROL_LEFT, Keys.NUM_1);
		d.click((int) (stop[0] + stop[2] / 2), (int) (stop[1] + stop[3] / 2));
		assertEquals("NONE", d.mode());
	}

	@Test
	void camera() {
		Driver d = play();
		// the view starts on the first mobile unit, and a commando keeps it against later units
		assertArrayEquals(new int[] {Driver.width / 2, Driver.height / 2}, d.at(9.5f, 3.5f));
		World world = d.get("world");
		Player player = d.<Director>get("director").getPlayer();
		UnitTypeList types = world.getSetup().getUnitTypeDump();
		world.addUnit(new Unit(world.nextId(), types.find("Commando"), player, new Position(16.5f, 12.5f, null)));
		world.addUnit(new Unit(world.nextId(), types.find("Infantry"), player, new Position(15.5f, 12.5f, null)));
		// The view moves to the Commando only once the screen is resized, here to its unchanged
		// size.
		d.app.resize(Driver.width, Driver.height);
		assertArrayEquals(new int[] {Driver.width / 2, Driver.height / 2}, d.at(16.5f, 12.5f));
		OverviewPanel overview = d.get("overviewPanel");
		Vector t = d.get("translation");
		// One scroll step in gives 0.96. Two steps back from there would pass 1 whether a step
		// adds or multiplies, so the exact 1 afterwards shows the scale is capped at 1.
		d.scroll(1);
		assertEquals(0.96f, d.<Float>get("scaleFactor"), 1e-6f);
		d.scroll(-2);
		assertEquals(1f, d.<Float>get("scaleFactor"));
		d.click(overview, 102);
		assertEquals(0.5f, d.<Float>get("scaleFactor"));
		assertNull(Driver.bounds(overview, 102));
		// A raw click on the minimap, 132 pixels right of the overview panel's x and at y 65,
		// centres the view on map point 16, 12.
		d.click((int) overview.getX() + 132, 65);
		assertArrayEquals(new int[] {Driver.width / 2, Driver.height / 2}, d.at(16, 12));
		d.click(overview, 101);
		assertEquals(1f, d.<Float>get("scaleFactor"));
		d.click(overview, 100);
		assertFalse(overview.isShowMap());
		assertFalse(Driver.<Boolean>get(d.get("minimap"), "visible"));
		d.click(overview, 200);
		assertTrue(overview.isShowMap());
		assertTrue(Driver.<Boolean>get(d.get("minimap"), "visible"));
		float x = t.getX();
		// With the pointer at the left edge the translation grows by about 20 per frame, 200 over
		// 10 frames.
		Driver.x = 0;
		d.frames(10);
		assertEquals(x + 200, t.getX(), 1);
		Driver.x = Driver.width / 2;
		// Holding the right arrow key scrolls back at the same speed, so 10 frames take the 200
		// off again.
		Driver.keys.add(Keys.RIGHT);
		d.frames(10);
		Driver.keys.clear();
		assertEquals(x, t.getX(), 1);
	}

	@Test
	void dragAndSwipeWithoutMouseControl() {
		Preferences p = Gdx.app.getPreferences("torteno");
		// The preferences are copied first so that the finally block can restore them exactly.
		Map<String, ?> old = new HashMap<String, Object>(p.get());
		p.putBoolean("mouseControl", false).putBoolean("touchScroll", true);
		try {
			Driver d = play();
			Vector t = d.get("translation");
			float x = t.getX(), y = t.getY();
			// Each of the 8 frames moves the pointer by 10, 5, and the ninth frame applies the
			// last move. With mouse control off, a drag therefore moves the view 80, 40, one to
			// one with the pointer.
			Driver.left = true;
			for (int i = 0; i < 8; i++) {
				d.frames(1);
				Driver.x += 10;
				Driver.y += 5;
			}
			d.frames(1);
			assertEquals(x + 80, t.getX(), 0.5f);
			assertEquals(y + 40, t.getY(), 0.5f);
			Driver.left = false;
			// After release the view keeps moving with a decaying velocity: it passes 80, and the
			// velocity read now is larger than it is ten frames later.
			d.frames(2);
			float vx = d.get("scrollVelocityX");
			assertTrue(d.<Boolean>get("scrollDecelerating"));
			assertTrue(t.getX() > x + 80);
			d.frames(10);
			assertTrue(d.<Float>get("scrollVelocityX") < vx);
			assertTrue(d.until(300, new BooleanSupplier() {
				@Override
				public boolean getAsBoolean() {
					return !d.<Boolean>get("scrollDecelerating");
				}
			}));
			x = t.getX();
			assertEquals(x, d.frames(5).<Vector>get("translation").getX());
		} finally {
			p.clear();
			p.put(old);
			p.flush();
		}
	}
}
