/*
 * An ArrayList of birds that adds no behaviour of its own.
 */
package com.torteno.core.model.element;

import java.util.ArrayList;

/**
 * A list of birds.
 */
public final strictfp class BirdList extends ArrayList<Bird> {

	private static final long serialVersionUID = 1L;

}
