/*
 * Builds one text from a header and a line per player: the name, the translated type name and,
 * when the player has a team, a translated team suffix. The title and text start empty and are set
 * through the Dialog setters.
 */
package com.torteno.core.graphic;

import com.noblemaster.lib.text.translate.Translator;
import com.torteno.core.model.player.Player;
import com.torteno.core.model.player.PlayerList;
import com.torteno.core.render.GFXLabel;

/**
 * The objective and the players, with an accept button (0).
 */
public final class GameInfoDialog extends Dialog {

	private final GFXLabel players = label(16, 130, 408);

	public GameInfoDialog() {
		super(440, 330, "", "", Translator.getString("Accept[i18n]: Accept"));
	}

	public final void setPlayers(PlayerList players) {
		String text = Translator.getString("Players[i18n]: Players:");
		for (int i = 0; i < players.size(); i++) {
			Player player = players.get(i);
			text += "\n" + player.getName() + " - " + Translator.getString(player.getType().getName()) + (player.getTeam() != null ? Translator.getString("PlayerTeam[i18n]: , team {0}", player.getTeam().toString()) : "");
		}
		this.players.setText(text);
	}

}
