/*
 * Plays a skirmish through Driver and checks what taps, drags and key presses on the map do to the
 * selection, the mode, units' orders and the sounds played. play() fills the per-test fields d and
 * world and aims the camera, and every helper after it needs both, so each test calls play()
 * first. Units are found by type and owner id and are clicked at their map positions. place() and
 * look() move a unit or the camera directly to set up a case.
 */
package com.torteno.core.screen;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.torteno.core.model.World;
import com.torteno.core.model.element.Unit;
import com.torteno.core.model.element.UnitList;
import com.torteno.core.model.terrain.Location;
import com.torteno.core.model.terrain.Terrain;
import com.torteno.core.render.GFXObject;
import com.torteno.core.store.impl.Skirmish;

/** Selecting units and giving them orders with the mouse on the skirmish map. */
class SelectOrderTest {

	@TempDir
	static File save;

	@BeforeAll
	static void init() {
		Driver.install();
		System.setProperty("user.home", save.getPath());
	}

	Driver d;
	World world;

	/** A skirmish in play (mode NONE), the camera on the own Base. */
	void play() {
		d = Driver.play(new Skirmish());
		world = d.get("world");
		look(12.5f, 4.5f);
	}

	/** The n-th unit of the type and owner (player id). */
	Unit unit(String type, int owner, int n) {
		for (int i = 0; i < world.getUnits().size(); i++) {
			Unit u = world.getUnits().get(i);
			// Units without an owner are skipped before the id is read, and n counts down only on
			// matches, so n = 1 returns the second.
			if (u.getType().getName().equals(type) && u.getOwner() != null && u.getOwner().getId() == owner && n-- == 0) return u;
		}
		throw new AssertionError(type);
	}

	void tap(Unit u, boolean right) {
		d.clickMap(u.getPosition().getX(), u.getPosition().getY(), right);
	}

	UnitList sel() {
		return d.get("selection");
	}

	boolean visible(String panel) {
		return d.<GFXObject>get(panel).isVisible();
	}

	/** Left press at (x0, y0) held for hold frames, dragged to (x1, y1) in 4 frames, released. */
	void drag(int x0, int y0, int x1, int y1, int hold) {
		Driver.x = x0;
		Driver.y = y0;
		Driver.left = true;
		d.frames(hold);
		for (int i = 1; i <= 4; i++) {
			// The pointer moves in integer quarter steps after being held hold frames at the
			// start. From x0 = 100 to x1 = 140 it visits 110, 120, 130 and 140, one per frame.
			Driver.x = x0 + (x1 - x0) * i / 4;
			Driver.y = y0 + (y1 - y0) * i / 4;
			d.frames(1);
		}
		Driver.left = false;
		d.frames(1);
	}

	/** Moves a unit on the map. */
	void place(Unit u, float x, float y) {
		Terrain t = world.getTerrain();
		// The unit leaves the terrain at its old spot before its position changes and is added
		// back at the new one.
		t.removeMobileUnit(u);
		u.getPosition().set(x, y);
		t.addMobileUnit(u);
	}

	/** Centres the camera on a map point. */
	void look(float x, float y) {
		Driver.call(d.screen(), "center", x, y);
	}

	boolean near(Unit u, float x, float y) {
		return near(u.getPosition(), x, y);
	}

	boolean near(Location l, float x, float y) {
		return l.distance(x, y) < 0.5f;
	}

	@Test
	void selection() {
		play();
		Unit inf = unit("Infantry", 0, 0), inf2 = unit("Infantry", 0, 1), tank = unit("Tank", 0, 0);
		tap(inf, false);
		assertEquals("VIEW", d.mode());
		assertTrue(visible("unitInfoPanel"));
		tap(unit("Transport", 0, 0), false);
		assertTrue(visible("unitHostPanel") && !visible("unitInfoPanel"));
		tap(unit("Base", 0, 0), false);
		assertTrue(visible("unitFullPanel"));
		d.clickMap(10, 2, false);
		assertEquals("NONE", d.mode());
		assertEquals(0, sel().size());
		// Shift-drag box around both Infantry and the Tank
		int[] a = d.at(9.5f, 3.5f), b = d.at(9.5f, 5.5f), c = d.at(10.5f, 4.5f);
		Driver.keys.add(Keys.SHIFT_LEFT);
		// The box corners are the units' screen points widened by 20 pixels, so all three units
		// lie inside it.
		drag(b[0] - 20, a[1] - 20, c[0] + 20, c[1] + 20, 1);
		Driver.keys.clear();
		assertEquals(3, sel().size());
		assertTrue(visible("unitListPanel"));
		// double click: the Infantry near the tapped one, not the Tank
		d.clickMap(10, 2, false).frames(10);
		tap(inf, false);
		tap(inf, false);
		assertTrue(sel().contains(inf2) && sel().size() == 2);
		// Ctrl adds the Tank
		Driver.keys.add(Keys.CONTROL_LEFT);
		tap(tank, false);
		Driver.keys.clear();
		assertEquals(3, sel().size());
		// long press then drag selects with touch scroll on, where a plain drag scrolls
		d.clickMap(10, 2, false);
		Gdx.app.getPreferences("torteno").putBoolean("touchScroll", true);
		try {
			// Held for 40 frames before moving, the press counts as long and drags a selection box
			// instead of scrolling the view.
			drag(b[0] - 20, a[1] - 20, c[0] + 20, c[1] + 20, 40);
		} finally {
			Gdx.app.getPreferences("torteno").remove("touchScroll");
		}
		assertEquals(3, sel().size());
	}

	@Test
	void moveAndAttack() {
		play();
		Unit tank = unit("Tank", 0, 0), enemy = unit("Infantry", 1, 0);
		look(10.5f, 4.5f);
		tap(tank, false);
		d.clickMap(10.5f, 2.5f, true);
		assertTrue(near(tank.getTarget(), 10.5f, 2.5f));
		assertTrue(d.until(300, new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return near(tank, 10.5f, 2.5f);
			}
		}));
		place(enemy, 7.5f, 1.5f); // seen by an Infantry, out of every own unit's range
		tap(tank, false);
		// A right click on the enemy makes the Tank's target that unit rather than a point.
		tap(enemy, true);
		assertSame(enemy, tank.getTarget().getUnit());
		assertTrue(d.until(300, new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return enemy.getStrength() <= 40;
			}
		})); // a shell
	}

	@Test
	void boardAndUnload() {
		play();
		Unit inf = unit("Infantry", 0, 0), inf2 = unit("Infantry", 0, 1), ship = unit("Transport", 0, 0);
		tap(inf, false);
		tap(ship, true);
		tap(inf2, false);
		tap(ship, true);
		assertTrue(d.until(600, new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return ship.getHostedUnits().size() == 2;
			}
		}));
		tap(ship, false);
		Driver.keys.add(Keys.SHIFT_LEFT);
		// Shift with a right click on ground, while the loaded ship is selected, selects its
		// hosted units in MOVE mode and lands them at the point.
		d.clickMap(11.5f, 3.5f, true);
		Driver.keys.clear();
		assertEquals("MOVE", d.mode());
		assertTrue(sel().contains(inf) && sel().contains(inf2));
		assertTrue(d.until(600, new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return ship.getHostedUnits().size() == 0 && near(inf, 11.5f, 3.5f);
			}
		}));
	}

	@Test
	void patrolStopRally() {
		play();
		Unit tank = unit("Tank", 0, 0), base = unit("Base", 0, 0);
		look(10.5f, 4.5f);
		tap(tank, false);
		d.key(Keys.P);
		// P waits for the patrol point. The right click then sets PATROL with a next target as
		// well as the current one.
		assertEquals("MOVE_PATROL", d.mode());
		d.clickMap(10.5f, 2.5f, true);
		assertEquals(Unit.Mode.PATROL, tank.getMode());
		assertTrue(tank.getTargetNext() != null && near(tank.getTarget(), 10.5f, 2.5f));
		d.frames(10);
		tap(tank, false);
		// Right-clicking the Tank itself clears its target; doing the same on the Base below
		// clears its rally point.
		tap(tank, true);
		assertNull(tank.getTarget());
		tap(base, false);
		d.clickMap(11.5f, 2.5f, true);
		assertTrue(near(base.getRallyPoint(), 11.5f, 2.5f));
		tap(base, true);
		assertFalse(base.hasRallyPoint());
	}

	@Test
	void invalid() {
		play();
		Unit tank = unit("Tank", 0, 0);
		tap(tank, false);
		d.clickMap(14.5f, 3.5f, true); // water
		assertTrue(Driver.played.contains("shared/audio_invalid.wav"));
		// invalidEnded lies ahead of world time, and the mode stays VIEW.
		assertTrue(d.<Float>get("invalidEnded") > world.getTime());
		assertEquals("VIEW", d.mode());
		// Sounds are cleared so the second check sees only the tap on the enemy Base.
		Driver.played.clear();
		place(tank, 21.5f, 3.5f);
		look(19.5f, 4.5f);
		d.frames(2); // the Tank explores the enemy Base
		// Tapping the enemy Base plays the invalid sound and keeps that Base as invalidUnit.
		tap(unit("Base", 1, 0), false);
		assertTrue(Driver.played.contains("shared/audio_invalid.wav"));
		assertSame(unit("Base", 1, 0), d.get("invalidUnit"));
	}
}
