/*
 * Dialog that shows the next campaign mission out of the total; Start (button 0) loads that
 * mission, and any other button returns to the main menu. The public constructor builds one
 * Campaign and hands it to the private one, so the text and the loaded game read the same mission.
 */
package com.torteno.core.screen;

import com.noblemaster.lib.text.translate.Translator;
import com.torteno.core.store.impl.Campaign;

/**
 * Shows the next campaign mission and starts it, or goes back.
 */
public final class CampaignScreen extends DialogScreen {

	private final Campaign campaign;

	public CampaignScreen() {
		this(new Campaign());
	}

	private CampaignScreen(Campaign campaign) {
		super(Translator.getString("Campaign[i18n]: Campaign"),
				Translator.getString("Mission[i18n]: Mission {0} of {1}", String.valueOf(campaign.getMission()), String.valueOf(campaign.getMissionCount())),
				Translator.getString("Start[i18n]: Start"), Translator.getString("Back[i18n]: Back"));
		this.campaign = campaign;
	}

	@Override
	Screen choose(int button) {
		return button == 0 ? new LoadScreen(campaign) : new MenuScreen();
	}

}
