/*
 * Derives platform facts from libGDX's application type at call time, so each answer follows the
 * backend actually running.
 */
package com.torteno.core.config;

import com.badlogic.gdx.Application.ApplicationType;
import com.badlogic.gdx.Gdx;

/**
 * Static facts about the system the game runs on.
 */
public final class SysConfig {

	private SysConfig() {}

	/** True if there is a mouse and keyboard, i.e. anywhere but Android and iOS. */
	public static boolean hasMouse() {
		ApplicationType type = Gdx.app.getType();
		return type != ApplicationType.Android && type != ApplicationType.iOS;
	}

}
