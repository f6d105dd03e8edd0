/*
 * Fills the panel of a fixed unit. head writes the details and shows the orders. Only when the
 * director owns the unit does it add one row per buildable type and then the hosted units. Last,
 * rows(n) hides leftover rows and fits the height.
 */
package com.torteno.core.graphic;

import com.noblemaster.lib.text.translate.Translator;
import com.torteno.core.control.io.Director;
import com.torteno.core.model.element.Unit;
import com.torteno.core.model.element.UnitType;
import com.torteno.core.model.element.UnitTypeList;

/**
 * Panel of a fixed unit: rally 10002, unload 10000, automate the hosted units 10001, the types it
 * builds with their cost 1…n (disabled when too dear) and the hosted units and units in production
 * -1…-n.
 */
public final class UnitFullPanel extends UnitPanel {

	public UnitFullPanel(Director director) {
		super(director, "Rally[i18n]: Rally,Unload[i18n]: Unload,AutoCargo[i18n]: Auto cargo", 10002, 10000, 10001);
	}

	public final void show(Unit unit) {
		int n = 0;
		if (head(text(unit), own(unit), false)) {
			UnitTypeList types = unit.getType().getProductionCapabilities();
			for (int i = 0; i < types.size(); i++) {
				UnitType type = types.get(i);
				// Row n gets id i + 1, so a clicked id minus one is the index in the production
				// list. The row is enabled only while the type's cost is at most the owner's
				// money, so cost 120 against 100 money is disabled.
				enable(row(n++, i + 1, Translator.getString("BuildCost[i18n]: {0} ${1}", type.getName(), String.valueOf(type.getCost()))),
						i + 1, type.getCost() <= unit.getOwner().getMoney());
			}
			n = hosted(unit.getHostedUnits(), n);
		}
		rows(n);
	}

}
