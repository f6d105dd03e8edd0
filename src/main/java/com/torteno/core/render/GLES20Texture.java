/*
 * Loads an internal image file into a libGDX Texture. Raw GL enum values for wrap and filter are
 * translated into the libGDX enums by linear search.
 */
package com.torteno.core.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.Texture.TextureWrap;
import com.noblemaster.lib.base.app.FilePointer;

/**
 * A texture loaded from an image file, with GL wrap and filter modes.
 */
public final class GLES20Texture {

	private final Texture texture;

	public GLES20Texture(FilePointer file, int wrapS, int wrapT, int minFilter, int magFilter) {
		TextureFilter min = filter(minFilter);
		// Mipmaps are generated only when the minifying filter uses them.
		texture = new Texture(Gdx.files.internal(file.getPath()), min.isMipMap());
		texture.setWrap(wrap(wrapS), wrap(wrapT));
		texture.setFilter(min, filter(magFilter));
	}

	private static TextureFilter filter(int gl) {
		TextureFilter[] values = TextureFilter.values();
		for (int i = 0; i < values.length; i++) {
			if (values[i].getGLEnum() == gl) return values[i];
		}
		// No match returns null. The constructor calls isMipMap on the min filter, so an unknown
		// minFilter value ends in a NullPointerException.
		return null;
	}

	private static TextureWrap wrap(int gl) {
		TextureWrap[] values = TextureWrap.values();
		for (int i = 0; i < values.length; i++) {
			if (values[i].getGLEnum() == gl) return values[i];
		}
		return null;
	}

	/** The libGDX texture, for drawing with a SpriteBatch. */
	public final Texture getTexture() {
		return texture;
	}

	/** Binds the texture to the active texture unit. */
	public final void bind() {
		texture.bind();
	}

	public final void dispose() {
		texture.dispose();
	}

}
