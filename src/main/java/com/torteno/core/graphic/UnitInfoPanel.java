/*
 * Shows a single unit's details and its six orders, with Ungroup only for a squad member. It never
 * creates rows, so the panel keeps the zero-row height set in the base constructor.
 */
package com.torteno.core.graphic;

import com.torteno.core.control.io.Director;
import com.torteno.core.model.element.Unit;

/**
 * Panel of a single mobile unit that carries none: move 0, patrol 1, repair 2, automate 3, stop 4,
 * ungroup 11000, close -10000.
 */
public final class UnitInfoPanel extends UnitPanel {

	public UnitInfoPanel(Director director) {
		super(director, "Move[i18n]: Move,Patrol[i18n]: Patrol,Repair[i18n]: Repair,Automate[i18n]: Automate,Stop[i18n]: Stop,Ungroup[i18n]: Ungroup", 0, 1, 2, 3, 4, 11000);
	}

	public final void show(Unit unit) {
		head(text(unit), own(unit), unit.getSquad() != null);
	}

}
