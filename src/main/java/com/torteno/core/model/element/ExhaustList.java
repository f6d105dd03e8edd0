/*
 * An ArrayList of exhaust puffs that adds no behaviour of its own.
 */
package com.torteno.core.model.element;

import java.util.ArrayList;

/**
 * A list of exhaust puffs.
 */
public final strictfp class ExhaustList extends ArrayList<Exhaust> {

	private static final long serialVersionUID = 1L;

}
