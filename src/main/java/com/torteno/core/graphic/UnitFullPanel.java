package com.torteno.core.graphic;

import com.torteno.core.control.io.Director;
import com.torteno.core.model.element.Unit;
import com.torteno.core.model.element.UnitType;
import com.torteno.core.model.element.UnitTypeList;

/**
 * Panel of a fixed unit: rally 10002, unload 10000, automate the hosted units 10001, the types it
 * builds with their cost 1…n (grey when too dear) and the hosted units and units in production
 * -1…-n.
 */
public final class UnitFullPanel extends UnitPanel {

	public UnitFullPanel(Director director) {
		super(director, "Rally,Unload,Auto cargo", 10002, 10000, 10001);
	}

	public final void show(Unit unit) {
		int n = 0;
		if (head(text(unit), own(unit), false)) {
			UnitTypeList types = unit.getType().getProductionCapabilities();
			for (int i = 0; i < types.size(); i++) {
				UnitType type = types.get(i);
				row(n++, i + 1, "Build " + type.getName() + " $" + type.getCost()).setColor(type.getCost() > unit.getOwner().getMoney() ? GREY : BUTTON);
			}
			n = hosted(unit.getHostedUnits(), n);
		}
		rows(n);
	}

}
