/*
 * Supplies a unit type's current frame. getMovTex chooses by distance travelled and getAniTex by
 * clock time, while the HUD offset places overlays relative to the iso point.
 */
package com.torteno.core.graphic.sprite;

/**
 * The frames of a unit type: movement frames that follow the distance travelled (mobile units) or
 * animation frames that follow the time (fixed units), and the HUD's offset from the iso point.
 */
public final class UnitSprite {

	private final SpriteTex[] mov, ani;
	private final int hudX, hudY;

	/** Either frame array may be null. */
	public UnitSprite(SpriteTex[] mov, SpriteTex[] ani, int hudX, int hudY) {
		this.mov = mov;
		this.ani = ani;
		this.hudX = hudX;
		this.hudY = hudY;
	}

	/** The movement frame, four a tile while moving, else the first; null without movement frames. */
	public final SpriteTex getMovTex(boolean moving, float distance) {
		// Four frames per tile travelled: distance 2.3 gives index 9, which is frame 1 with four
		// frames. A unit that isn't moving shows frame 0.
		return mov == null ? null : mov[moving ? (int) (distance * 4) % mov.length : 0];
	}

	/** The animation frame, five a second; null without animation frames. */
	public final SpriteTex getAniTex(long timeMillis) {
		// 200 ms per frame: 1100 ms with 3 frames gives 5 % 3, frame 2.
		return ani == null ? null : ani[(int) (timeMillis / 200 % ani.length)];
	}

	public final int getHudX() {
		return hudX;
	}

	public final int getHudY() {
		return hudY;
	}

}
