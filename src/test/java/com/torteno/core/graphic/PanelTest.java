/*
 * Tests the GUI panels under Headless. Buttons are clicked by firing a press and a release at a
 * computed point, and private label texts are read by reflection. The tests cover the unit panels
 * on the tutorial map, the menu's music select, the scripted tutorial steps and sprite lookups on
 * the skirmish map. Every click is recorded in the clicked list through one listener, and JUnit
 * gives each test a fresh instance, so each test reads only the events it caused.
 */
package com.torteno.core.graphic;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.torteno.core.Headless;
import com.torteno.core.config.MainConfig;
import com.torteno.core.control.io.Director;
import com.torteno.core.control.io.DirectorLocal;
import com.torteno.core.graphic.sprite.UnitSprite;
import com.torteno.core.model.World;
import com.torteno.core.model.element.Unit;
import com.torteno.core.model.element.UnitList;
import com.torteno.core.model.element.UnitTypeList;
import com.torteno.core.model.terrain.Terrain;
import com.torteno.core.render.GFXLabel;
import com.torteno.core.render.GFXObject;
import com.torteno.core.render.GFXSelect;
import com.torteno.core.transfer.WorldGraphicIO;
import com.torteno.core.transfer.WorldIO;

class PanelTest {

	final List<GFXObject> clicked = new ArrayList<GFXObject>();
	final GFXObject.Listener listener = new GFXObject.Listener() {
		@Override
		public void handle(GFXObject object) {
			clicked.add(object);
		}
	};

	@BeforeAll
	static void init() {
		// Creates the headless application and the GL proxy before any test in this class.
		Headless.init();
	}

	/** Presses and releases at (x, y) of the object's parent, offset by (dx, dy). */
	void click(GFXObject parent, GFXObject child, float dx, float dy) {
		// The point is the parent's position plus the child's offset plus (dx, dy); for the hud at
		// (100, 50) with dx = 2, x is 102 plus the menu button's x.
		int x = (int) (parent.getX() + child.getX() + dx), y = (int) (parent.getY() + child.getY() + dy);
		parent.fire(listener, x, y, true);
		parent.fire(listener, x, y, false);
	}

	/** A private field declared by the object's class, e.g. field(label, "text"). */
	@SuppressWarnings("unchecked")
	static <T> T field(Object object, String name) throws ReflectiveOperationException {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(object);
	}

	static GFXLabel find(Panel panel, int id) {
		for (int i = 0; i < panel.buttons.size(); i++) {
			GFXLabel b = panel.buttons.get(i);
			// Only visible buttons match, so a hidden button gives null just as a missing one
			// does; the id is compared through Integer.equals.
			if (b.isVisible() && Integer.valueOf(id).equals(b.getId())) return b;
		}
		return null;
	}

	@Test
	void click() {
		HudPanel hud = new HudPanel(false, false);
		hud.setX(100);
		hud.setY(50);
		GFXLabel menu = find(hud, 0);
		click(hud, menu, 2, 2);
		// The click 120 to the left misses the button and the click on the hidden hud is ignored,
		// so only the first one reaches the listener.
		click(hud, menu, -120, 2);
		hud.setVisible(false);
		click(hud, menu, 2, 2);
		assertEquals(1, clicked.size());
		assertSame(menu, clicked.get(0));
	}

	@Test
	void unitPanels() throws Exception {
		World world = WorldIO.readWorld("config/maps/tutorial.txt");
		Director director = new DirectorLocal(world, world.getPlayers().get(0));
		Terrain terrain = world.getTerrain();
		Unit base = terrain.getFixedUnit(4, 4), infantry = terrain.getMobileUnits(6, 3).get(0);
		UnitTypeList types = base.getType().getProductionCapabilities();
		// Ordering the third production type gives the base a queued unit, which the full panel
		// shows as the button with id -1.
		assertTrue(director.enterBuild(base, types.get(2)));
		// The money is set only after the order, so the build above was paid from the map's
		// starting money.
		director.getPlayer().setMoney(10000);
		UnitFullPanel full = new UnitFullPanel(director);
		full.show(base);
		assertTrue(PanelTest.<String>field(full.info, "text").startsWith("Base"));
		for (int i = 0; i < types.size(); i++) {
			// The build buttons carry ids 1 up to the number of types, one for each type in order.
			assertTrue(PanelTest.<String>field(find(full, i + 1), "text").contains(types.get(i).getName()));
		}
		assertTrue(PanelTest.<String>field(find(full, -1), "text").startsWith(types.get(2).getName()));
		click(full, find(full, -1), 2, 2);
		assertEquals(-1, clicked.get(0).getId());
		UnitHostPanel host = new UnitHostPanel(director);
		host.show(terrain.getMobileUnits(10, 4).get(0));
		UnitInfoPanel info = new UnitInfoPanel(director);
		info.show(infantry);
		// The host and info panels both show order buttons 0 to 4, but ids 10000 and 10001 appear
		// only on the host panel.
		int[] ids = {0, 1, 2, 3, 4, 10000, 10001};
		for (int i = 0; i < ids.length; i++) {
			int id = ids[i];
			assertNotNull(find(host, id));
			assertEquals(id < 10000, find(info, id) != null);
		}
		assertTrue(PanelTest.<String>field(host.info, "text").startsWith("Transport") && PanelTest.<String>field(info.info, "text").startsWith("Infantry"));
		// Id 11000 is absent from the info panel for a single infantry but is expected on the list
		// panel for two.
		assertNull(find(info, 11000));
		info.show(terrain.getFixedUnit(16, 7));
		// The fixed unit at (16, 7) gets no button 0 in the info panel.
		assertNull(find(info, 0));
		UnitListPanel list = new UnitListPanel(director);
		UnitList units = new UnitList(2);
		units.add(infantry);
		units.add(terrain.getMobileUnits(6, 5).get(0));
		list.show(units, 2);
		assertTrue(PanelTest.<String>field(list.info, "text").contains("2 Infantry") && find(list, 11000) != null);
	}

	@Test
	void menuVolumes() {
		MenuDialog menu = new MenuDialog("Win");
		// The press and release at (101, 182) hit the music select, which becomes the first
		// clicked entry and is removed so the next click is read at index 0.
		menu.fire(listener, 101, 182, true);
		menu.fire(listener, 101, 182, false);
		GFXSelect music = (GFXSelect) clicked.remove(0);
		// The click lands at 7.5/11 of the select's width, and the select is expected to answer
		// with selection 7.
		click(menu, music, music.getWidth() * 7.5f / 11, 2);
		assertSame(music, clicked.get(0));
		assertEquals(4, music.getId());
		assertEquals(7, music.getSelection());
	}

	@Test
	void tutorial() throws Exception {
		TutorialPanel tutorial = new TutorialPanel(MainConfig.getTutorial(), LookAndFeel.getGUIFont(), LookAndFeel.getTutorialPatch(),
				LookAndFeel.getTutorialButton(), LookAndFeel.getTutorialArrow());
		tutorial.resize(1280, 720);
		Terrain terrain = WorldIO.readWorld("config/maps/tutorial.txt").getTerrain();
		// AcceptMission starts the tutorial, which opens in modal mode.
		tutorial.handle("AcceptMission");
		assertTrue(tutorial.isModal());
		List<String[]> steps = field(tutorial, "steps");
		GFXObject box = field(tutorial, "box"), next = field(tutorial, "next");
		for (int i = 0; i < steps.size(); i++) {
			String option = tutorial.getOption();
			if (option != null) {
				// Starting at 1 after a leading Z, or at 8 when the character at index 7 is Z, the
				// option is read in four-digit groups of a two-digit x and a two-digit y, each of
				// which must be a water tile. Otherwise p starts at 99 and no group is read unless
				// the option is longer than that.
				if (option.charAt(0) == 'A') assertTrue("12345Z".indexOf(option.charAt(option.length() > 7 ? 7 : 3)) >= 0);
				for (int p = option.charAt(0) == 'Z' ? 1 : option.length() > 7 && option.charAt(7) == 'Z' ? 8 : 99; p < option.length(); p += 4) {
					assertTrue(terrain.isWater(Integer.parseInt(option.substring(p, p + 2)), Integer.parseInt(option.substring(p + 2, p + 4))));
				}
			}
			// The next button's point is taken from the box's current position, before the step is
			// handled.
			int x = (int) (box.getX() + next.getX() + 2), y = (int) (box.getY() + next.getY() + 2);
			if (!tutorial.isModal()) {
				// A step that is not modal advances by its event name, steps.get(i)[0]; a modal
				// one advances by a click on next. Either way step must then equal i + 1.
				tutorial.handle(steps.get(i)[0]);
			} else {
				tutorial.handle(x, y, true);
				tutorial.handle(x, y, false);
			}
			assertEquals(i + 1, PanelTest.<Integer>field(tutorial, "step"));
		}
		// After the last step the panel hides. A panel built without arguments is hidden, is not
		// modal and has no option.
		assertFalse(tutorial.isVisible());
		TutorialPanel empty = new TutorialPanel();
		assertFalse(empty.isVisible() || empty.isModal() || empty.getOption() != null);
	}

	@Test
	void sprites() {
		World world = WorldIO.readWorld("config/maps/skirmish.txt");
		Unit unit = world.getTerrain().getMobileUnits(10, 4).get(0);
		UnitSprite sprite = WorldGraphicIO.readUnitSpriteContainer(world.getSetup()).get(unit);
		// Movement textures at times 0.3 and 0 differ, there is no animation texture at index 0,
		// and the site at (2, 9) has a count of 1.
		assertNotSame(sprite.getMovTex(true, 0.3f), sprite.getMovTex(true, 0));
		assertNull(sprite.getAniTex(0));
		assertEquals(1, WorldGraphicIO.readSiteSpriteContainer(world.getSetup()).get(world.getTerrain().getSite(2, 9)).getCount());
	}

}
