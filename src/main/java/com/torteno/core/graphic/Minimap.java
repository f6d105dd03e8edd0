/*
 * Redraws the whole minimap on each render with one ShapeRenderer: two filled triangles per tile,
 * a 3 by 3 square per visible unit and a white outline of the screen's corners. resize has to run
 * before render, since it sets the screen size that x and y use to put the diamond at the right
 * edge and sets the y-down projection. The viewport and scale setters feed only the outline, and
 * the world and player are read from the director on every render.
 */
package com.torteno.core.graphic;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.torteno.core.control.IsoUtil;
import com.torteno.core.control.io.Director;
import com.torteno.core.model.element.Unit;
import com.torteno.core.model.element.UnitList;
import com.torteno.core.model.player.Player;
import com.torteno.core.model.terrain.Terrain;

/**
 * Draws the terrain, the units the player sees (by owner) and the viewport frame into the 220 by
 * 110 diamond of the OverviewPanel, which stands at the screen's top right. Tile (x, y) maps to
 * the fractions (x / width, y / height) of the diamond's axes.
 */
public final class Minimap {

	/**
	 * Nations are coloured by their index modulo 8, so index 8 shares the first colour.
	 */
	private static final Color[] OWNERS = {Color.RED, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.ORANGE, Color.WHITE, Color.PINK};
	private static final Color GROUND = new Color(0.3f, 0.5f, 0.2f, 1), WATER = new Color(0.1f, 0.3f, 0.6f, 1), BEACH = new Color(0.8f, 0.7f, 0.4f, 1);

	private final Director director;
	private final ShapeRenderer shapes = new ShapeRenderer();
	private final OrthographicCamera camera = new OrthographicCamera();
	private boolean visible;
	private int viewportX, viewportY, screenWidth, screenHeight;
	private float scaleFactor = 1;
	private float width, height;

	public Minimap(Director director) {
		this.director = director;
		shapes.setAutoShapeType(true);
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** The camera translation in world pixels. */
	public final void setViewportX(int viewportX) {
		this.viewportX = viewportX;
	}

	public final void setViewportY(int viewportY) {
		this.viewportY = viewportY;
	}

	public final void setScaleFactor(float scaleFactor) {
		this.scaleFactor = scaleFactor;
	}

	public final void resize(int screenWidth, int screenHeight, int worldWidth, int worldHeight) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		// true makes y grow downward, matching the y formula and the y-down GUI.
		camera.setToOrtho(true, screenWidth, screenHeight);
		shapes.setProjectionMatrix(camera.combined);
	}

	public final void render() {
		if (!visible) return;
		Terrain terrain = director.getWorld().getTerrain();
		Player player = director.getPlayer();
		// Kept in fields because x and y divide by them.
		width = terrain.getWidth();
		height = terrain.getHeight();
		shapes.begin(ShapeType.Filled);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// A tile is blacked out only for a player who explores and has not yet explored
				// it; a spectator, with a null player, sees all the terrain.
				boolean hidden = player != null && player.isExplore() && !player.getDetection().isExplored(x, y);
				shapes.setColor(hidden ? Color.BLACK : terrain.isWater(x, y) ? WATER : terrain.isGround(x, y) ? GROUND : BEACH);
				// The two triangles split the tile's quad along its (x, y) to (x + 1, y + 1)
				// diagonal and together cover it.
				shapes.triangle(x(x, y), y(x, y), x(x + 1, y), y(x + 1, y), x(x + 1, y + 1), y(x + 1, y + 1));
				shapes.triangle(x(x, y), y(x, y), x(x, y + 1), y(x, y + 1), x(x + 1, y + 1), y(x + 1, y + 1));
			}
		}
		UnitList units = director.getWorld().getUnits();
		for (int i = 0; i < units.size(); i++) {
			Unit unit = units.get(i);
			float x = unit.getPosition().getX(), y = unit.getPosition().getY();
			// A spectator sees every assembled, living unit; a player sees only the ones its
			// detection can see.
			if (unit.isAssembled() && !unit.isDestroyed() && (player == null || player.getDetection().canSee(unit))) {
				shapes.setColor(unit.getOwner() == null ? Color.GRAY : OWNERS[unit.getOwner().getNation().getIndex() % 8]);
				shapes.rect(x(x, y) - 1, y(x, y) - 1, 3, 3);
			}
		}
		shapes.set(ShapeType.Line);
		shapes.setColor(Color.WHITE);
		float[] frame = new float[8];
		// Corners 0 to 3 are top-left, top-right, bottom-right and bottom-left, so the polygon
		// runs round the screen; dividing by scaleFactor and subtracting the viewport gives world
		// pixels, which IsoUtil turns into map coordinates for 128 by 64 tiles.
		for (int i = 0; i < 4; i++) {
			float isoX = (i == 1 || i == 2 ? screenWidth : 0) / scaleFactor - viewportX;
			float isoY = (i >= 2 ? screenHeight : 0) / scaleFactor - viewportY;
			float x = IsoUtil.getLocX(isoX, isoY, 128, 64), y = IsoUtil.getLocY(isoX, isoY, 128, 64);
			frame[2 * i] = x(x, y);
			frame[2 * i + 1] = y(x, y);
		}
		shapes.polygon(frame);
		shapes.end();
	}

	/** Screen x of a map point in the diamond. */
	private float x(float x, float y) {
		// screenWidth - 255 + 22 + 110 is the diamond's centre column: map point (0, 0) lands on
		// it at y 10, (width, 0) lands 110 to its right, and (width, height) lands back on it at y
		// 120.
		return screenWidth - 255 + 22 + 110 + (x / width - y / height) * 110;
	}

	private float y(float x, float y) {
		return 10 + (x / width + y / height) * 55;
	}

	public final void dispose() {
		shapes.dispose();
	}

}
