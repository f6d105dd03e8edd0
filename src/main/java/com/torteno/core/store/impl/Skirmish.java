/*
 * Single-player mode on the fixed skirmish map, saved and resumed through the base class as
 * skirmish.sav. The win text reports the units-destroyed count from the given Stat.
 */
package com.torteno.core.store.impl;

import com.noblemaster.lib.text.translate.Translator;
import com.torteno.core.model.player.Stat;
import com.torteno.core.store.Endeavor;

/**
 * A single game against the AI on the skirmish map.
 */
public final class Skirmish extends Endeavor {

	/** The skirmish map, also hosted in multiplayer. */
	public static final String MAP = "config/maps/skirmish.txt";

	@Override
	protected final String getMap() {
		return MAP;
	}

	@Override
	public final String handleSuccess(Stat stat) {
		return Translator.getString("SkirmishSuccess[i18n]: You have won the skirmish. Enemy units destroyed in all your games: {0}.", String.valueOf(stat.getUnitsDestroyed()));
	}

	@Override
	public final String handleFailure(Stat stat) {
		return Translator.getString("SkirmishFailure[i18n]: You have lost the skirmish. Try another strategy.");
	}

}
