package com.torteno.core.model.player;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Collection of nations.
 */
public final strictfp class NationList extends ArrayList<Nation> {
	
	public NationList() {
	}
	
	public NationList(int initialCapacity) {
		super(initialCapacity);
	}
	
	public NationList(Collection<Nation> c) {
		super(c);
	}
	
	/**
	 * Parses a nation from a tag. Returns null if not found.
	 */
	public final Nation parse(String tag) {
		// Searches in list order and returns the first match. A null tag matches nothing. A nation
		// whose own tag is null makes equals throw a NullPointerException.
		Nation nation;
		for (int i = 0; i < size(); i++) {
			nation = get(i);
			if (nation.getTag().equals(tag)) {
				return nation;
			}
		}
		return null;
	}
	
}
