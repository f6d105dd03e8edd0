/*
 * Lets tests run screens headless. install swaps Gdx.input, Gdx.graphics and Gdx.audio for
 * Headless.zero proxies whose handlers answer from the static fields below, so a test sets
 * pointer, buttons, keys or delta and then calls frames, click or key, each of which steps
 * MainApplication.render. All of this state is static and shared by every Driver and every test,
 * which is why install resets it on each construction and why callers that change delta restore
 * it. The reflection helpers get, set and call reach private fields and methods of screens.
 */
package com.torteno.core.screen;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.noblemaster.lib.base.app.Grantor;
import com.torteno.core.Headless;
import com.torteno.core.MainApplication;
import com.torteno.core.control.IsoUtil;
import com.torteno.core.model.terrain.Vector;
import com.torteno.core.render.GFXGroup;
import com.torteno.core.render.GFXObject;
import com.torteno.core.store.Endeavor;
import com.torteno.stub.net.NetAdapter;
import com.torteno.stub.net.NetMapper;

/** Drives screens through a real MainApplication: set pointer, buttons and keys, run frames, read state with get/call. */
final class Driver {

	/** Size and frame delta (s) that Gdx.graphics reports. */
	static int width = 640, height = 480;
	static float delta = 1 / 30f;
	/** Pointer and left/right button that Gdx.input reports (left = touch 0, right = touch 1). */
	static int x, y;
	static boolean left, right;
	/** Keys held (Input.Keys codes). */
	static final Set<Integer> keys = new HashSet<Integer>();
	/** The input processor last set by MainApplication or a screen. */
	static InputProcessor processor;
	/** Paths of the sounds and songs played, in order; a song plays until paused or stopped. */
	static final List<String> played = new ArrayList<String>();
	/**
	 * Guards the proxy setup, so the originals captured below are the real objects and not an
	 * earlier proxy.
	 */
	private static boolean installed;

	/** The application; its field screen is the current screen. */
	final MainApplication app = new MainApplication(new Grantor(), new NetAdapter(), new NetMapper());

	/** Installs the fakes and starts the screen as MainApplication does (input processor, create, resume, resize). */
	Driver(Screen screen) {
		install();
		call(app, "start", screen);
	}

	/** Installs Headless and fake Gdx.input, graphics and audio (once); resets pointer, buttons, keys and played. */
	static synchronized void install() {
		Headless.init();
		// The reset runs on every call, even after the first install, so each new Driver starts
		// with no pointer, no keys and no recorded sounds.
		x = y = 0;
		left = right = false;
		keys.clear();
		played.clear();
		if (installed) return;
		installed = true;
		// Kept so that calls the proxies don't handle are forwarded to the original objects.
		final Input input = Gdx.input;
		final Graphics graphics = Gdx.graphics;
		Gdx.input = Headless.zero(Input.class, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
				// i is the first argument when that is an Integer, else 0, so no-argument calls
				// such as isTouched() act as index 0 and report left.
				int i = a != null && a[0] instanceof Integer ? (Integer) a[0] : 0;
				switch (m.getName()) {
				case "getX": return x;
				case "getY": return y;
				case "isButtonPressed": return i == Input.Buttons.LEFT ? left : i == Input.Buttons.RIGHT && right;
				case "isTouched": return i == 0 ? left : i == 1 && right;
				// ANY_KEY reports true while any key is held.
				case "isKeyPressed": return keys.contains(i) || i == Input.Keys.ANY_KEY && !keys.isEmpty();
				case "setInputProcessor": processor = (InputProcessor) a[0]; return null;
				case "getInputProcessor": return processor;
				default: return m.invoke(input, a);
				}
			}
		});
		Gdx.graphics = Headless.zero(Graphics.class, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
				String n = m.getName();
				// Matched by suffix, so every method ending in Width or Height reports the fake
				// size, and getDeltaTime reports delta.
				return n.endsWith("Width") ? width : n.endsWith("Height") ? height : n.endsWith("DeltaTime") ? delta : m.invoke(graphics, a);
			}
		});
		Gdx.audio = Headless.zero(Audio.class, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method m, Object[] a) {
				final String path = ((FileHandle) a[0]).path();
				// A one-element array, so the inner handler can change the playing flag.
				final boolean[] on = {false};
				InvocationHandler player = new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method m, Object[] a) {
						String n = m.getName();
						if (n.equals("play")) played.add(path);
						// play records the path and sets the flag; pause, stop and dispose clear
						// it; isPlaying reports it, and every other call returns null.
						if (n.matches("play|pause|stop|dispose")) on[0] = n.equals("play");
						return n.equals("isPlaying") ? on[0] : null;
					}
				};
				// newSound gets a Sound proxy and any other call gets a Music proxy, both bound to
				// the path of the first argument.
				return m.getName().equals("newSound") ? Headless.zero(Sound.class, player) : Headless.zero(Music.class, player);
			}
		});
	}

	/** The current screen. */
	Screen screen() {
		return get(app, "screen");
	}

	/** A field of the current screen, e.g. d.get("world"). */
	<T> T get(String name) {
		return get(screen(), name);
	}

	/** The current GameScreen's mode name, e.g. "INFO". */
	String mode() {
		return get("mode").toString();
	}

	/** Runs n frames as MainApplication.render (update, on a next screen pause+dispose+start, render). */
	Driver frames(int n) {
		for (int i = 0; i < n; i++) app.render();
		return this;
	}

	/** Starts a GameScreen on the endeavor and plays it past INFO and INIT into NONE. */
	static Driver play(Endeavor endeavor) {
		Driver d = new Driver(new GameScreen(endeavor));
		// Clicks id 0 of the info dialog, then gives the screen up to 20 frames to reach NONE; on
		// failure the assertion message is the mode it got stuck in.
		d.click((GFXObject)d.get("infoDialog"), 0);
		if (!d.untilPlaying()) {
			throw new AssertionError(d.mode());
		}
		return d;
	}

	/** Runs frames until a GameScreen is in NONE (past its dialogs), at most 20; returns whether it is. */
	boolean untilPlaying() {
		return until(20, new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return mode().equals("NONE");
			}
		});
	}

	/** Runs frames until the condition holds, at most n; returns whether it holds. */
	boolean until(int n, BooleanSupplier done) {
		// The condition is tested before every frame, so no frame runs once it holds, and at most
		// n frames run before the final check.
		for (int i = 0; i < n && !done.getAsBoolean(); i++) app.render();
		return done.getAsBoolean();
	}

	/** Sleeps (for screens that wait on the clock, e.g. LoadScreen's 100 ms). */
	Driver sleep(long ms) throws InterruptedException {
		Thread.sleep(ms);
		return this;
	}

	/** Moves the pointer, holds the left or right button one frame and releases it the next. */
	Driver click(int px, int py, boolean rightButton) {
		x = px;
		y = py;
		left = !rightButton;
		right = rightButton;
		frames(1);
		// Press and release fall on separate frames, so polling code sees the button down in one
		// render and up in the next.
		left = right = false;
		return frames(1);
	}

	Driver click(int px, int py) {
		return click(px, py, false);
	}

	/** Left-clicks the centre of the visible object with the id in root's tree (root's parent at 0, 0). */
	Driver click(GFXObject root, Object id) {
		float[] b = bounds(root, id);
		if (b == null) throw new AssertionError("no visible object with id " + id);
		return click((int) (b[0] + b[2] / 2), (int) (b[1] + b[3] / 2));
	}

	/** Screen pixel {x, y} of a map point (tiles) in the current GameScreen's camera (translation, zoom). */
	int[] at(float mapX, float mapY) {
		Vector t = get(screen(), "translation");
		float s = get(screen(), "scaleFactor");
		// Map tiles go through IsoUtil with 128 × 64 tiles, are shifted by the camera translation,
		// then scaled by scaleFactor and rounded to pixels.
		return new int[] {Math.round((t.getX() + IsoUtil.getIsoX(mapX, mapY, 128)) * s), Math.round((t.getY() + IsoUtil.getIsoY(mapX, mapY, 64)) * s)};
	}

	/** Clicks a map point (tiles) of the current GameScreen with the left or right button. */
	Driver clickMap(float mapX, float mapY, boolean rightButton) {
		int[] p = at(mapX, mapY);
		return click(p[0], p[1], rightButton);
	}

	/** Holds the key one frame (keyDown to the processor first), then releases it (keyUp) and runs one more. */
	Driver key(int code) {
		keys.add(code);
		// The key is both sent as an event and held in keys, so event-driven and polling code both
		// see it; processor must already be set through setInputProcessor.
		processor.keyDown(code);
		frames(1);
		keys.remove(code);
		processor.keyUp(code);
		return frames(1);
	}

	/** Sends a wheel scroll (amountY) to the processor and runs one frame. */
	Driver scroll(float amount) {
		processor.scrolled(0, amount);
		return frames(1);
	}

	/** Pauses and resumes the application as the backend does (screen pause; resume, resize). */
	Driver pauseResume() {
		app.pause();
		app.resume();
		return this;
	}

	/** Absolute {x, y, width, height} of the topmost visible object with the id in the visible tree, or null. */
	static float[] bounds(GFXObject object, Object id) {
		if (!object.isVisible()) return null;
		if (id.equals(object.getId())) return new float[] {object.getX(), object.getY(), object.getWidth(), object.getHeight()};
		// Only a GFXGroup has children, read from its private children field; any other object
		// ends the search.
		List<GFXObject> children = object instanceof GFXGroup ? get(object, "children") : new ArrayList<GFXObject>();
		// Children are tried from last to first, so when several share the id, the one latest in
		// the list wins.
		for (int i = children.size() - 1; i >= 0; i--) {
			float[] b = bounds(children.get(i), id);
			if (b != null) {
				// Child coordinates are relative, so each level on the way back adds its own x and
				// y, the root included.
				b[0] += object.getX();
				b[1] += object.getY();
				return b;
			}
		}
		return null;
	}

	/** Reads a field, private or inherited (static ones too), e.g. get(game, "mode"). */
	@SuppressWarnings("unchecked")
	static <T> T get(Object object, String name) {
		try {
			// A static field ignores the object argument, so the same lookup serves both kinds of
			// field.
			return (T) field(object.getClass(), name).get(object);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Writes a field, private or inherited (static ones too). */
	static void set(Object object, String name, Object value) {
		try {
			field(object.getClass(), name).set(object, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Calls a method, private or inherited, by name and argument count, e.g. call(screen, "center", x, y). */
	@SuppressWarnings("unchecked")
	static <T> T call(Object object, String name, Object... args) {
		// Searches the class and then its superclasses, taking the first method with the right
		// name and parameter count; among overloads that share both, the pick follows
		// getDeclaredMethods order, which is unspecified.
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
			Method[] methods = c.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				Method m = methods[i];
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					try {
						m.setAccessible(true);
						return (T) m.invoke(object, args);
					} catch (ReflectiveOperationException e) {
						// The wrapped cause is rethrown, so a screen's own RuntimeException
						// reaches the test unchanged; anything else, including checked exceptions
						// and errors, becomes IllegalStateException.
						Throwable t = e.getCause() != null ? e.getCause() : e;
						throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
					}
				}
			}
		}
		throw new IllegalArgumentException(name);
	}

	private static Field field(Class<?> c, String name) {
		// Walks up the hierarchy, so a subclass field hides a superclass field of the same name.
		for (; c != null; c = c.getSuperclass()) {
			Field[] fields = c.getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				Field f = fields[i];
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
			}
		}
		throw new IllegalArgumentException(name);
	}

}
