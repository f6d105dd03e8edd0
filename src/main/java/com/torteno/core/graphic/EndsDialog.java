/*
 * Shows one banner label whose text and colour switch between victory and defeat, starting as
 * defeat; setVictory and resize both recentre it, because the label's width changes with the text
 * and the panel's width follows the screen.
 */
package com.torteno.core.graphic;

import com.noblemaster.lib.text.translate.Translator;
import com.torteno.core.render.GFXLabel;

/**
 * A banner across the screen telling victory or defeat.
 */
public final class EndsDialog extends Panel {

	private final GFXLabel banner = label(0, 20, 0);

	public EndsDialog() {
		super(440, 60);
		setVictory(false);
	}

	public final void setVictory(boolean victory) {
		text(banner, Translator.getString(victory ? "VictoryBanner[i18n]: VICTORY" : "DefeatBanner[i18n]: DEFEAT"));
		banner.setColor(victory ? BUTTON : 0xFFFF4040);
		banner.setX((getWidth() - banner.getWidth()) / 2);
	}

	/** Spans the screen's width. */
	public final void resize(int width, int height) {
		size(width, 60);
		banner.setX((width - banner.getWidth()) / 2);
	}

}
