/*
 * Holds a site type's layers, drawn in list order. getCount gives the number of layers, and getTex
 * picks a layer's frame for a time, changing frame every 250 ms and wrapping around.
 */
package com.torteno.core.graphic.sprite;

import java.util.List;

/**
 * The layers of a site type, drawn in order, each with frames that follow the time.
 */
public final class SiteSprite {

	private final List<SpriteTex[]> layers;

	public SiteSprite(List<SpriteTex[]> layers) {
		this.layers = layers;
	}

	public final int getCount() {
		return layers.size();
	}

	/** The layer's frame, four a second. */
	public final SpriteTex getTex(int layer, long timeMillis) {
		SpriteTex[] frames = layers.get(layer);
		// At 1100 ms with 3 frames, 1100 / 250 = 4 and 4 % 3 selects frame 1. A layer with no
		// frames would divide by zero.
		return frames[(int) (timeMillis / 250 % frames.length)];
	}

}
