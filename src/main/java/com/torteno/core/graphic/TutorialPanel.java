/*
 * Parses the step file once into event, option and text, then shows one step at a time in a
 * 420-wide box with an optional Continue group, plus a separate arrow. show is the only place that
 * moves on: handle(String) calls it when the event matches, and the listener calls it when fire
 * reports a click. isModal and getOption read the current step and give false or null once the
 * panel has hidden; resize has to be called to centre the box.
 */
package com.torteno.core.graphic;

import java.util.ArrayList;
import java.util.List;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.noblemaster.lib.base.app.FilePointer;
import com.noblemaster.lib.text.translate.Translator;
import com.torteno.core.render.GFXGroup;
import com.torteno.core.render.GFXImage;
import com.torteno.core.render.GFXLabel;
import com.torteno.core.render.GFXObject;

/**
 * Leads through the tutorial's steps, read from a file of lines "event option text" ('-' for no
 * option, "\n" in the text for a line break). A step ends on its event (a name GameScreen passes
 * to handle(String)); a "Continue" step is modal and ends on its Continue button. The option
 * tells GameScreen which tiles count and where the arrow points. After the last step the panel
 * hides. The panel covers the screen: a text box at the top centre and the arrow.
 */
public final class TutorialPanel extends GFXGroup {

	/** Event, option and text per step. */
	private final List<String[]> steps = new ArrayList<String[]>();
	private int step;
	private final GFXGroup box = new GFXGroup(), next = new GFXGroup();
	private GFXImage back, arrow;
	private GFXLabel text;
	/**
	 * Ignores which object fired and simply moves one step on; handle(int, int, boolean) hands it
	 * to fire.
	 */
	private final GFXObject.Listener listener = new GFXObject.Listener() {
		@Override
		public void handle(GFXObject object) {
			show(step + 1);
		}
	};

	/** An empty panel: invisible, never modal, no option. */
	public TutorialPanel() {
		setVisible(false);
	}

	public TutorialPanel(FilePointer tutorial, BitmapFont font, GFXImage.TexArea patch, GFXImage.TexArea button, GFXImage.TexArea arrow) {
		// Reads the pointer's path as an internal UTF-8 file and splits it on both Windows and
		// Unix line ends.
		String[] lines = Gdx.files.internal(tutorial.getPath()).readString("UTF-8").split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			// Blank lines and lines starting with ';' are skipped; the limit of 3 keeps the spaces
			// in the text, so "Continue - Press here" gives Continue, - and "Press here".
			if (lines[i].trim().length() > 0 && !lines[i].startsWith(";")) steps.add(lines[i].trim().split("\\s+", 3));
		}
		back = new GFXImage(patch);
		back.setWidth(420);
		box.addChild(back);
		text = new GFXLabel(font);
		text.setX(12);
		text.setY(10);
		text.setTextWidth(396);
		box.addChild(text);
		next.setId(0);
		next.addChild(new GFXImage(button));
		GFXLabel label = new GFXLabel(font);
		label.setText(Translator.getString("Continue[i18n]: Continue"));
		label.setX(12);
		label.setY(8);
		next.addChild(label);
		next.pack();
		box.addChild(next);
		this.arrow = new GFXImage(arrow);
		addChild(box);
		addChild(this.arrow);
		show(0);
	}

	private void show(int step) {
		this.step = step;
		// Passing the last step hides the panel, after which handle(String) does nothing.
		setVisible(step < steps.size());
		if (!isVisible()) return;
		// A backslash followed by n in the file becomes a real line break.
		text.setText(steps.get(step)[2].replace("\\n", "\n"));
		text.pack();
		next.setVisible(isModal());
		// Right-aligns the button 12 inside the box and 20 below the text; the background stops at
		// the button's top unless the step is modal, and then 10 below the button.
		next.setX(420 - next.getWidth() - 12);
		next.setY(text.getHeight() + 20);
		back.setHeight(next.getY() + (isModal() ? next.getHeight() + 10 : 0));
		box.pack();
		// Every new step starts with the arrow hidden, until showArrow is called for it.
		hideArrow();
	}

	/** True while the step waits for its Continue button; the panel then takes all input. */
	public final boolean isModal() {
		return isVisible() && steps.get(step)[0].equals("Continue");
	}

	/** Ends the step if it waits for this event. */
	public final void handle(String event) {
		if (isVisible() && steps.get(step)[0].equals(event)) show(step + 1);
	}

	/** The pointer while modal (screen coordinates). */
	public final void handle(int x, int y, boolean pressed) {
		fire(listener, x, y, pressed);
	}

	/** The step's option, null if none. */
	public final String getOption() {
		return isVisible() && !steps.get(step)[1].equals("-") ? steps.get(step)[1] : null;
	}

	/** Points the arrow's tip at the screen point. */
	public final void showArrow(int x, int y) {
		arrow.setX(x - arrow.getWidth() / 2);
		// The arrow's bottom centre is its tip, so it is centred on x and ends at y.
		arrow.setY(y - arrow.getHeight());
		arrow.setVisible(true);
	}

	public final void hideArrow() {
		arrow.setVisible(false);
	}

	public final void resize(int width, int height) {
		setWidth(width);
		setHeight(height);
		box.setX((width - 420) / 2);
		box.setY(8);
	}

}
