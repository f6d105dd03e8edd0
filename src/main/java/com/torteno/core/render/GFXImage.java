/*
 * An image leaf. draw passes the region and the object's rectangle to ScreenRND, which stretches
 * the texture region to fit, so changing the size scales the image. pack restores the region's own
 * size.
 */
package com.torteno.core.render;

/**
 * A region of the GUI texture, drawn at the object's size. With an id it is a button.
 */
public class GFXImage extends GFXObject {

	/** A region of the GUI texture in layout pixels. */
	public static final class TexArea {

		/**
		 * Values are in layout pixels. ScreenRND multiplies them by its scale to find texture
		 * pixels.
		 */
		private final int x, y, width, height;

		public TexArea(int x, int y, int width, int height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

	}

	private TexArea area;

	public GFXImage(TexArea area) {
		// The image starts at the region's size, so pack is needed only after setWidth or
		// setHeight has changed it.
		this.area = area;
		setWidth(area.getWidth());
		setHeight(area.getHeight());
	}

	/** Sizes the image to its region. */
	@Override
	public void pack() {
		setWidth(area.getWidth());
		setHeight(area.getHeight());
	}

	@Override
	public void draw(ScreenRND screen, float originX, float originY) {
		screen.draw(area, originX + getX(), originY + getY(), getWidth(), getHeight());
	}

}
