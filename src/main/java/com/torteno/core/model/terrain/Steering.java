/*
 * Names the ten possible grid steps. Terrain turns the neighbour offset it picks into one of these
 * constants through of.
 */
package com.torteno.core.model.terrain;

/**
 * One step on the tile grid: the eight neighbours, Y0X0 for none (arrived) and INVALID for an
 * unreachable target.
 */
public enum Steering {
	Y0X0(0, 0),
	YMXM(-1, -1), YMX0(0, -1), YMXP(1, -1),
	Y0XM(-1, 0), Y0XP(1, 0),
	YPXM(-1, 1), YPX0(0, 1), YPXP(1, 1),
	INVALID(0, 0);

	private final int dx, dy;

	private Steering(int dx, int dy) {
		this.dx = dx;
		this.dy = dy;
	}

	public final int dx() {
		return dx;
	}

	public final int dy() {
		return dy;
	}

	/** Returns the step for the given offsets (-1, 0 or 1 each). */
	public static Steering of(int dx, int dy) {
		Steering[] steerings = values();
		// Only the first nine constants are searched, so INVALID, which shares the (0, 0) offsets
		// with Y0X0, is never matched. (0, 0) yields Y0X0, and any offset outside -1..1 yields
		// INVALID.
		for (int i = 0; i < 9; i++) {
			if (steerings[i].dx == dx && steerings[i].dy == dy) {
				return steerings[i];
			}
		}
		return INVALID;
	}

}
