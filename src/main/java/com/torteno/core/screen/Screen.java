/*
 * Base of all screens: the per-frame contract plus static resources shared between screens. The
 * shared GUI renderer is created lazily on first request and kept from then on. The tiles and
 * units textures are reference-counted: each acquire must be matched by exactly one dispose, the
 * first acquire loads the file and the last dispose frees it. Layout sizes are the window size
 * times the application scale factor, and the input helpers read mouse buttons or touch pointers
 * depending on the system configuration.
 */
package com.torteno.core.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.GL20;
import com.noblemaster.lib.base.app.Grantor;
import com.torteno.core.MainApplication;
import com.torteno.core.config.MainConfig;
import com.torteno.core.config.SysConfig;
import com.torteno.core.render.GLES20Texture;
import com.torteno.core.render.ScreenRND;
import com.torteno.stub.net.NetAdapter;
import com.torteno.stub.net.NetMapper;

/**
 * A screen of the game. MainApplication drives it: create, resume, resize, then update and render
 * per frame, pause (and resume, resize again) and finally pause and dispose.
 */
public abstract class Screen {

	/** The shared GUI renderer on the GUI texture. */
	private static ScreenRND screenGUI;

	/** The shared game textures and how many screens hold them. */
	private static GLES20Texture textureTiles, textureUnits;
	/**
	 * Acquire counts per texture; a texture object exists only while its count is above zero.
	 */
	private static int textureTilesCount, textureUnitsCount;

	public abstract void create();

	public abstract void resume();

	/** Returns the screen to switch to, or null to stay. */
	public abstract Screen update();

	protected abstract void resize();

	/** Lays the screen out for a new size, which the screen reads through getScreenWidth/Height. */
	public final void resize(int width, int height) {
		// The width and height are not passed on; the subclass reads the current window size
		// through getScreenWidth and getScreenHeight when it is called.
		resize();
	}

	/** Draws what all screens share on top; subclasses call it last. */
	public void render() {
	}

	public abstract void pause();

	public abstract void dispose();

	/** The layout width: the real width times the scale factor. */
	protected final int getScreenWidth() {
		// The cast truncates: a 1001-pixel window with scale 1.5 gives 1501, not 1502.
		return (int)(Gdx.graphics.getWidth() * MainApplication.scaleFactor);
	}

	protected final int getScreenHeight() {
		return (int)(Gdx.graphics.getHeight() * MainApplication.scaleFactor);
	}

	protected final int getInputX() {
		// Raw window pixels, unscaled; callers multiply by scaleFactor to get layout coordinates,
		// as DialogScreen does.
		return Gdx.input.getX();
	}

	protected final int getInputY() {
		return Gdx.input.getY();
	}

	/** True while the left button (mouse) or the first touch is down. */
	protected final boolean hasInputTouch() {
		return SysConfig.hasMouse() ? Gdx.input.isButtonPressed(Input.Buttons.LEFT) : Gdx.input.isTouched(0);
	}

	/** True while the right button (mouse) or a second touch is down. */
	protected final boolean hasInputTouchNext() {
		return SysConfig.hasMouse() ? Gdx.input.isButtonPressed(Input.Buttons.RIGHT) : Gdx.input.isTouched(1);
	}

	/** Keeps the pointer inside 0..size. */
	protected final int fixMouseX(int x, int size) {
		// Both bounds are inclusive: x = -3 gives 0, and x = 820 with size 800 gives 800.
		return Math.max(0, Math.min(size, x));
	}

	protected final int fixMouseY(int y, int size) {
		return Math.max(0, Math.min(size, y));
	}

	/** The GUI renderer all screens share. */
	protected final ScreenRND getScreenGUI() {
		if (screenGUI == null) {
			// Built once on first use with the GUI texture; no method here disposes it, so it
			// outlives every screen.
			screenGUI = new ScreenRND(texture("texture_gui.png"), 1);
		}
		return screenGUI;
	}

	private static GLES20Texture texture(String name) {
		// Clamped at the edges and sampled nearest, so texels are neither smoothed nor blended
		// across the image border.
		return new GLES20Texture(MainConfig.getAccess().pathAssets(MainConfig.getShared() + name),
				GL20.GL_CLAMP_TO_EDGE, GL20.GL_CLAMP_TO_EDGE, GL20.GL_NEAREST, GL20.GL_NEAREST);
	}

	/** Loads the 1024x1024 tiles texture once and hands the same one on. */
	protected final GLES20Texture acquireGameTextureTiles() {
		// Post-increment: the file is loaded only when the count was 0 before this call. A second
		// acquire moves the count from 1 to 2 and returns the existing texture.
		if (textureTilesCount++ == 0) {
			textureTiles = texture("texture_tiles.png");
		}
		return textureTiles;
	}

	/** Loads the 2048x2048 units texture once and hands the same one on. */
	protected final GLES20Texture acquireGameTextureUnits() {
		if (textureUnitsCount++ == 0) {
			textureUnits = texture("texture_units.png");
		}
		return textureUnits;
	}

	protected final void disposeGameTextureTiles() {
		// Pre-decrement: the texture is freed and cleared only when this release brings the count
		// from 1 to 0.
		if (--textureTilesCount == 0) {
			textureTiles.dispose();
			textureTiles = null;
		}
	}

	protected final void disposeGameTextureUnits() {
		if (--textureUnitsCount == 0) {
			textureUnits.dispose();
			textureUnits = null;
		}
	}

	protected final Grantor getGrantor() {
		// Application services, reached through its singleton instance.
		return MainApplication.getInstance().getGrantor();
	}

	protected final NetAdapter getNetAdapter() {
		return MainApplication.getInstance().getNetAdapter();
	}

	protected final NetMapper getNetMapper() {
		return MainApplication.getInstance().getNetMapper();
	}

}
