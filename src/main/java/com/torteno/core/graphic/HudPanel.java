/*
 * Shows the money and a countdown label, which is visible only with a timer or a flag; the flag
 * choice fixes the countdown's prefix once, in the constructor.
 */
package com.torteno.core.graphic;

import com.noblemaster.lib.text.translate.Translator;
import com.torteno.core.render.GFXLabel;

/**
 * The money, the time left (with a time limit or a flag to hold) and the menu button (0).
 */
public final class HudPanel extends Panel {

	private final GFXLabel money, time;
	private final String prefix;

	public HudPanel(boolean timer, boolean flag) {
		super(245, 48);
		money = label(10, 6, 0);
		time = label(10, 26, 0);
		time.setVisible(timer || flag);
		prefix = flag ? Translator.getString("HudFlag[i18n]: Flag") + " " : Translator.getString("HudTime[i18n]: Time") + " ";
		button(0, Translator.getString("GameMenu[i18n]: Menu"), 185, 26);
	}

	public final void setMoney(long money) {
		this.money.setText("$ " + money);
	}

	/** Seconds left, counted down as a value up to 0. */
	public final void setTime(float time) {
		// The value runs up toward 0, so its negation is the seconds left: -125.4 gives 125, shown
		// as 2:05.
		int s = (int) -time;
		this.time.setText(prefix + String.format("%d:%02d", s / 60, s % 60));
	}

}
