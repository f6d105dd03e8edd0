/*
 * A row of options. pack splits the width into equal cells sized to the widest option, a click
 * maps the pointer x to a cell index, and draw centres each option in its cell, white for the
 * selection and grey for the rest.
 */
package com.torteno.core.render;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.utils.Align;

/**
 * A row of options of equal width, one of them selected. A click selects the option under the
 * pointer and then reports the select itself.
 */
public class GFXSelect extends GFXObject {

	private final BitmapFont font;
	private final String[] options;
	private int selection;

	public GFXSelect(BitmapFont font, String[] options) {
		this.font = font;
		this.options = options;
		// Sized at construction, so click can compute cells even if pack is never called again.
		pack();
	}

	public final int getSelection() {
		return selection;
	}

	public final void setSelection(int selection) {
		// There is no range check. An index outside the options simply highlights none of them.
		this.selection = selection;
	}

	/** Each option gets the width of the widest one plus a margin. */
	@Override
	public void pack() {
		float cell = 0;
		for (int i = 0; i < options.length; i++) {
			cell = Math.max(cell, new GlyphLayout(font, options[i]).width);
		}
		// Adds 8 pixels per cell, so three options with the widest at 40 give a width of (40 + 8)
		// * 3 = 144.
		setWidth((cell + 8) * options.length);
		setHeight(font.getLineHeight());
	}

	@Override
	protected void click(int x, int y) {
		// x is in the parent's coordinates, so subtracting getX gives the offset into the row. An
		// offset of 100 in a width of 144 with three options gives 100 * 3 / 144 = 2. fire calls
		// this only when contains holds, so the index stays between 0 and length - 1.
		setSelection((int) ((x - getX()) * options.length / getWidth()));
	}

	@Override
	public void draw(ScreenRND screen, float originX, float originY) {
		float cell = getWidth() / options.length;
		for (int i = 0; i < options.length; i++) {
			font.setColor(i == selection ? Color.WHITE : Color.GRAY);
			font.draw(screen.getBatch(), options[i], originX + getX() + i * cell, originY + getY(), cell, Align.center, false);
		}
	}

}
