/*
 * Base layout shared by the unit panels. The constructor places a details label, a close button
 * and the order buttons in a two-column grid, and records where the row area begins. A subclass's
 * show calls head to fill the text and show or hide the orders, then row and hosted to fill rows,
 * and then rows(n) to hide leftover rows and resize the panel. Rows are created once and reused on
 * later calls.
 */
package com.torteno.core.graphic;

import java.util.ArrayList;
import java.util.List;

import com.noblemaster.lib.text.translate.Translator;
import com.torteno.core.control.io.Director;
import com.torteno.core.model.element.Unit;
import com.torteno.core.model.element.UnitList;
import com.torteno.core.model.element.UnitType;
import com.torteno.core.render.GFXLabel;

/**
 * Base of the unit panels: the unit's details, a close button (-10000), order buttons in two
 * columns and rows of further buttons in two columns below them (production, hosted units).
 */
abstract class UnitPanel extends Panel {

	/** The names of the unit modes by ordinal. */
	private static final String[] MODES = {"ModeManual[i18n]: Manual", "ModePatrol[i18n]: Patrol", "ModeRepair[i18n]: Repair", "ModeAuto[i18n]: Automated"};

	final Director director;
	final GFXLabel info;
	/** The rows below the buttons, made as needed. */
	private final List<GFXLabel> rows = new ArrayList<GFXLabel>();
	/** Top of the rows. */
	private final float top;

	/** Order buttons from comma separated translator keys and their ids. */
	UnitPanel(Director director, String names, int... ids) {
		super(245, 0);
		this.director = director;
		info = label(10, 8, 200);
		button(-10000, "X", 222, 8);
		String[] keys = names.split(",");
		for (int i = 0; i < ids.length; i++) {
			// Button i goes to column i % 2 and grid row i / 2, 22 pixels apart from y 92; the
			// eighth id (i = 7) lands at x 125, y 158.
			button(ids[i], Translator.getString(keys[i]), 10 + i % 2 * 115, 92 + i / 2 * 22);
		}
		// The rows start below the last button row: five ids give (5 + 1) / 2 = 3 button rows and
		// a top of 166.
		top = 100 + (ids.length + 1) / 2 * 22;
		rows(0);
	}

	/** True if the unit is the director's. */
	final boolean own(Unit unit) {
		return director.getPlayer() != null && unit.getOwner() == director.getPlayer();
	}

	/** Shows the text; the orders only if own, ungroup (11000) only if grouped too. */
	final boolean head(String text, boolean own, boolean grouped) {
		text(info, text);
		for (int i = 1; i < buttons.size(); i++) {
			GFXLabel button = buttons.get(i);
			// Every order requires ownership, and Ungroup (id 11000) also requires grouped. The
			// return value lets callers fill rows only for their own units.
			button.setVisible(own && (!Integer.valueOf(11000).equals(button.getId()) || grouped));
		}
		return own;
	}

	/** The unit's type, owner, stars, strength, fuel, mode and squad. */
	static String text(Unit unit) {
		UnitType type = unit.getType();
		// The substring keeps stars + 1 characters of " *****": 0 stars gives a single space and 2
		// stars gives " **". Stars must stay between 0 and 5.
		String text = type.getName() + (unit.getOwner() != null ? " - " + unit.getOwner().getName() : "")
				+ " *****".substring(0, unit.getStars() + 1) + "\n"
				+ Translator.getString("UnitStrength[i18n]: Strength {0}/{1}", String.valueOf(unit.getStrength()), String.valueOf(type.getMaxStrength()));
		// Fuel appears only for types with limited fuel, truncated to whole numbers.
		if (type.isLimitedFuel()) text += "\n" + Translator.getString("UnitFuel[i18n]: Fuel {0}/{1}", String.valueOf((int) unit.getFuel()), String.valueOf((int) type.getMaxFuel()));
		// MODES is indexed by the mode's ordinal, so its entries must follow the declaration order
		// of Unit.Mode. The squad id is shown one-based.
		return text + "\n" + Translator.getString("UnitMode[i18n]: Mode {0}", Translator.getString(MODES[unit.getMode().ordinal()]))
				+ (unit.getSquad() != null ? Translator.getString("UnitSquad[i18n]: , squad {0}", String.valueOf(unit.getSquad().getId() + 1)) : "");
	}

	/** Shows row i with the id and text. */
	final GFXLabel row(int i, int id, String text) {
		// Row buttons are created on demand and reused. Asking for row 3 when two exist creates
		// rows 2 and 3, each at column size % 2 and 20 pixels per grid row below top.
		while (rows.size() <= i) {
			rows.add(button(0, "", 10 + rows.size() % 2 * 115, top + rows.size() / 2 * 20));
		}
		GFXLabel row = rows.get(i);
		// Id, color and visibility are reset on every call, so a reused row carries nothing over
		// from an earlier show of another unit.
		row.setId(id);
		row.setColor(BUTTON);
		row.setVisible(true);
		text(row, text);
		return row;
	}

	/** Lists the hosted units from row i on with the ids -1…-n, by strength or build progress; returns the next row. */
	final int hosted(UnitList units, int i) {
		for (int k = 0; k < units.size(); k++) {
			Unit unit = units.get(k);
			// Ids run -1, -2, …, so the hosted index is -id - 1. Assembled units show their
			// strength and others their build progress: progress 15 of build time 60 shows 25%.
			row(i++, -k - 1, unit.getType().getName() + " " + (unit.isAssembled() ? unit.getStrength()
					: (int) (100 * unit.getProgress() / unit.getType().getBuildTime()) + "%"));
		}
		return i;
	}

	/** Hides the rows from n on and fits the height to n rows. */
	final void rows(int n) {
		for (int i = n; i < rows.size(); i++) {
			rows.get(i).setVisible(false);
		}
		// The height covers half the rows rounded up at 20 pixels each, plus an 8 pixel margin; 3
		// rows take two grid rows, giving top + 48.
		size(245, top + (n + 1) / 2 * 20 + 8);
	}

}
