package com.torteno.core.graphic;

import com.torteno.core.model.player.Stat;
import com.torteno.core.render.GFXLabel;

/**
 * The result of the game with the six statistics and an OK button (0).
 */
public final class GameDoneDialog extends Dialog {

	private final GFXLabel stat = label(16, 140, 408);

	public GameDoneDialog() {
		super(440, 300, "", "", "OK");
	}

	public final void setStat(Stat s) {
		stat.setText("Units destroyed " + s.getUnitsDestroyed() + "\nUnits lost " + s.getUnitsLost() + "\nDamage inflicted "
				+ s.getDamageInflicted() + "\nDamage received " + s.getDamageReceived() + "\nBases captured " + s.getBasesCaptured()
				+ "\nBases lost " + s.getBasesLost());
	}

}
