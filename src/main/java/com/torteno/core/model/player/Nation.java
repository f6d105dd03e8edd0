package com.torteno.core.model.player;

import java.io.Serializable;

/**
 * A nation with an index, a name and a tag.
 */
public final strictfp class Nation implements Serializable {
	
	/** Nation index. */
	private int index;
	
	/** Nation name. */
	private String name;
	
	/** Nation tag. Used as the key to look up nations. */
	private String tag;
	
	/**
	 * Tags are not checked for uniqueness here. NationList.parse returns the first nation whose
	 * tag matches.
	 */
	public Nation(int index, String name, String tag) {
		this.index = index;
		this.name = name;
		this.tag = tag;
	}
	
	/**
	 * Returns the nation index.
	 */
	public final int getIndex() {
		return index;
	}
	
	/**
	 * Returns the nation name.
	 */
	public final String getName() {
		return name;
	}
	
	/**
	 * Returns the nation tag.
	 */
	public final String getTag() {
		return tag;
	}
	
	@Override
	public final String toString() {
		return name;
	}
	
}
