/*
 * Lays out a title label, a text label wrapped at the panel width less 32, and one button per
 * caption, 120 pixels apart and 34 above the bottom edge; subclasses add their own labels beneath.
 */
package com.torteno.core.graphic;

import com.torteno.core.render.GFXLabel;

/**
 * Base of the dialogs: a title, a wrapped text and a row of buttons along the bottom whose ids
 * are their indexes.
 */
class Dialog extends Panel {

	final GFXLabel title, text;

	/** The dialog widens to fit its row of buttons. */
	Dialog(int width, int height, String title, String text, String... buttons) {
		// Four buttons, for example, need 16 + 4 × 120 = 496, which overrides a requested width of
		// 440.
		super(Math.max(width, 16 + buttons.length * 120), height);
		this.title = label(16, 12, 0);
		this.text = label(16, 40, (int)getWidth() - 32);
		setTitle(title);
		setText(text);
		for (int i = 0; i < buttons.length; i++) {
			button(i, buttons[i], 16 + i * 120, height - 34);
		}
	}

	public final void setTitle(String title) {
		this.title.setText(title);
	}

	public final void setText(String text) {
		this.text.setText(text);
	}

}
