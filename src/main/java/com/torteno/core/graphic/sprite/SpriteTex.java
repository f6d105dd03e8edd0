/*
 * Immutable frame description. cx and cy offset the image from the iso point, and tx, ty, tw and
 * th select the source rectangle in the units texture.
 */
package com.torteno.core.graphic.sprite;

/**
 * A frame in the units texture: the draw offset from the iso point and the texture rectangle.
 */
public final class SpriteTex {

	private final int cx, cy, tx, ty, tw, th;

	public SpriteTex(int cx, int cy, int tx, int ty, int tw, int th) {
		this.cx = cx;
		this.cy = cy;
		this.tx = tx;
		this.ty = ty;
		this.tw = tw;
		this.th = th;
	}

	public int getCX() {
		return cx;
	}

	public int getCY() {
		return cy;
	}

	public int getTX() {
		return tx;
	}

	public int getTY() {
		return ty;
	}

	public int getTW() {
		return tw;
	}

	public int getTH() {
		return th;
	}

}
