/*
 * Shows a carrier's details and orders, with Ungroup only when it belongs to a squad. Its hosted
 * units are listed as rows only when the director owns it; otherwise rows(0) hides every row.
 */
package com.torteno.core.graphic;

import com.torteno.core.control.io.Director;
import com.torteno.core.model.element.Unit;

/**
 * Panel of a single mobile unit that carries units: the orders of UnitInfoPanel, unload 10000,
 * automate the cargo 10001 and the hosted units -1…-n.
 */
public final class UnitHostPanel extends UnitPanel {

	public UnitHostPanel(Director director) {
		super(director, "Move[i18n]: Move,Patrol[i18n]: Patrol,Repair[i18n]: Repair,Automate[i18n]: Automate,Stop[i18n]: Stop,Unload[i18n]: Unload,AutoCargo[i18n]: Auto cargo,Ungroup[i18n]: Ungroup", 0, 1, 2, 3, 4, 10000, 10001, 11000);
	}

	public final void show(Unit unit) {
		rows(head(text(unit), own(unit), unit.getSquad() != null) ? hosted(unit.getHostedUnits(), 0) : 0);
	}

}
