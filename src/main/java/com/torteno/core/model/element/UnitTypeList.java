/*
 * Adds linear lookups to a list of types: the first capturer in list order, and a match on name by
 * equals. Both return null when nothing matches.
 */
package com.torteno.core.model.element;

import java.util.ArrayList;

/**
 * A list of unit types.
 */
public final strictfp class UnitTypeList extends ArrayList<UnitType> {

	private static final long serialVersionUID = 1L;

	/** Returns the first capturer type, the type that takes bases. */
	public final UnitType getCapturer() {
		for (int i = 0; i < size(); i++) {
			if (get(i).isCapturer()) {
				return get(i);
			}
		}
		return null;
	}

	/** Returns the type with the given name, null if none. */
	public final UnitType find(String name) {
		for (int i = 0; i < size(); i++) {
			if (get(i).getName().equals(name)) {
				return get(i);
			}
		}
		return null;
	}

}
