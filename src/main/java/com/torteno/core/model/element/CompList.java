/*
 * Keeps components sorted by depth as they are inserted and hands them out front to back. index
 * counts the components already taken, and the list empties and resets once next runs past the
 * end.
 */
package com.torteno.core.model.element;

import java.util.ArrayList;

/**
 * Components in drawing order (by depth x + y). next() hands them out front to back and removes
 * them.
 */
public final strictfp class CompList {

	private final ArrayList<Comp> list;

	private int index;

	public CompList(int initialCapacity) {
		this.list = new ArrayList<Comp>(initialCapacity);
	}

	/** Adds the component behind all components of lower or equal depth. */
	public final void insert(Comp comp) {
		float depth = comp.getDepth();
		// The search starts at index because the slots before it were handed out and now hold
		// null. Stopping at the first deeper entry keeps equal depths in insertion order: with
		// depths 2,5,5,9, a new 5 goes in before the 9.
		int low = index, high = list.size();
		while (low < high) {
			int middle = (low + high) >>> 1;
			if (list.get(middle).getDepth() <= depth) {
				low = middle + 1;
			}
			else {
				high = middle;
			}
		}
		list.add(low, comp);
	}

	/** Returns and removes the next component, null when empty. */
	public final Comp next() {
		if (index >= list.size()) {
			list.clear();
			index = 0;
			return null;
		}
		Comp comp = list.get(index);
		// Setting the slot to null drops the reference without shifting the rest of the list.
		list.set(index++, null);
		return comp;
	}

}
