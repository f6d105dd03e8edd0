/*
 * Main menu dialog whose button index picks the next screen: 0 loads the tutorial, 1 opens the
 * campaign dialog, 2 the skirmish dialog and 3 the multiplayer dialog. Any other index asks the
 * application to exit and returns null, so this screen stays until the exit takes effect.
 */
package com.torteno.core.screen;

import com.badlogic.gdx.Gdx;
import com.noblemaster.lib.text.translate.Translator;
import com.torteno.core.store.impl.Skirmish;
import com.torteno.core.store.impl.Tutorial;

/**
 * The main menu: tutorial, campaign, skirmish, multiplayer or exit.
 */
public final class MenuScreen extends DialogScreen {

	public MenuScreen() {
		super("Torteno", Translator.getString("Menu[i18n]: Choose a game."),
				Translator.getString("Tutorial[i18n]: Tutorial"), Translator.getString("Campaign[i18n]: Campaign"),
				Translator.getString("Skirmish[i18n]: Skirmish"), Translator.getString("Multiplayer[i18n]: Multiplayer"),
				Translator.getString("Exit[i18n]: Exit"));
	}

	@Override
	Screen choose(int button) {
		switch (button) {
		case 0:
			return new LoadScreen(new Tutorial());
		case 1:
			return new CampaignScreen();
		case 2:
			return new CreateScreen(new Skirmish());
		case 3:
			return new MultiplayerScreen();
		default:
			Gdx.app.exit();
			return null;
		}
	}

}
