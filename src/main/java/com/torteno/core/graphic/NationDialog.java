/*
 * Makes one button row per player, 22 pixels apart, with the dialog's height following the player
 * count; set relabels the rows and enables each one under its player's id only where no user name
 * is given.
 */
package com.torteno.core.graphic;

import com.noblemaster.lib.text.translate.Translator;
import com.torteno.core.model.player.PlayerList;
import com.torteno.core.render.GFXLabel;

/**
 * The players' nations as buttons (id = player id); the ones users took are grey with the user's
 * name.
 */
public final class NationDialog extends Dialog {

	public NationDialog(PlayerList players) {
		super(440, 60 + players.size() * 22, Translator.getString("ChooseNation[i18n]: Choose your nation"), "");
		for (int i = 0; i < players.size(); i++) {
			button(0, "", 16, 44 + i * 22);
		}
		set(players, null);
	}

	/** The players and the user name per player (null where free). */
	public final void set(PlayerList players, String[] usernames) {
		for (int i = 0; i < players.size() && i < buttons.size(); i++) {
			GFXLabel button = buttons.get(i);
			// A null array, or one shorter than the player list, leaves the remaining nations
			// free.
			String user = usernames != null && i < usernames.length ? usernames[i] : null;
			text(button, players.get(i).getName() + (user != null ? " - " + user : ""));
			enable(button, players.get(i).getId(), user == null);
		}
	}

}
