package com.torteno.core.screen;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.noblemaster.lib.base.log.Log;
import com.noblemaster.lib.math.calculate.FastMath;
import com.noblemaster.lib.math.random.SeededRandom;
import com.torteno.core.config.SysConfig;
import com.torteno.core.config.UserConfig;
import com.torteno.core.control.IsoUtil;
import com.torteno.core.control.ai.AI;
import com.torteno.core.control.ai.plan.Plan;
import com.torteno.core.control.ai.plan.PlanController;
import com.torteno.core.control.ai.plan.PlanList;
import com.torteno.core.control.ai.stat.impl.Group;
import com.torteno.core.control.ai.stat.impl.GroupList;
import com.torteno.core.control.ai.stat.impl.Intent;
import com.torteno.core.control.io.Director;
import com.torteno.core.graphic.Minimap;
import com.torteno.core.model.World;
import com.torteno.core.model.element.BirdList;
import com.torteno.core.model.element.Comp;
import com.torteno.core.model.element.CompList;
import com.torteno.core.model.element.Flag;
import com.torteno.core.model.element.Mobility;
import com.torteno.core.model.element.ProjectileType;
import com.torteno.core.model.element.Site;
import com.torteno.core.model.element.Unit;
import com.torteno.core.model.element.UnitList;
import com.torteno.core.model.player.Detection;
import com.torteno.core.model.player.Player;
import com.torteno.core.model.terrain.Location;
import com.torteno.core.model.terrain.Position;
import com.torteno.core.model.terrain.Terrain;
import com.torteno.core.model.terrain.Vector;
import com.torteno.core.render.GLES20Buffer;
import com.torteno.core.render.GLES20Program;
import com.torteno.core.render.GLES20Texture;
import com.torteno.core.render.ScreenRND;
import com.torteno.core.render.VectorRND;
import com.torteno.core.sound.MusicPlayer;

import java.nio.Buffer;

/*
 * The game screen. Per frame it sets up the view translation and crop area, draws the
 * terrain, collects and draws units, sites, flags and projectiles, draws the selection,
 * fog of war and explore overlays, and finally draws the AI debug overlay and minimap.
 */
public final class GameScreen extends Screen {

	// game
	private Director director;
	private World world;
	private float ended;

	// display metrics
	private float scaleFactor;
	private float scaleFactorNew;
	private Vector translation;
	private int cropMinX;
	private int cropMinY;
	private int cropMaxX;
	private int cropMaxY;
	private final int tileFactorZ;
	private int renderIteration;
	private long lastTime;
	private long lastTimeMillis;
	
	// shader and buffers
	private GLES20Program program;
	private int prgPositionLoc;
	private int prgTexCoordLoc;
	private int prgTranslateLoc;
	private boolean useFloat;
	private GLES20Texture textureTiles;
	private GLES20Texture textureUnits;
	private GLES20Buffer terrainVertexBuffer;
	private GLES20Buffer terrainIndexBuffer;
	private GLES20Buffer fogOfWarVertexBuffer;
	private GLES20Buffer fogOfWarIndexBuffer;
	private GLES20Buffer exploreVertexBuffer;
	private GLES20Buffer exploreIndexBuffer;
	private GLES20Buffer selectionVertexBuffer;
	private GLES20Buffer selectionIndexBuffer;

	// render lists
	private CompList renderCompsBase;
	private CompList renderCompsUnder;
	private CompList renderCompsUpper;

	// glints
	private SeededRandom glintRandom;
	private long[] glintTimes;
	private int[] glintXs;
	private int[] glintYs;

	// selection and input
	private UnitList selection;
	private UnitList touchUnits;
	private Location locationTarget;
	private boolean dragSelectActive;
	private int dragSelectX;
	private int dragSelectY;
	private boolean lastPointerPressed;
	private int pointerX0;
	private int pointerY0;
	private float invalidEnded;
	private Unit invalidUnit;
	private int invalidX;
	private int invalidY;
	
	// gui
	private ScreenRND gui;
	private Minimap minimap;
	private MusicPlayer musicPlayer;
	
	// ai debugger
	private VectorRND via; // debugs the current AI plan

	// ai related
	private AI[] ais;
	private final int[] aiColors = new int[] {0xFFE00000, 0xFF0000E0, 0xFFE000E0,
			0xFFE0E000, 0xFF00E000, 0xFF00E0E0, 0xFFE0E0E0, 0xFF000000};
	
	
	@Override
	public void render() {
		// The frame counter drives the fog of war and explore update schedule below.
		renderIteration++;
		
		// update if necessary
		if (scaleFactor != scaleFactorNew) {
			scaleFactor = scaleFactorNew;
			updateMVP();
		}

		final GL20 gl = Gdx.gl20;

		gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		// render all tiled items in correct order
		program.use();
		int tx;
		int ty;
		if (scaleFactor == 0.5f) {
			// correct translation to avoid additional half pixel
			tx = (int)translation.getX() / 2 * 2;
			ty = (int)translation.getY() / 2 * 2;
		} else {
			// use translation as is
			tx = (int)translation.getX();
			ty = (int)translation.getY();
		}
		// game over shaking action
		if (ended < Float.MAX_VALUE) {
			if (!world.getGoal().getVictors().contains(director.getPlayer())) {
				final float sec = world.getTime() - ended;
				if (sec < 2.0f) {
					// The shake flips sign with the parity of world time times 30, so direction
					// changes about 30 times a second. The int cast drops the amplitude to zero
					// once more than one second has passed: sec 0.5 gives 1.5, which becomes a 1
					// pixel shift.
					tx += (int)((((int)(world.getTime() * 30) & 1) == 0 ? -1 : 1) * (2.0f - sec));
				}
			}
		}
		// set translation
		gl.glUniform2f(prgTranslateLoc, tx, ty);
		
		// get crop area
		cropMinX = -tx;
		cropMinY = -ty;
		// The crop area is in world pixels: screen size divided by scale, plus one pixel for the
		// partial pixel. An 800 wide screen at scale 0.5 spans 1601 pixels.
		cropMaxX = (int)(cropMinX + getScreenWidth() / scaleFactor + 1);
		cropMaxY = (int)(cropMinY + getScreenHeight() / scaleFactor + 1);
		
		// Without a player, no world layer is drawn; only the gui, music and base rendering run.
		final Player player = director.getPlayer(); // reuse where possible
		if (player != null) {
			textureTiles.bind();

			terrainVertexBuffer.bind();
			if (useFloat) {
				// vertex coords
				gl.glVertexAttribPointer(prgPositionLoc, 2, GL20.GL_FLOAT, false, 16, 0);
				gl.glEnableVertexAttribArray(prgPositionLoc);
				// texture coords
				gl.glVertexAttribPointer(prgTexCoordLoc, 2, GL20.GL_FLOAT, false, 16, 8);
				gl.glEnableVertexAttribArray(prgTexCoordLoc);
			} else {
				// vertex coords
				gl.glVertexAttribPointer(prgPositionLoc, 2, GL20.GL_SHORT, false, 6, 0);
				gl.glEnableVertexAttribArray(prgPositionLoc);
				// texture coords
				gl.glVertexAttribPointer(prgTexCoordLoc, 2, GL20.GL_UNSIGNED_BYTE, false, 6, 4);
				gl.glEnableVertexAttribArray(prgTexCoordLoc);						
			}
			terrainIndexBuffer.bind();
			// The size is halved because each unsigned short index takes two bytes.
			gl.glDrawElements(GL20.GL_TRIANGLES, terrainIndexBuffer.getSize() / 2, GL20.GL_UNSIGNED_SHORT, 0);
			
			gl.glDisableVertexAttribArray(prgPositionLoc);
			gl.glDisableVertexAttribArray(prgTexCoordLoc);

			// render all units and selection indicators (also in correct order)
			textureUnits.bind();

			// The animation frame advances every 100 ms.
			final int animation = (int)(lastTimeMillis / 100);
			final Terrain terrain = director.getWorld().getTerrain();
			final UnitList units = director.getWorld().getUnits();
			final int unitsSize = units.size();
			final int x0 = terrain.getWidth() - 1;
			final int y0 = terrain.getHeight() - 1;
			int startX = x0;
			int startY = y0;
			int x = startX;
			int y = startY;
			// iterate all tiles diagonally to pull up their sites and units in the right order
			iterateArea:
			for (;;) {
				// are we inside the viewing area?
				int isox = x-y;
				int isoy = x+y;
				// x-y and x+y are tile coordinates in diagonal screen space, 64 and 32 pixels per
				// step. The two-tile margin keeps tall sprites on edge tiles from being culled. It
				// also covers the truncation of negative crop values.
				if (isox >= cropMinX / 64 - 2 && isox <= cropMaxX / 64 + 2 && isoy >= cropMinY / 32 - 2 && isoy <= cropMaxY / 32 + 2) {
					// site
					final Site site = terrain.getSite(x, y);
					if (site != null) renderCompsBase.insert(site);
	
					// fixed unit
					final Unit fixedUnit = terrain.getFixedUnit(x, y);
					if (fixedUnit != null) renderCompsBase.insert(fixedUnit);
	
					// mobile units
					final UnitList mobileUnits = terrain.getMobileUnits(x, y);
					for (int i = 0; i < mobileUnits.size(); i++) {
						final Unit nextUnit = mobileUnits.get(i);
						
						// skip if inside fixed unit.
						if (nextUnit.getPosition().getUnit() != null) continue;
						
						// skip if not visible to the player
						if (!player.getDetection().canSee(nextUnit)) continue;
						
						// add unit depending on its priority level.
						switch (nextUnit.getType().getLevel()) {
						case UPPER: 
							renderCompsUpper.insert(nextUnit);
							break;
						case UNDER: 
							renderCompsUnder.insert(nextUnit);
							renderCompsBase.insert(nextUnit); // drawn in both the under and the base pass
							break;
						case BASE:
							renderCompsBase.insert(nextUnit);
							break;
						default:
							Log.err("Level not implemented: " + nextUnit.getType().getLevel());
							break;
						}
					}
				}
				
				// is there a fixed unit with a rally point?
				final Unit fixedUnitForRally = terrain.getFixedUnit(x, y);
				if (fixedUnitForRally != null && fixedUnitForRally.getOwner() == player && fixedUnitForRally.hasRallyPoint()) {
					Position rallyPoint = fixedUnitForRally.getRallyPoint();
					short rx = (short)FastMath.round(IsoUtil.getIsoX(rallyPoint.getX(), rallyPoint.getY(), 128));
					short ry = (short)FastMath.round(IsoUtil.getIsoY(rallyPoint.getX(), rallyPoint.getY(), 64));
					if (rx >= cropMinX && rx <= cropMaxX && ry >= cropMinY && ry <= cropMaxY) {
						renderCompsBase.insert(fixedUnitForRally.getRallyFlag());
					}
				}
				
				// move to the next tile
				y++;
				x--;
				// Leaving the map starts the next lower diagonal. Its start moves up along the
				// last column until startY reaches 0, then left along the top row. With a 1x1
				// terrain this ends after the single tile.
				if (y > y0 || x < 0) {
					if (startY > 0) {
						// make sure to also do all lower tiles
						startY--;
					} else {
						startX--;
					}
					
					// go back to the start of the next diagonal
					x = startX;
					y = startY;
					
					// need to iterate?
					if (x < 0 || y < 0) break iterateArea;
				}
			}

			// add "under" units now (that the later units can be drawn over them)
			Comp comp;
			int i;
			// The draw order here sets the layering. Under units go first, then torpedoes, glints,
			// selection rings, the target marker, base items, other projectiles, birds, and
			// finally upper units.
			while ((comp = renderCompsUnder.next()) != null) {
				final Unit unit = (Unit)comp;
				addUnitUnder(unit, animation);
			}

			// add submarine torpedoes
			i = 0;
			for (; i < unitsSize; i++) {
				final Unit torpedoUnit = units.get(i);
				if (torpedoUnit.hasProjectile() && torpedoUnit.getProjectile().getType() == ProjectileType.TORPEDO) {
					addProjectile(torpedoUnit);
				}
			}
			
			// add glints of some tiles
			if (UserConfig.isRenderDetails()) {
				for (i = 0; i < glintTimes.length; i++) {
					final long glintTime = glintTimes[i];
					// Each glint slot runs for one second of nanosecond time. Adding exactly one
					// second instead of resetting to lastTime keeps the slots in phase. After a
					// stall, a slot catches up by one second per frame.
					if (glintTime + 1000000000L < lastTime) {
						// pick a new random tile
						x = glintRandom.nextInt(terrain.getWidth());
						y = glintRandom.nextInt(terrain.getHeight());
						if (terrain.isWater(x, y) && terrain.getSite(x, y) == null && terrain.getFixedUnit(x, y) == null && terrain.getMobileUnits(x, y).size() == 0) {
							// valid position
							glintXs[i] = x;
							glintYs[i] = y;
						} else {
							// invalid position
							glintXs[i] = -1;
							glintYs[i] = -1;
						}
						// start time for next glint
						glintTimes[i] += 1000000000L;
					}
					// show if valid
					if (glintXs[i] >= 0) {
						// This is the milliseconds since the slot started, divided by 140. The 7
						// frames fill 980 of the 1000 ms, so 700 ms shows frame 5.
						int animationIndex = (int)((lastTime - glintTimes[i]) / 1000000L / 140L);
						if (animationIndex >= 0 && animationIndex < 7) {
							addTexItem((int)IsoUtil.getIsoX(glintXs[i] + 0.5f, glintYs[i] + 0.5f, 128) - 8,
									(int)IsoUtil.getIsoY(glintXs[i] + 0.5f, glintYs[i] + 0.5f, 64) - 8, 
									animationIndex * 16 + 176, i % 3 * 16 + 1216, 16, 16);
						}
					}
				}
			}

			// add the selection rings (trying best to draw those under the units)
			final boolean moving = isMoving();
			for (i = 0; i < selection.size(); i++) {
				addSelection(selection.get(i), moving, true, selection.size() <= 1, animation);
			}
			
			// add the touch units (a bit less visible)
			for (i = 0; i < touchUnits.size(); i++) {
				addSelection(touchUnits.get(i), false, false, false, animation);
			}

			// add the target location, if one is set
			if (locationTarget != null) {
				short tx2 = (short)FastMath.round(IsoUtil.getIsoX(locationTarget.getX(), locationTarget.getY(), 128));
				short ty2 = (short)FastMath.round(IsoUtil.getIsoY(locationTarget.getX(), locationTarget.getY(), 64));
				// add animation frame 
				int anim = (int)(lastTimeMillis / 160) % 6;
				if (anim < 4) {
					addTexItem(tx2 - 48, ty2 - 24, anim * 96 + 384, 1024, 96, 48);
				} else {
					addTexItem(tx2 - 48, ty2 - 24, (6 - anim) * 96 + 384, 1024, 96, 48);
				}
			}

			// render sites and in between in order of iteration...
			while ((comp = renderCompsBase.next()) != null) {
				if (comp.isSite()) {
					final Site site = (Site)comp;
					addSite(site);
				} else if (comp.isFlag()) {
					final Flag rallyFlag = (Flag)comp;
					addFlag(rallyFlag, animation);
				} else {
					final Unit unit = (Unit)comp;
					addUnit(unit, animation);
				}
			}

			// add all other projectiles
			i = 0;
			for (; i < unitsSize; i++) {
				final Unit projectileUnit = units.get(i);
				if (projectileUnit.hasProjectile() && projectileUnit.getProjectile().getType() != ProjectileType.TORPEDO) {
					addProjectile(projectileUnit);
				}
			}
			
			// add the birds
			if (UserConfig.isRenderDetails()) {
				BirdList birds = world.getBirds();
				for (i = 0; i < birds.size(); i++) {
					addBird(birds.get(i));
				}
			}

			// add upper units (aircraft)
			while ((comp = renderCompsUpper.next()) != null) {
				final Unit unit = (Unit)comp;
				addUnit(unit, animation);
			}
				
			if (dragSelectActive && lastPointerPressed) {
				
				// also draw drag select frame
				int margin = SysConfig.hasMouse() ? 8 : 24;
				int qx;
				int qw;
				if (pointerX0 < dragSelectX) {
					qx = pointerX0 - margin;
					qw = dragSelectX - pointerX0 + margin + margin;
				} else {
					qx = dragSelectX - margin;
					qw = pointerX0 - dragSelectX + margin + margin;
				}
				int qy;
				int qh;
				if (pointerY0 < dragSelectY) {
					qy = pointerY0 - margin;
					qh = dragSelectY - pointerY0 + margin + margin;
				} else {
					qy = dragSelectY - margin;
					qh = pointerY0 - dragSelectY + margin + margin;
				}

				// draw drag select rectangle
				qx -= tx;
				qy -= ty;
				addTexItem(qx + 1, qy + 1, qw - 1, qh - 1, 304, 1232, 16, 16);
				// Each edge is a 16 pixel strip centered on the border line.
				addTexItem(qx - 8, qy, 16, qh, 336, 1232, 16, 16);
				addTexItem(qx + qw - 8, qy, 16, qh, 336, 1232, 16, 16);
				addTexItem(qx, qy - 8, qw, 16, 352, 1216, 16, 16);
				addTexItem(qx, qy + qh - 8, qw, 16, 352, 1216, 16, 16);
			}
					
			// do dynamic rendering
			doRenderDynamic();

			// now we may render some atmosphere (fog of war and explore)
			textureTiles.bind();

			// add the fog of war
			if (player.isFogOfWar()) {
				fogOfWarVertexBuffer.bind();
				final Detection detection = player.getDetection();
				final int size = detection.getWidth() * detection.getHeight();
				if (UserConfig.isRenderDetails()) {
					// update every 16 frames
					if ((renderIteration & 15) == 0) {
						updateFogOfWar(0, size);
					}
				} else {
					// updated every 2nd frame
					if ((renderIteration & 1) == 0) {
						// Otherwise one 64-cell chunk is rebuilt on even frames, stepping through
						// the chunks in turn. With 1000 cells there are 16 chunks, and the last
						// one at offset 960 is clipped to 40. An empty grid yields one chunk of 0
						// cells.
						int part = 64;
						int parts = ((size - 1) / part) + 1;
						int offset = (renderIteration >> 1) % parts * part;
						if (offset + part > size) part = size - offset;
						updateFogOfWar(offset, part);
					}
				}

				if (useFloat) {
					// vertex coords
					gl.glVertexAttribPointer(prgPositionLoc, 2, GL20.GL_FLOAT, false, 16, 0);
					gl.glEnableVertexAttribArray(prgPositionLoc);
					// texture coords
					gl.glVertexAttribPointer(prgTexCoordLoc, 2, GL20.GL_FLOAT, false, 16, 8);
					gl.glEnableVertexAttribArray(prgTexCoordLoc);
				} else {	
					// vertex coords
					gl.glVertexAttribPointer(prgPositionLoc, 2, GL20.GL_SHORT, false, 6, 0);
					gl.glEnableVertexAttribArray(prgPositionLoc);
					// texture coords
					gl.glVertexAttribPointer(prgTexCoordLoc, 2, GL20.GL_UNSIGNED_BYTE, false, 6, 4);
					gl.glEnableVertexAttribArray(prgTexCoordLoc);
				}
				fogOfWarIndexBuffer.bind();
				gl.glDrawElements(GL20.GL_TRIANGLES, fogOfWarIndexBuffer.getSize() / 2, GL20.GL_UNSIGNED_SHORT, 0);
				gl.glDisableVertexAttribArray(prgPositionLoc);
				gl.glDisableVertexAttribArray(prgTexCoordLoc);
			}

			// add the explore indicator
			if (player.isExplore()) {
				exploreVertexBuffer.bind();
				final Detection detection = player.getDetection();
				final int size = detection.getWidth() * detection.getHeight();
				if (UserConfig.isRenderDetails()) {
					// update every 16 frames
					if ((renderIteration & 15) == 0) {
						updateExplore(0, size);
					}
				} else {
					// updated every 2nd frame
					if ((renderIteration & 1) == 1) {
						int part = 64;
						int parts = ((size - 1) / part) + 1;
						int offset = (renderIteration >> 1) % parts * part;
						if (offset + part > size) part = size - offset;
						updateExplore(offset, part);
					}
				}										

				if (useFloat) {
					// vertex coords
					gl.glVertexAttribPointer(prgPositionLoc, 2, GL20.GL_FLOAT, false, 16, 0);
					gl.glEnableVertexAttribArray(prgPositionLoc);
					// texture coords
					gl.glVertexAttribPointer(prgTexCoordLoc, 2, GL20.GL_FLOAT, false, 16, 8);
					gl.glEnableVertexAttribArray(prgTexCoordLoc);				
				} else {	
					// vertex coords
					gl.glVertexAttribPointer(prgPositionLoc, 2, GL20.GL_SHORT, false, 6, 0);
					gl.glEnableVertexAttribArray(prgPositionLoc);
					// texture coords
					gl.glVertexAttribPointer(prgTexCoordLoc, 2, GL20.GL_UNSIGNED_BYTE, false, 6, 4);
					gl.glEnableVertexAttribArray(prgTexCoordLoc);				
				}
				exploreIndexBuffer.bind(); 
				gl.glDrawElements(GL20.GL_TRIANGLES, exploreIndexBuffer.getSize() / 2, GL20.GL_UNSIGNED_SHORT, 0);
				
				gl.glDisableVertexAttribArray(prgPositionLoc);
				gl.glDisableVertexAttribArray(prgTexCoordLoc);
			}

			// add info graphics
			if ((selection.size() > 0 && (selection.get(0).getTarget() != null)) || (invalidEnded > world.getTime())) {
				// add moving arrow
				Buffer buf = selectionVertexBuffer.getData();
				buf.clear();
				for (i = 0; i < selection.size(); i++) {
					Unit arrowUnit = selection.get(i);
					if (arrowUnit.getTarget() != null) {
						Position pos = arrowUnit.getTarget();
						short tx2 = (short)FastMath.round(IsoUtil.getIsoX(pos.getX(), pos.getY(), 128));
						short ty2 = (short)FastMath.round(IsoUtil.getIsoY(pos.getX(), pos.getY(), 64));
						// draw moving arrow
						int animStep = (int)(lastTimeMillis / 120) % 6;
						// neutral arrows if the unit is to be hosted by the target or is following
						boolean targetJump = (arrowUnit.getTarget().getUnit() != null && arrowUnit.getTarget().getUnit().canHost(arrowUnit)) || arrowUnit.isFollowing();
						// raise the arrow by the height of a target unit
						int targetOffset = (arrowUnit.getTarget().getUnit() != null) ? (int)(arrowUnit.getTarget().getUnit().getType().getHeight() * tileFactorZ) : 0;
						// The arrow is centered on its 80 pixel width and lifted above the tile.
						// Neutral arrows start at column 480, right after the six regular 80 pixel
						// frames.
						addTexItemScaledTexture(buf, tx2 - 40 - 1, ty2 - 48 - 24 - targetOffset, (targetJump ? 480 : 0) + animStep * 80, 768, 80, 64);
					}
				}
				if (invalidEnded > world.getTime()) {
					// display invalid marker
					int px;
					int py;
					if (invalidUnit == null) {
						px = invalidX;
						py = invalidY;
					} else {
						// offset for air units
						float distribute = (invalidUnit.getType().getMobility() == Mobility.AIR) ? 0.9f : 0;
						px = (int)IsoUtil.getIsoX(invalidUnit.getPosition().getX() - distribute, invalidUnit.getPosition().getY() - distribute, 128);
						py = (int)IsoUtil.getIsoY(invalidUnit.getPosition().getX() - distribute, invalidUnit.getPosition().getY() - distribute, 64);
					}
					// The 128x64 marker is centered on the point.
					addTexItemScaledTexture(buf, px - 32 * 2, py - 32 * 1, 896, 320, 64 * 2, 32 * 2);
				}
				
				if (useFloat) {
					// Positions count floats. One quad is 4 vertices of 4 floats, which is 16
					// floats or 64 bytes, and it is drawn with 6 indices as two triangles.
					final int count = buf.position() / 16;
					if (count > 0) {
						selectionVertexBuffer.bind();
						buf.flip();
						selectionVertexBuffer.update(0, count * 64);
						// vertex coords
						gl.glVertexAttribPointer(prgPositionLoc, 2, GL20.GL_FLOAT, false, 16, 0);
						gl.glEnableVertexAttribArray(prgPositionLoc);
						// texture coords
						gl.glVertexAttribPointer(prgTexCoordLoc, 2, GL20.GL_FLOAT, false, 16, 8);
						gl.glEnableVertexAttribArray(prgTexCoordLoc);
						selectionIndexBuffer.bind();
						gl.glDrawElements(GL20.GL_TRIANGLES, count * 6, GL20.GL_UNSIGNED_SHORT, 0);
						gl.glDisableVertexAttribArray(prgPositionLoc);
						gl.glDisableVertexAttribArray(prgTexCoordLoc);
					}															
				} else {
					// In the short layout, one vertex is 3 shorts (6 bytes). So one quad is 12
					// shorts, or 24 bytes.
					final int count = buf.position() / 12;
					if (count > 0) {							
						selectionVertexBuffer.bind();
						buf.flip();
						selectionVertexBuffer.update(0, count * 24);
						gl.glVertexAttribPointer(prgPositionLoc, 2, GL20.GL_SHORT, false, 6, 0);
						gl.glEnableVertexAttribArray(prgPositionLoc);
						gl.glVertexAttribPointer(prgTexCoordLoc, 2, GL20.GL_UNSIGNED_BYTE, false, 6, 4);
						gl.glEnableVertexAttribArray(prgTexCoordLoc);			
						selectionIndexBuffer.bind();
						gl.glDrawElements(GL20.GL_TRIANGLES, count * 6, GL20.GL_UNSIGNED_SHORT, 0);
						gl.glDisableVertexAttribArray(prgPositionLoc);
						gl.glDisableVertexAttribArray(prgTexCoordLoc);
					}
				}
			}

			// add AI info
			if (via != null && ais != null) {
				via.prepare();
				
				for (i = 0; i < ais.length; i++) {
					final AI ai = ais[i];
					final int color = aiColors[i];
					// Dividing by scale keeps the text at 20 screen pixels at any zoom. The rows
					// start at row 6.
					final int size = (int)(20 / scaleFactor);
					final int x1 = (int)(size);
					final int y1 = (int)((i + 6) * size);
					
					// show power and money
					via.addText(x1, y1, "P" + ai.getMemory().getPower() + " M" + ai.getMemory().getPlayer().getMoney(), (int)(size * 0.8), color);

					// show debug information for plans
					PlanList allPlans = ai.getPlans();
					for (int p = 0; p < allPlans.size(); p++) {
						// Controllers are looked up by the same index as their plans.
						final PlanController controller = ai.getPlanControllers().get(p);
						final Plan plan = allPlans.get(p).getLeaf(controller);
						
						Intent intent = controller.getIntent();
						final Location target = intent.getTarget();

						if (target != null) {
							addCross(target, color);
							addText(target, intent.getType().getAbbreviation(), color);

							// show debug information for groups
							GroupList groups = intent.getGroups();
							Location leaderTarget = null;
							for (int g = 0; g < groups.size(); g++) {
								final Group group = groups.get(g);
								final Unit leader = group.getLeader();
								if (leader != null) {
									final Location location = group.getLeader().getPosition();
									// mark the leader
									addTriangle(location, color);
									addText(location, plan.getAbbreviation(), color);
									// leader display
									if (g == 0) {
										leaderTarget = location;
									} else if (leaderTarget != null) {
										addLine(location, leaderTarget, color);
									}
									// add all units
									UnitList groupUnits = group.getUnits();
									for (int u = 0; u < groupUnits.size(); u++) {
										final Unit nextUnit = groupUnits.get(u);
										if (nextUnit != leader) {
											addSquare(nextUnit.getPosition(), color);
											addLine(location, nextUnit.getPosition(), color);
										}
									}
									// show group target
									if (group.getTarget() != null) {
										addLine(location, group.getTarget(), color);
										if (g == 0 && target != null) {
											addLine(group.getTarget(), target, color);
										}
									} else if (g == 0 && target != null){
										addLine(location, target, color);
									}
								}
							}
						}
					}
				}

				via.render();
			}

			// render mini map
			minimap.render();
		}
	
		// add any remaining cursor and tooltips
		gui.render();
		
		// update music player
		musicPlayer.update();
		
		super.render();
	}

}
