/*
 * Dialog that describes the skirmish world before starting it; Start (button 0) loads the given
 * skirmish, and Back returns to the menu.
 */
package com.torteno.core.screen;

import com.noblemaster.lib.text.translate.Translator;
import com.torteno.core.model.World;
import com.torteno.core.store.impl.Skirmish;

/**
 * Shows the skirmish map and starts it, or goes back.
 */
public final class CreateScreen extends DialogScreen {

	private final Skirmish skirmish;

	public CreateScreen(Skirmish skirmish) {
		super(Translator.getString("Skirmish[i18n]: Skirmish"), describe(skirmish.getWorld()),
				Translator.getString("Start[i18n]: Start"), Translator.getString("Back[i18n]: Back"));
		this.skirmish = skirmish;
	}

	/**
	 * Goes through getWorld, which returns a saved game if one exists and otherwise reads the map,
	 * so the sizes and player count describe the world that will actually be played.
	 */
	private static String describe(World world) {
		return Translator.getString("SkirmishMap[i18n]: {0} x {1} tiles, {2} players.", String.valueOf(world.getTerrain().getWidth()),
				String.valueOf(world.getTerrain().getHeight()), String.valueOf(world.getPlayers().size()));
	}

	@Override
	Screen choose(int button) {
		return button == 0 ? new LoadScreen(skirmish) : new MenuScreen();
	}

}
