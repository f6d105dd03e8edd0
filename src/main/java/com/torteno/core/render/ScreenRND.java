/*
 * Owns the sprite batch and the y-down camera for the GUI. render draws the current object tree
 * from origin (0, 0), each object calling back into draw or getBatch, then restores the blending
 * the screens expect. resize must follow every window size change so the layout matches the
 * screen.
 */
package com.torteno.core.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/**
 * Draws one GUI object tree over the screen with a sprite batch, in layout pixels with y down.
 */
public final class ScreenRND {

	/** The GUI texture. */
	private final GLES20Texture texture;
	/** Texture pixels per layout pixel of the texture regions. */
	private final int scale;
	private final SpriteBatch batch = new SpriteBatch();
	private final OrthographicCamera camera = new OrthographicCamera();
	private GFXObject object;

	public ScreenRND(GLES20Texture texture, int scale) {
		this.texture = texture;
		// scale converts TexArea layout pixels to texture pixels. With scale 2, a 16 by 16 region
		// at (8, 0) reads 32 by 32 texels at (16, 0).
		this.scale = scale;
		resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
	}

	public final GLES20Texture getTexture() {
		return texture;
	}

	/** The batch the objects draw with (between begin and end while rendering). */
	public final SpriteBatch getBatch() {
		return batch;
	}

	public final GFXObject getObject() {
		return object;
	}

	public final void setObject(GFXObject object) {
		this.object = object;
	}

	/** Sets the layout size of the screen. */
	public final void resize(int width, int height) {
		// yDown true puts the origin at the top left with y growing downward, matching GFXObject
		// coordinates.
		camera.setToOrtho(true, width, height);
		batch.setProjectionMatrix(camera.combined);
	}

	/** Draws a region of the GUI texture, stretched to the given rectangle. */
	public final void draw(GFXImage.TexArea area, float x, float y, float width, float height) {
		// The final flipY true undoes the y-down camera's flip so images appear upright.
		batch.draw(texture.getTexture(), x, y, width, height, area.getX() * scale, area.getY() * scale,
				area.getWidth() * scale, area.getHeight() * scale, false, true);
	}

	public final void render() {
		// With no root or a hidden root nothing is drawn, and the GL bindings and blending are
		// left as they were.
		if (object == null || !object.isVisible()) return;
		// the batch draws from client-side arrays: no buffer object may stay bound
		Gdx.gl20.glBindBuffer(GL20.GL_ARRAY_BUFFER, 0);
		Gdx.gl20.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, 0);
		batch.begin();
		object.draw(this, 0, 0);
		batch.end();
		// the batch turns blending off at its end; the screens draw with it on
		Gdx.gl20.glEnable(GL20.GL_BLEND);
		Gdx.gl20.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
	}

	/** Releases the batch and the texture. */
	public final void dispose() {
		batch.dispose();
		// Also disposes the texture passed to the constructor, so the caller must not dispose or
		// use it afterwards.
		texture.dispose();
	}

}
