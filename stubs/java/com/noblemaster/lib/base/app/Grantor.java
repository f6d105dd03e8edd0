/*
 * Stand-in for the maker's licence server client, which cannot be had. No licence can be checked,
 * so nothing is ever granted and the game stays on its licence screen.
 */
package com.noblemaster.lib.base.app;

public final class Grantor {

	/** Whether the full game is licensed: never. */
	public final boolean isGranted() {
		return false;
	}

	/** Whether a limited (lite) licence is granted: never. */
	public final boolean isGrantedLimited() {
		return false;
	}

}
