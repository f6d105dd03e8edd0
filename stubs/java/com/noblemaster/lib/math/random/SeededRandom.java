/*
 * Stand-in for the maker's seeded random generator (com.noblemaster.lib), which cannot be had:
 * a java.util.Random that the world keeps and saves with it.
 */
package com.noblemaster.lib.math.random;

import java.util.Random;

public class SeededRandom extends Random {

	private static final long serialVersionUID = 1L;

	public SeededRandom() {
		super();
	}

}
