package com.torteno.core.model.player;

import com.torteno.core.model.element.Unit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final strictfp class SquadList implements Serializable {
	
	/** Max size of the squad list. */
	public static final int MAX_SIZE = 8;
	
	private List<Squad> list;
	
	public SquadList() {
		this(MAX_SIZE);
	}
	
	/**
	 * Creates size squads with ids 0..size-1. find(id) depends on the id being equal to the index.
	 */
	public SquadList(int size) {
		this.list = new ArrayList<Squad>(size);
		for (int i = 0; i < size; i++) {
			list.add(new Squad(i));
		}
	}
	
	/**
	 * Finds and returns the squad to which an unit belongs. Returns null if no squad is found.
	 */
	public Squad get(Unit unit) {
		// If a unit is in several squads, the squad with the lowest index is returned.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getUnits().contains(unit)) {
				return list.get(i);
			}
		}
		return null;
	}
	
	public Squad get(int index) {
		return list.get(index);
	}
	
	public int size() {
		return list.size();
	}

	public Squad find(int id) {
		// This is an index lookup, not a search. An id outside 0..size()-1 throws an
		// IndexOutOfBoundsException instead of returning null.
		return list.get(id);
	}

}
