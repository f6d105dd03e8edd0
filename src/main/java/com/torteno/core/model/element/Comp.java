/*
 * Base of everything that CompList sorts: each subclass reports its depth, and isSite and isFlag
 * let callers branch on the kind of component.
 */
package com.torteno.core.model.element;

import java.io.Serializable;

/**
 * A component drawn on the map: a unit, a site or a flag.
 */
public abstract strictfp class Comp implements Serializable {

	private static final long serialVersionUID = 1L;

	public boolean isSite() {
		return false;
	}

	public boolean isFlag() {
		return false;
	}

	/** The depth for drawing: x + y of the component's place. */
	abstract float getDepth();

}
