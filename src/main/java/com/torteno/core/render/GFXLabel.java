/*
 * A text leaf. pack measures the text with a GlyphLayout to set the size. draw sets the font
 * colour on every call, because the BitmapFont may be shared with other labels. Changes to the
 * text or the wrap width take effect on the size only after pack is called again.
 */
package com.torteno.core.render;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.utils.Align;

/**
 * A text in one colour, on one line or wrapped at a width. With an id it is a button.
 */
public class GFXLabel extends GFXObject {

	private final BitmapFont font;
	/**
	 * The label keeps its own copy of white, so setColor changes only this label and never the
	 * shared Color.WHITE constant.
	 */
	private final Color color = new Color(Color.WHITE);
	private String text = "";
	/** Wrap width, 0 for one line. */
	private int textWidth;

	public GFXLabel(BitmapFont font) {
		this.font = font;
	}

	public final void setText(String text) {
		this.text = text;
	}

	public final void setTextWidth(int textWidth) {
		this.textWidth = textWidth;
	}

	/** The colour as ARGB, e.g. 0xffff0000 for opaque red. */
	public final void setColor(int argb) {
		// Writes the unpacked components into this label's own Color object.
		Color.argb8888ToColor(color, argb);
	}

	@Override
	public void pack() {
		GlyphLayout layout = new GlyphLayout(font, text, color, textWidth, Align.left, textWidth > 0);
		// Wrapped text takes the wrap width, while one-line text takes its measured width.
		setWidth(textWidth > 0 ? textWidth : layout.width);
		setHeight(Math.abs(layout.height));
	}

	@Override
	public void draw(ScreenRND screen, float originX, float originY) {
		font.setColor(color);
		font.draw(screen.getBatch(), text, originX + getX(), originY + getY(), textWidth, Align.left, textWidth > 0);
	}

}
