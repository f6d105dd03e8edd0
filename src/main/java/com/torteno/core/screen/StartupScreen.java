/*
 * Splash dialog without buttons that switches to the main menu once a second has passed since
 * create. Until then it runs the normal dialog update, and its choose never leaves.
 */
package com.torteno.core.screen;

import com.noblemaster.lib.text.translate.Translator;

/**
 * The splash shown after the licence check; goes on to the menu after a moment.
 */
public final class StartupScreen extends DialogScreen {

	private long startTime;

	public StartupScreen() {
		super("Torteno", Translator.getString("Startup[i18n]: Loading..."));
	}

	@Override
	public void create() {
		super.create();
		startTime = System.currentTimeMillis();
	}

	@Override
	public Screen update() {
		return System.currentTimeMillis() >= startTime + 1000 ? new MenuScreen() : super.update();
	}

	@Override
	Screen choose(int button) {
		return null;
	}

}
