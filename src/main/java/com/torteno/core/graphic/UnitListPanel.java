/*
 * Summarises a selection of units. It counts units per type name and builds a heading with the
 * total and the toggled squad, one-based. It then appends the per-type counts in name order and
 * passes the text to head, taking ownership and grouping from the first selected unit.
 */
package com.torteno.core.graphic;

import java.util.Map;
import java.util.TreeMap;

import com.noblemaster.lib.text.translate.Translator;
import com.torteno.core.control.io.Director;
import com.torteno.core.model.element.UnitList;

/**
 * Panel of two or more units: their count per type, move 0, group 1, repair 2, stop 3, unload
 * 10000, automate the cargo 10001, ungroup 11000, close -10000.
 */
public final class UnitListPanel extends UnitPanel {

	public UnitListPanel(Director director) {
		super(director, "Move[i18n]: Move,Group[i18n]: Group,Repair[i18n]: Repair,Stop[i18n]: Stop,Unload[i18n]: Unload,AutoCargo[i18n]: Auto cargo,Ungroup[i18n]: Ungroup", 0, 1, 2, 3, 10000, 10001, 11000);
	}

	/** The selection and the toggled squad (-1 for none). */
	public final void show(UnitList selection, int toggledSquad) {
		// A TreeMap keeps the names sorted, so the summary is stable: two Tank and three Jeep
		// always read "3 Jeep  2 Tank".
		Map<String, Integer> counts = new TreeMap<String, Integer>();
		for (int i = 0; i < selection.size(); i++) {
			String name = selection.get(i).getType().getName();
			counts.put(name, counts.containsKey(name) ? counts.get(name) + 1 : 1);
		}
		String text = Translator.getString("Units[i18n]: {0} units", String.valueOf(selection.size()))
				+ (toggledSquad >= 0 ? Translator.getString("UnitSquad[i18n]: , squad {0}", String.valueOf(toggledSquad + 1)) : "") + "\n";
		String[] names = counts.keySet().toArray(new String[counts.size()]);
		for (int i = 0; i < names.length; i++) {
			text += counts.get(names[i]) + " " + names[i] + "  ";
		}
		// Ungroup shows when a squad is toggled or the first unit has a squad. An empty selection
		// shows no orders, because own is then false.
		head(text, selection.size() > 0 && own(selection.get(0)), toggledSquad >= 0 || selection.size() > 0 && selection.get(0).getSquad() != null);
	}

}
