/*
 * A Dialog of 440 by 280 that widens when its buttons need more room.
 */
package com.torteno.core.graphic;

/**
 * A message with buttons; a button's id is its index.
 */
public final class CustomDialog extends Dialog {

	public CustomDialog(String title, String text, String[] buttons) {
		super(440, 280, title, text, buttons);
	}

}
