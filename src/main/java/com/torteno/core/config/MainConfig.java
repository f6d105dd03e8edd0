/*
 * Static holder for where game assets live. One Access rooted at the class path resolves asset
 * paths, and the folder getters are prefixed to file names, as getTutorial does with the config
 * folder. The lite flag is only written here, through setLiteGranted.
 */
package com.torteno.core.config;

import com.noblemaster.lib.base.app.Access;
import com.noblemaster.lib.base.app.FilePointer;

/**
 * Static configuration of the game: asset folders, playlist and tutorial.
 */
public final class MainConfig {

	/** Assets lie at the root of the class path (libGDX internal files). */
	private static final Access access = new Access("");

	/** True if the licence grants the lite version only. */
	private static boolean liteGranted;

	private MainConfig() {}

	public static Access getAccess() {
		return access;
	}

	/** Folder of the shared assets (sounds, textures). */
	public static String getShared() {
		return "shared/";
	}

	/** Folder of the configuration assets (music, maps, tutorial). */
	public static String getConfig() {
		return "config/";
	}

	/** The in-game playlist, file names under the config folder. */
	public static String[] getMusicPlay() {
		// Builds a new array on every call, so a caller that changes it does not affect later
		// calls.
		return new String[] {"music_play_0.mp3", "music_play_1.mp3"};
	}

	public static FilePointer getTutorial() {
		// Resolves config/tutorial.txt under the asset root.
		return access.pathAssets(getConfig() + "tutorial.txt");
	}

	public static void setLiteGranted(boolean liteGranted) {
		MainConfig.liteGranted = liteGranted;
	}

}
