/*
 * Puts a stat label below an empty title and text; setStat formats the six counters of a Stat into
 * one translated text, each value passed as a string to the placeholders {0} to {5}.
 */
package com.torteno.core.graphic;

import com.noblemaster.lib.text.translate.Translator;
import com.torteno.core.model.player.Stat;
import com.torteno.core.render.GFXLabel;

/**
 * The result of the game with the six statistics and an OK button (0).
 */
public final class GameDoneDialog extends Dialog {

	private final GFXLabel stat = label(16, 140, 408);

	public GameDoneDialog() {
		super(440, 300, "", "", Translator.getString("OK[i18n]: OK"));
	}

	public final void setStat(Stat s) {
		stat.setText(Translator.getString("Stats[i18n]: Units destroyed {0}\nUnits lost {1}\nDamage inflicted {2}\nDamage received {3}\nBases captured {4}\nBases lost {5}",
				String.valueOf(s.getUnitsDestroyed()), String.valueOf(s.getUnitsLost()), String.valueOf(s.getDamageInflicted()),
				String.valueOf(s.getDamageReceived()), String.valueOf(s.getBasesCaptured()), String.valueOf(s.getBasesLost())));
	}

}
