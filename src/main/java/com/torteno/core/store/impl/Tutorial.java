/*
 * Tutorial mode on a fixed small map, adding only its own end texts; loading and saving as
 * tutorial.sav come from the base class.
 */
package com.torteno.core.store.impl;

import com.noblemaster.lib.text.translate.Translator;
import com.torteno.core.model.player.Stat;
import com.torteno.core.store.Endeavor;

/**
 * The tutorial: a small map played along the steps of the tutorial panel.
 */
public final class Tutorial extends Endeavor {

	@Override
	protected final String getMap() {
		return "config/maps/tutorial.txt";
	}

	@Override
	public final String handleSuccess(Stat stat) {
		return Translator.getString("TutorialSuccess[i18n]: You have completed the tutorial. The campaign awaits you.");
	}

	@Override
	public final String handleFailure(Stat stat) {
		return Translator.getString("TutorialFailure[i18n]: The tutorial was lost. Restart it and follow the steps again.");
	}

}
