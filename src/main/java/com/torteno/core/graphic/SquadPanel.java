/*
 * List entries 0 to 8 carry ids -1 to 7, so entry i stands for squad i - 1. update rebuilds the
 * captions and colours from the player's first eight squads, and the toggle setters only store
 * state, so update has to run after either changes.
 */
package com.torteno.core.graphic;

import com.torteno.core.control.io.Director;
import com.torteno.core.model.player.Player;
import com.torteno.core.render.GFXLabel;

/**
 * A row of a deselect button (-1) and the eight squad buttons (0…7) with their unit counts; the
 * toggled squad is highlighted.
 */
public final class SquadPanel extends Panel {

	private final Director director;
	private int toggle = -1;
	/** The deselect button is highlighted. */
	private boolean buttonSelected;

	public SquadPanel(Director director) {
		super(368, 26);
		this.director = director;
		for (int i = 0; i < 9; i++) {
			button(i - 1, "", 8 + i * 40, 4);
		}
		update();
	}

	public final void deselect() {
		toggle = -1;
		buttonSelected = false;
	}

	public final int getToggleSelected() {
		return toggle;
	}

	public final void setToggleSelected(int toggle) {
		this.toggle = toggle;
		buttonSelected = false;
	}

	/** Highlights the deselect button. */
	public final void setButtonSelected() {
		buttonSelected = true;
	}

	/** Refreshes the counts and highlights. */
	public final void update() {
		Player player = director.getPlayer();
		for (int i = 0; i < 9; i++) {
			GFXLabel button = buttons.get(i);
			// With 5 units in squad 2, entry 3 reads 3:5; a spectator gets bare numbers.
			int count = player != null && i > 0 ? player.getSquads().get(i - 1).getUnits().size() : 0;
			text(button, i == 0 ? "X" : i + (count > 0 ? ":" + count : ""));
			// With toggle at -1, i - 1 == toggle also holds for entry 0, so the deselect button is
			// white whenever no squad is toggled.
			button.setColor(i - 1 == toggle || i == 0 && buttonSelected ? WHITE : BUTTON);
		}
	}

}
