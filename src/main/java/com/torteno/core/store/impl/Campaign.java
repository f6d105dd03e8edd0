/*
 * Campaign mode whose only progress is one integer, the mission reached, stored in libGDX
 * preferences. The mission count comes from probing the class path for consecutively numbered map
 * files. getMission clamps the stored value into 1 to count, so a missing or too large value still
 * picks an existing map number. Winning advances the stored mission unless it is the last one;
 * losing changes nothing.
 */
package com.torteno.core.store.impl;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.noblemaster.lib.text.translate.Translator;
import com.torteno.core.model.player.Stat;
import com.torteno.core.store.Endeavor;

/**
 * The campaign: missions config/maps/campaign_1.txt, campaign_2.txt ... played in order. Winning
 * a mission unlocks the next; the mission reached is kept in the preferences "torteno".
 */
public final class Campaign extends Endeavor {

	private static Preferences prefs() {
		return Gdx.app.getPreferences("torteno");
	}

	private static String map(int mission) {
		return "config/maps/campaign_" + mission + ".txt";
	}

	/** The mission to play, 1 to getMissionCount(). */
	public final int getMission() {
		// For example, a stored 7 with 5 missions gives 5, and a stored 0 gives 1.
		return Math.max(1, Math.min(prefs().getInteger("campaign", 1), getMissionCount()));
	}

	/** The number of missions. */
	public final int getMissionCount() {
		int count = 1;
		// Counts up from campaign_1 until the next number has no file, so a gap in the numbering
		// ends the campaign there.
		while (Campaign.class.getClassLoader().getResource(map(count + 1)) != null) {
			count++;
		}
		return count;
	}

	@Override
	protected final String getMap() {
		return map(getMission());
	}

	@Override
	public final String handleSuccess(Stat stat) {
		int mission = getMission();
		if (mission >= getMissionCount()) {
			return Translator.getString("CampaignDone[i18n]: Mission {0} accomplished. You have completed the campaign!", String.valueOf(mission));
		}
		// flush writes the preference at once, so the unlocked mission survives a quit.
		prefs().putInteger("campaign", mission + 1).flush();
		return Translator.getString("CampaignSuccess[i18n]: Mission {0} accomplished. Mission {1} is now open.", String.valueOf(mission), String.valueOf(mission + 1));
	}

	@Override
	public final String handleFailure(Stat stat) {
		return Translator.getString("CampaignFailure[i18n]: Mission {0} failed. Try it again.", String.valueOf(getMission()));
	}

}
