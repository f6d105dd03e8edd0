/*
 * The base GUI node. Subclasses override pack to size themselves, draw to paint and click to
 * react, while fire runs the press-and-release logic every frame and notifies the listener.
 * Coordinates are always relative to the parent, so a group shifts the pointer into its own space
 * before passing it on. A pointer at Integer.MIN_VALUE, as GFXGroup passes, means no pointer and
 * fails every contains test.
 */
package com.torteno.core.render;

/**
 * Base of the GUI: a rectangle in layout pixels (y down) relative to its parent, which can carry
 * an id, be hidden, draw itself and report clicks.
 */
public class GFXObject {

	/** Receives the objects that were clicked. */
	public interface Listener {
		void handle(GFXObject object);
	}

	/** The command id; objects without one take no clicks. */
	private Object id;
	private float x, y, width, height;
	private boolean visible = true;
	/** The pointer was down at the last fire. */
	private boolean down;
	/** A press began inside and has not left it yet. */
	private boolean armed;

	public final Object getId() {
		return id;
	}

	public final void setId(Object id) {
		this.id = id;
	}

	public final float getX() {
		return x;
	}

	public final void setX(float x) {
		this.x = x;
	}

	public final float getY() {
		return y;
	}

	public final void setY(float y) {
		this.y = y;
	}

	public final float getWidth() {
		return width;
	}

	public final void setWidth(float width) {
		this.width = width;
	}

	public final float getHeight() {
		return height;
	}

	public final void setHeight(float height) {
		this.height = height;
	}

	public final boolean isVisible() {
		return visible;
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** True if the point, in the parent's coordinates, lies inside the bounds. */
	public final boolean contains(float x, float y) {
		// The bounds are half-open: the right and bottom edges lie outside, so two objects placed
		// side by side never both contain a point.
		return x >= this.x && y >= this.y && x < this.x + width && y < this.y + height;
	}

	/** Sizes the object to its content. */
	public void pack() {}

	/**
	 * Follows the pointer (parent's coordinates; call every frame). A press and then a release
	 * inside a visible object with an id call the listener once. Returns true if the pointer
	 * was taken, so that objects below and parents take nothing.
	 */
	public boolean fire(Listener listener, int x, int y, boolean pressed) {
		// Hidden objects and objects without an id never count as hit, so the pointer passes
		// through them to whatever lies beneath.
		boolean inside = visible && id != null && contains(x, y);
		// A press is the frame in which pressed turns true. Holding the button over later frames
		// is not a new press.
		boolean press = pressed && !down;
		// down is updated even when the pointer is outside, so a press that starts outside and
		// then moves in never arms the object.
		down = pressed;
		if (!inside) {
			// Leaving the bounds cancels an armed press, so releasing outside never clicks.
			armed = false;
			return false;
		}
		if (press) {
			armed = true;
		} else if (!pressed && armed) {
			// Disarming first makes the click fire once. click runs before the listener so a
			// subclass can update state the listener then reads. Trace: a press inside arms the
			// object and returns true, holding changes nothing, and a release inside clicks.
			armed = false;
			click(x, y);
			listener.handle(this);
		}
		return true;
	}

	/** Called on a click before the listener, with the pointer in the parent's coordinates. */
	protected void click(int x, int y) {}

	/** Draws the object at (originX + x, originY + y); called only while visible. */
	public void draw(ScreenRND screen, float originX, float originY) {}

	/** A pointer coordinate made relative to the given origin, keeping MIN_VALUE (no pointer). */
	static int shift(int p, float origin) {
		// The subtraction is done in long so MIN_VALUE does not overflow, and max clamps the
		// result back. MIN_VALUE at origin 10 stays MIN_VALUE, while 50 at origin 20 gives 30. The
		// origin is truncated toward zero.
		return (int) Math.max(Integer.MIN_VALUE, p - (long) origin);
	}

}
