/*
 * Adds two labelled selects below a three-button Dialog, with options 0 to 10 and ids 3 and 4, at
 * rows y 150 and 180, each preset from the stored effect or music volume.
 */
package com.torteno.core.graphic;

import com.noblemaster.lib.text.translate.Translator;
import com.torteno.core.config.UserConfig;
import com.torteno.core.render.GFXSelect;

/**
 * The in-game menu: the objective, resume 0, restart 1, quit 2, and the effect (3) and music (4)
 * volumes as selects of 0…10 tenths.
 */
public final class MenuDialog extends Dialog {

	public MenuDialog(String description) {
		super(440, 260, Translator.getString("GameMenu[i18n]: Menu"), description, Translator.getString("Resume[i18n]: Resume"),
				Translator.getString("Restart[i18n]: Restart"), Translator.getString("Quit[i18n]: Quit"));
		String[] levels = new String[11];
		for (int i = 0; i < levels.length; i++) {
			levels[i] = String.valueOf(i);
		}
		for (int i = 0; i < 2; i++) {
			text(label(16, 150 + i * 30, 0), Translator.getString(i == 0 ? "Effects[i18n]: Effects" : "Music[i18n]: Music"));
			GFXSelect select = new GFXSelect(font, levels);
			select.setId(3 + i);
			select.setX(100);
			select.setY(150 + i * 30);
			// The volume is scaled by 10 and rounded to pick an option, so 0.75 gives 8; the
			// option's index equals the number of tenths it shows.
			select.setSelection(Math.round(10 * (i == 0 ? UserConfig.getVolumeAudio() : UserConfig.getVolumeMusic())));
			addChild(select);
		}
	}

}
