/*
 * Adds a bar image below the Dialog's text whose width is the progress times 408, the 440 width
 * less 16 on each side, so 0.5 gives 204; a network dialog hides the bar.
 */
package com.torteno.core.graphic;

import com.torteno.core.render.GFXImage;

/**
 * A title, a text and a progress bar; waiting on the network has no bar.
 */
public final class ProgressDialog extends Dialog {

	private final GFXImage bar = new GFXImage(new GFXImage.TexArea(16, 0, 16, 16));

	public ProgressDialog(String title) {
		this(title, false);
	}

	public ProgressDialog(String title, boolean network) {
		super(440, 110, title, "");
		bar.setX(16);
		bar.setY(80);
		bar.setHeight(12);
		bar.setVisible(!network);
		addChild(bar);
		setProgress(0);
	}

	/** Progress from 0 to 1. */
	public final void setProgress(float progress) {
		bar.setWidth(progress * 408);
	}

}
