/*
 * Shares one GUI font and a background image that is kept the panel's size. label adds a child
 * label, button turns a label into a coloured entry with an id and appends it to buttons, and text
 * sizes a label after setting it. Subclasses build their layouts through these helpers in their
 * constructors, so the order of the button calls fixes each button's index in buttons.
 */
package com.torteno.core.graphic;

import java.util.ArrayList;
import java.util.List;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.torteno.core.render.GFXGroup;
import com.torteno.core.render.GFXImage;
import com.torteno.core.render.GFXLabel;

/**
 * Base of the panels and dialogs: a background of the panel's size, labels and buttons (labels
 * with an id) in the GUI font.
 */
class Panel extends GFXGroup {

	/** The background region of the GUI texture. */
	static final GFXImage.TexArea BACK = new GFXImage.TexArea(0, 0, 16, 16);
	/** Colours of buttons, disabled buttons and highlights. */
	static final int BUTTON = 0xFFFFD040, GREY = 0xFF808080, WHITE = -1;

	/**
	 * Comes from LookAndFeel, so every panel uses the same font instance.
	 */
	final BitmapFont font = LookAndFeel.getGUIFont();
	final GFXImage back = new GFXImage(BACK);
	/** The buttons in the order made. */
	final List<GFXLabel> buttons = new ArrayList<GFXLabel>();

	Panel(float width, float height) {
		addChild(back);
		size(width, height);
	}

	/** Sets the size of the panel and its background. */
	final void size(float width, float height) {
		setWidth(width);
		setHeight(height);
		back.setWidth(width);
		back.setHeight(height);
	}

	/** Adds a label, wrapped at the text width unless 0. */
	final GFXLabel label(float x, float y, int textWidth) {
		GFXLabel label = new GFXLabel(font);
		label.setX(x);
		label.setY(y);
		label.setTextWidth(textWidth);
		addChild(label);
		return label;
	}

	/** Adds a button: a label with the id. */
	final GFXLabel button(int id, String text, float x, float y) {
		GFXLabel button = label(x, y, 0);
		button.setId(id);
		button.setColor(BUTTON);
		text(button, text);
		buttons.add(button);
		return button;
	}

	/** Sets the text and sizes the label to it, at least one line high. */
	final void text(GFXLabel label, String text) {
		label.setText(text);
		label.pack();
		// Keeps a label with empty text one line high, so a button made with empty text, as
		// NationDialog makes, still has a line's height.
		label.setHeight(Math.max(label.getHeight(), font.getLineHeight()));
	}

	/** A disabled button is grey and takes no clicks. */
	static void enable(GFXLabel button, int id, boolean enabled) {
		button.setId(enabled ? id : null);
		button.setColor(enabled ? BUTTON : GREY);
	}

}
