/*
 * Base for the menu-style screens. On resume it places one CustomDialog in the shared GUI
 * renderer, and on pause it removes it. Each frame, update feeds scaled pointer input to the
 * dialog; a clicked button stores its id in choice through the listener, and update passes that
 * index to the subclass's choose, which returns the next screen. resume must run before update,
 * resize and render, because they all use gui and dialog.
 */
package com.torteno.core.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.noblemaster.lib.math.calculate.FastMath;
import com.torteno.core.MainApplication;
import com.torteno.core.graphic.CustomDialog;
import com.torteno.core.render.GFXObject;
import com.torteno.core.render.ScreenRND;

/**
 * A screen that shows one dialog in the shared GUI and moves on by the button chosen.
 */
abstract class DialogScreen extends Screen {

	private final String title, text;
	private final String[] buttons;

	private ScreenRND gui;
	private CustomDialog dialog;

	/** The index of the button chosen, -1 for none yet. */
	private int choice;

	DialogScreen(String title, String text, String... buttons) {
		this.title = title;
		this.text = text;
		this.buttons = buttons;
	}

	/** Returns the screen the chosen button leads to, null to stay. */
	abstract Screen choose(int button);

	@Override
	public void create() {
		choice = -1;
	}

	@Override
	public void resume() {
		gui = getScreenGUI();
		dialog = new CustomDialog(title, text, buttons);
		gui.setObject(dialog);
	}

	@Override
	public Screen update() {
		// Pointer coordinates are multiplied by the scale factor to match the layout size given by
		// getScreenWidth and getScreenHeight.
		dialog.fire(new GFXObject.Listener() {
			@Override
			public void handle(GFXObject object) {
				// Button ids are read as Integer indexes in the order of the buttons passed to the
				// constructor.
				choice = (Integer)object.getId();
			}
		}, FastMath.round(getInputX() * MainApplication.scaleFactor), FastMath.round(getInputY() * MainApplication.scaleFactor), hasInputTouch());
		int button = choice;
		// Reset so that a click is acted on only once, in the frame it was reported.
		choice = -1;
		return button >= 0 ? choose(button) : null;
	}

	@Override
	protected void resize() {
		Gdx.gl20.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		gui.resize(getScreenWidth(), getScreenHeight());
		// Centres the dialog in layout pixels; for example, a 300-wide dialog on a 1000-wide
		// layout gets x = 350.
		dialog.setX((getScreenWidth() - dialog.getWidth()) / 2f);
		dialog.setY((getScreenHeight() - dialog.getHeight()) / 2f);
	}

	@Override
	public void render() {
		Gdx.gl20.glClearColor(0f, 0f, 0f, 1f);
		Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
		gui.render();
		super.render();
	}

	@Override
	public void pause() {
		gui.setObject(null);
	}

	@Override
	public void dispose() {
	}

}
