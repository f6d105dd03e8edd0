/*
 * A composite GUI node. pack sizes it to its children's far edges. fire shifts the pointer into
 * the group's own coordinates and offers it to the children in reverse order. draw paints the
 * visible children in insertion order, offset by the group's position.
 */
package com.torteno.core.render;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds child objects placed relative to the group; later children draw on top and take the
 * pointer first.
 */
public class GFXGroup extends GFXObject {

	private final List<GFXObject> children = new ArrayList<GFXObject>();

	public final void addChild(GFXObject child) {
		children.add(child);
	}

	/** Sizes the group to the bounds of its children. */
	@Override
	public void pack() {
		float w = 0, h = 0;
		for (int i = 0; i < children.size(); i++) {
			GFXObject child = children.get(i);
			// Measured from the group's origin, so children at negative offsets never widen it.
			// With no children the size becomes 0 by 0.
			w = Math.max(w, child.getX() + child.getWidth());
			h = Math.max(h, child.getY() + child.getHeight());
		}
		setWidth(w);
		setHeight(h);
	}

	/** Children first, topmost first; once one takes the pointer, the rest and the group see none. */
	@Override
	public boolean fire(Listener listener, int x, int y, boolean pressed) {
		// A hidden group still calls every child, but passes MIN_VALUE so each child updates its
		// press state and drops any armed press without being hit.
		boolean taken = !isVisible();
		int lx = shift(x, getX());
		int ly = shift(y, getY());
		boolean hit = false;
		for (int i = children.size() - 1; i >= 0; i--) {
			// Once a child takes the pointer, the children drawn beneath it get MIN_VALUE for the
			// rest of the loop.
			if (children.get(i).fire(listener, taken ? Integer.MIN_VALUE : lx, taken ? Integer.MIN_VALUE : ly, pressed)) {
				taken = true;
				hit = true;
			}
		}
		// The group's own id sees the pointer only if no child took it. The result is true if
		// either the group or a child took it.
		return super.fire(listener, hit ? Integer.MIN_VALUE : x, hit ? Integer.MIN_VALUE : y, pressed) || hit;
	}

	@Override
	public void draw(ScreenRND screen, float originX, float originY) {
		float ox = originX + getX();
		float oy = originY + getY();
		for (int i = 0; i < children.size(); i++) {
			GFXObject child = children.get(i);
			if (child.isVisible()) child.draw(screen, ox, oy);
		}
	}

}
