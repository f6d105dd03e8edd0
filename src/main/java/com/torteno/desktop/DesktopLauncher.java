/*
 * Opens a 1280 by 720 window titled Torteno, capped at 60 frames a second while focused, and runs
 * a new MainApplication in it through the LWJGL3 backend.
 */
package com.torteno.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.noblemaster.lib.base.app.Grantor;
import com.torteno.core.MainApplication;
import com.torteno.stub.net.NetAdapter;
import com.torteno.stub.net.NetMapper;

/**
 * Starts the game in a desktop window.
 */
public final class DesktopLauncher {

	public static void main(String[] args) {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("Torteno");
		config.setWindowedMode(1280, 720);
		config.setForegroundFPS(60);
		// The Lwjgl3Application constructor runs the game loop itself, so main only returns once
		// the window closes.
		new Lwjgl3Application(new MainApplication(new Grantor(), new NetAdapter(), new NetMapper()), config);
	}

}
