package com.torteno.core.screen;

import com.noblemaster.lib.base.log.Log;
import com.noblemaster.lib.math.calculate.FastMath;
import com.torteno.core.config.UserConfig;
import com.torteno.core.control.IsoUtil;
import com.torteno.core.control.io.Director;
import com.torteno.core.graphic.sprite.SiteSprite;
import com.torteno.core.graphic.sprite.SiteSpriteContainer;
import com.torteno.core.graphic.sprite.SpriteTex;
import com.torteno.core.graphic.sprite.UnitSprite;
import com.torteno.core.graphic.sprite.UnitSpriteContainer;
import com.torteno.core.model.World;
import com.torteno.core.model.element.Exhaust;
import com.torteno.core.model.element.ExhaustList;
import com.torteno.core.model.element.Explosion;
import com.torteno.core.model.element.Flag;
import com.torteno.core.model.element.Level;
import com.torteno.core.model.element.Mobility;
import com.torteno.core.model.element.Projectile;
import com.torteno.core.model.element.ProjectileType;
import com.torteno.core.model.element.Site;
import com.torteno.core.model.element.Unit;
import com.torteno.core.model.element.UnitType;
import com.torteno.core.model.option.CaptureFlagGoal;
import com.torteno.core.model.option.Goal;
import com.torteno.core.model.player.Player;
import com.torteno.core.model.player.Squad;
import com.torteno.core.model.terrain.Location;
import com.torteno.core.model.terrain.Position;
import com.torteno.core.model.terrain.Steering;
import com.torteno.core.model.terrain.Vector;

/*
 * Draws the on-screen elements of the game: unit selection marks, sites,
 * units with their HUD and explosions, flags and projectiles with their
 * exhaust trails.
 */
public final class GameScreen extends Screen {

	private Director director;
	
	private long incomeTime;
	private long lastTime;
	private long lastTimeMillis; // Millis
	
	private SiteSpriteContainer siteSprites;
	private UnitSpriteContainer unitSprites;
	
	private World world;
	
	private final int tileFactorZ;
	
	
	private final void addSelection(Unit unit, boolean targetSelection, boolean paintCursors, boolean showPatrol, int cursor) {
	
		UnitType unitType = unit.getType();
		
		Position position = unit.getPosition();
		
		// Isometric projection with a 128-pixel tile width and 64-pixel tile height. Every
		// position in this class is mapped this way.
		short x = (short)FastMath.round(IsoUtil.getIsoX(position.getX(), position.getY(), 128));
		short y = (short)FastMath.round(IsoUtil.getIsoY(position.getX(), position.getY(), 64));
		
		int tx;
		int ty;
		
		if (targetSelection) {
			
			// cursor picks one of 4 animation frames. The offsets centre the 96x48 mark on the
			// unit.
			tx = (cursor % 4) * 96 + 1408;
			ty = 1104;
			
			addTexItem(x-48, y-24, tx, ty, 96, 48);
		}
		else if (unit.isFixed()) {
			
			tx = (cursor % 4) * 160 + 1152;
			ty = 1024;
			
			addTexItem(x-80, y-40, tx, ty, 160, 80);
		}
		else if (!paintCursors) {
			
			tx = (cursor % 4) * 96;
			ty = 1168;
			
			addTexItem(x-48, y-24, tx, ty, 96, 48);
		}

		if (paintCursors) {
			
			if (showPatrol) {
				
				if (unit.getMode() == Unit.Mode.PATROL || unit.getMode() == Unit.Mode.REPAIR) {
					
					if (unit.getTarget() != null && unit.getTargetNext() != null) {
						
						Mobility mobility = unitType.getMobility();
						
						float sx = unit.getTargetNext().getX();
						float sy = unit.getTargetNext().getY();
						float tgx = unit.getTarget().getX();
						float tgy = unit.getTarget().getY();
						
						Steering steer = world.getTerrain().getSteeringExtended(mobility, sx, sy, tgx, tgy);
						
						float dist;
						float diffX;
						float diffY;
						
						float tiles = 0.0f;
						
						float x0 = sx;
						float y0 = sy;
						// Aims at the centre of the neighbouring tile given by the steering step.
						float x1 = (int)x0+steer.dx()+0.5f;
						float y1 = (int)y0+steer.dy()+0.5f;
						
						// dotted path along the patrol route, one dot every 0.4 tiles
						while ((x0 != tgx || y0 != tgy) && steer != Steering.Y0X0 && steer != Steering.INVALID) {
							
							diffX = x1 - x0;
							diffY = y1 - y0;
							dist = FastMath.sqrt(diffX*diffX + diffY*diffY);
							
							// On the first pass tiles is 0, so the first dot lands on the start
							// point. After that, dots are 0.4 tiles apart. Leftover distance
							// carries across waypoints through the else branch.
							if (dist > tiles) {
								x0 += (tiles * diffX) / dist;
								y0 += (tiles * diffY) / dist;
								tiles = 0.4f;

								float ix = IsoUtil.getIsoX(x0, y0, 128);
								float iy = IsoUtil.getIsoY(x0, y0, 64);
								tx = 144;
								ty = 1280;
								
								addTexItem(FastMath.round(ix)-8, FastMath.round(iy)-8, tx, ty, 16, 16);
							}
							else {
								tiles -= dist;
								
								// Keeps the carried-over spacing positive. A negative value would
								// move the next dot backwards along the segment. A zero-length
								// segment falls through to the steering branch rather than drawing
								// a dot.
								if (tiles < 0.0001f) tiles = 0.0001f;
								
								steer = world.getTerrain().getSteeringExtended(mobility, x0, y0, tgx, tgy);
								
								x0 = x1;
								y0 = y1;
								x1 = (int)x0+steer.dx()+0.5f;
								y1 = (int)y0+steer.dy()+0.5f;
								
								// Snaps to the exact target once the next step reaches its tile.
								// Without the snap, x0/y0 would never equal tgx/tgy and the loop
								// would run until steering returns Y0X0 or INVALID.
								if ((int)x1 == (int)tgx && (int)y1 == (int)tgy) {
									x1 = tgx;
									y1 = tgy;
								}							
							}
						}
					}	
				}
			}
			
			// The target marker is skipped when the target is a fixed unit, when the unit is
			// following, or when the target unit can host it.
			if (unit.getTarget() != null && (unit.getTarget().getUnit() == null || !unit.getTarget().getUnit().isFixed()) && !unit.isFollowing() && (unit.getTarget().getUnit() == null || !unit.getTarget().getUnit().canHost(unit))) {
				
				Position pos = unit.getTarget();
		
				x = (short)FastMath.round(IsoUtil.getIsoX(pos.getX(), pos.getY(), 128));
				y = (short)FastMath.round(IsoUtil.getIsoY(pos.getX(), pos.getY(), 64));
				
				// Ping-pong animation with 160 ms per frame: index 0..5 plays frames 0,1,2,3,2,1,
				// so one cycle lasts 960 ms.
				int cnt = (int)(lastTimeMillis / 160);
				int index = cnt % 6;
				
				if (index < 4) {
					addTexItem(x-48, y-24, index*96+768, 1024, 96, 48);
				}
				else {
					addTexItem(x-48, y-24, (6-index)*96+768, 1024, 96, 48);
				}
			}
			
			if (unit.hasRallyPoint()) {
				
				Position pos = unit.getRallyPoint();
		
				x = (short)FastMath.round(IsoUtil.getIsoX(pos.getX(), pos.getY(), 128));
				y = (short)FastMath.round(IsoUtil.getIsoY(pos.getX(), pos.getY(), 64));
				
				// Eight frames of 60 ms each. Frames 0-3 sit at scattered texture spots. Frames
				// 4-7 fall to the default branch, at rows 1200, 1232, 1264 and 1296 in column 384.
				int cnt = (int)(lastTimeMillis / 60);
				int index = cnt % 8;
				
				switch (index) {
				
				case 0: {
					addTexItem(x-32, y-16, 256, 1120, 64, 32);
					break;
				}
				
				case 1: {
					addTexItem(x-32, y-16, 320, 1120, 64, 32);
					break;
				}
				
				case 2: {
					addTexItem(x-32, y-16, 320, 1264, 64, 32);
					break;
				}
				
				case 3: {
					addTexItem(x-32, y-16, 320, 1296, 64, 32);
					break;
				}
				
				default: {
					ty = (index-4)*32 + 1200;
					addTexItem(x-32, y-16, 384, ty, 64, 32);
				}
				}															
			}
		}
	}
	
	private final void addSite(Site site) {

		Location loc = site.getLocation();
		
		short x = (short)FastMath.round(IsoUtil.getIsoX(loc.getX(), loc.getY(), 128));
		short y = (short)FastMath.round(IsoUtil.getIsoY(loc.getX(), loc.getY(), 64));				
		
		SiteSprite sprite = siteSprites.get(site);
		
		int cnt = sprite.getCount();
		
		for (int i = 0; i < cnt; i++) {
			
			SpriteTex texture = sprite.getTex(i, lastTimeMillis);
			
			addTexItem(x+texture.getCX(), y+texture.getCY(), texture.getTX(), texture.getTY(), texture.getTW(), texture.getTH());
		}
	}
	
	private final void addUnitUnder(Unit unit, int cursor) {

		UnitType unitType = unit.getType();
		
		Position position = unit.getPosition();
		
		short x = (short)FastMath.round(IsoUtil.getIsoX(position.getX(), position.getY(), 128));
		short y = (short)FastMath.round(IsoUtil.getIsoY(position.getX(), position.getY(), 64));		
		
		int cx;
		int cy;
		
		if (!unit.isDestroyed()) {
			
			Explosion explosion = unit.getExplosion();
			
			if (explosion != null && explosion.getElapsed() < 0.4f) {			
				// For the first 0.4 s of a hit, the parity of elapsed*30 shifts the sprite by -1
				// or +1 pixel, so it shakes about 30 times a second.
				int flip = (((int)(explosion.getElapsed() * 30.0f) & 1) == 0) ? -1 : 1;
				x += flip;
			}
			
			UnitSprite unitSprite = unitSprites.get(unit);
			
			SpriteTex texture = unitSprite.getMovTex(unit.hasTarget(), unit.getDistance());
			
			if (texture != null) {
				addTexItem(x+texture.getCX(), y+texture.getCY(), texture.getTX(), texture.getTY(), texture.getTW(), texture.getTH());	
			}
			
			// The animated overlay replaces a missing movement frame. With detail rendering on, it
			// is also drawn on top of the movement frame.
			if (texture == null || UserConfig.isRenderDetails()) {
				
				texture = unitSprite.getAniTex(lastTimeMillis);
				
				if (texture != null) {
					addTexItem(x+texture.getCX(), y+texture.getCY(), texture.getTX(), texture.getTY(), texture.getTW(), texture.getTH());	
				}				
			}
						
			if (explosion != null) {
				// Hit effect runs at 15 frames per second for 8 frames, about 0.53 s.
				int tilt = (int)(explosion.getElapsed() * 15.0f);
				int duration = 8;
				if (tilt < duration) {
					int rand = (int)((world.getTime() - explosion.getElapsed())*1000);
					// rand is derived from the explosion's start time, so the offset stays the
					// same on every frame of one explosion. Bits 0-3 give dx and bits 4-7 give dy,
					// each an even value from -16 to 14.
					int dx = ((rand&15)-8)<<1;
					int dy = (((rand&240)>>4)-8)<<1;
					cx = 384;
					cy = 1072;
					int sx = 80;
					int sy = 64;
					int height = (int)(unitType.getHeight()*tileFactorZ);
					addTexItem(dx+x-48, dy+y-48-height, cx+tilt*sx, cy, sx, sy);		
				}
			}
		}			
	}

	
	private final void addUnit(Unit unit, int cursor) {
		
		Player user = director.getPlayer();
		
		Player player = unit.getOwner();
		
		UnitType unitType = unit.getType();
		
		Position position = unit.getPosition();
		
		short x;
		short y;
		
		int cx;
		int cy;
		
		boolean scouted = user.getDetection().canSeeDetail(unit);
		
		x = (short)FastMath.round(IsoUtil.getIsoX(position.getX(), position.getY(), 128));
		y = (short)FastMath.round(IsoUtil.getIsoY(position.getX(), position.getY(), 64));					
		
		if (unit.isDestroyed()) {
			
			// Destroyed units the player cannot see in detail leave nothing on screen.
			if (scouted && unit.hasExplosion()) { 
				
				// Death explosion runs at 13 frames per second. On water, 8 frames from row 1232
				// are followed by 8 from row 1136, about 1.23 s. On land, 14 frames come from row
				// 1232, about 1.08 s.
				int explostion = (int)(unit.getExplosion().getElapsed() * 13.0f);
				
				if (world.getTerrain().isWater(unit.getPosition())) {
					
					if (explostion < 8) {
						
						cx = 448;
						cy = 1232;
						
						int sx = 96;
						int sy = 96;
						int height = (int)(unitType.getHeight()*tileFactorZ);
						addTexItem(x-48, y-48-height, cx + explostion*sx, cy, sx, sy);						
					}
					else if (explostion < 16) {
						
						cx = 448;
						cy = 1136;
						
						int sx = 96;
						int sy = 96;
						int height = (int)(unitType.getHeight()*tileFactorZ);
						addTexItem(x-48, y-48-height, cx + (explostion - 8)*sx, cy, sx, sy);						
					}	
				}
				else {
					
					if (explostion < 14) {
						
						cx = 448;
						cy = 1232;
						
						int sx = 96;
						int sy = 96;
						int height = (int)(unitType.getHeight()*tileFactorZ);
						addTexItem(x-48, y-48-height, cx + explostion*sx, cy, sx, sy);						
					}
				}
			}
		}
		else {
			
			Explosion explosion = unit.getExplosion();
			
			if (scouted && explosion != null && explosion.getElapsed() < 0.4f) {
				
				int flip = (((int)(explosion.getElapsed() * 30.0f) & 1) == 0) ? -1 : 1;
				x += flip;
			}
			
			UnitSprite unitSprite = unitSprites.get(unit);
			
			// Level.UNDER bodies are not drawn here. addUnitUnder draws them; this method only
			// adds the HUD.
			if (unitType.getLevel() != Level.UNDER) {
				
				SpriteTex texture = unitSprite.getMovTex(unit.hasTarget(), unit.getDistance());
				
				if (texture != null) {
					addTexItem(x+texture.getCX(), y+texture.getCY(), texture.getTX(), texture.getTY(), texture.getTW(), texture.getTH());
				}
				
				if (texture == null || UserConfig.isRenderDetails()) {

					texture = unitSprite.getAniTex(lastTimeMillis);

					if (texture != null) {
						addTexItem(x+texture.getCX(), y+texture.getCY(), texture.getTX(), texture.getTY(), texture.getTW(), texture.getTH());
					}			
				}				
			}
									
			int hudX = x + unitSprite.getHudX();
			int hudY = y + unitSprite.getHudY();
			
			if (player != null) {	

				cy = player.getNation().getIndex() * 32;
				// Adding the unit id offsets each unit's emblem frame, so emblems do not animate
				// in step.
				cx = ((unit.getId() + cursor) % 8) * 32;
					
				addTexItem(hudX, hudY-12, cx+1792, cy+1024, 32, 32);
				
				if (scouted) {

					int sx = 16;
					int sy = 32;
					
					int px;
					
					// STRENGTH BAR
					px = (unit.getStrength() * 9) / unitType.getMaxStrength();
					
					addTexItem(hudX-9, hudY-18, px*sx, 1216, sx, sy);

					// FUEL BAR
					if (unitType.isLimitedFuel()) {
					
						px = FastMath.round((unit.getFuel() * 9.0f) / unitType.getMaxFuel());
					
						addTexItem(hudX-16, hudY-18, px*sx, 1248, sx, sy);
					}
					
					sx = 16;
					sy = 16;

					// COMMANDO
					if (unit.isCommando()) {
						addTexItem(hudX+6, hudY-9, 144, 1296, sx, sy);
					}
					else if (unit.getOwner() == user) {
						
						// UNIT STATE (PATROL)
						if (unit.getMode() == Unit.Mode.PATROL) {
							addTexItem(hudX+6, hudY-9, 256, 1312, sx, sy);
						}
						
						// UNIT STATE (REPAIR)
						else if (unit.getMode() == Unit.Mode.REPAIR) {
							addTexItem(hudX+6, hudY-9, 272, 1312, sx, sy);
						}
						
						// UNIT STATE (AUTO)
						else if (unit.getMode() == Unit.Mode.AUTO || unit.isHostedAuto()) {
							addTexItem(hudX+6, hudY-9, 304, 1312, sx, sy);
						}
					}
					
					// STARS
					switch (unit.getStars()) {
					case 1: {
						addTexItem(hudX-2, hudY-28, 416, 1136, 32, sy);
						break;
					}
					case 2: {
						addTexItem(hudX-2, hudY-28, 416, 1152, 32, sy);
						break;
					}
					case 3: {
						addTexItem(hudX-2, hudY-28, 416, 1168, 32, sy);
						break;
					}
					}

					// SQUAD
					Squad squad = unit.getSquad();
					if (squad != null && unit.getOwner() == user) {
						// Amphibian units reuse the icon column of ordinal 1. Each other mobility
						// has its own 16-pixel column.
						addTexItem(hudX-13, hudY-35, ((unitType.getMobility() == Mobility.AMPHIBIAN) ? 1 : unitType.getMobility().ordinal()) * 16 + 208, 1296, sx, sy);
						
						addTexItem(hudX-13, hudY-35, squad.getId()*16 + 272, 1152, sx, sy);
					}
					
					// HOST COUNT
					if (unitType.canHost()) {
					
						int hosted = unit.getHostedUnits().size();
						sx = 16;
						sy = 32;
						addTexItem(hudX-23, hudY-19, hosted*sx, 1280, sx, sy);
						
						// HOSTED UNAVAILABLE
						int unavailable = unit.getHostedUnits().unavailable();
						if (unavailable > 0) {
							addTexItem(hudX-23, hudY-19, unavailable*sx+176, 1264, sx, sy);	
						}
					}
										
					if (explosion != null) {
						int tilt = (int)(explosion.getElapsed() * 15.0f);
						int duration = 8;
						if (tilt < duration) {
							int rand = (int)((world.getTime() - explosion.getElapsed())*1000);
							int dx = ((rand&15)-8)<<1;
							int dy = (((rand&240)>>4)-8)<<1;
							cx = 384;
							cy = 1072;
							sx = 80;
							sy = 64;
							int height = (int)(unitType.getHeight()*tileFactorZ);
							addTexItem(dx+x-48, dy+y-48-height, cx+tilt*sx, cy, sx, sy);		
						}
					}
					
					// Low-strength marker, shown at 250 strength or less. It cycles through 6 rows
					// using cursor.
					if (unit.getStrength() <= 250) {
						
						sx = 64;
						sy = 64;
						cx = 1984;
						cy = (cursor % 6) * sy + 1664;
						int height = (int)(unitType.getHeight()*tileFactorZ);
						addTexItem(x-27, y-87-height, cx, cy, sx, sy);						
					}
					
					if (unit.getType().isIncome() && unit.getOwner() == user) {
						// The income marker shows for 1,000,000,000 units of lastTime after
						// incomeTime. It rises one pixel per 20,000,000 units, at most 50 pixels,
						// and swaps frames every two pixels.
						if (incomeTime > lastTime - 1000000000) {
							
							sx = 64;
							sy = 64;
							cx = 1024;
							cy = 1072;
							int move = (int)((lastTime - incomeTime) / 20000000);
							addTexItem(x-32, y-64-move, ((move/2)%2)*sx+cx, 1072, sx, sy);
						}
					}
				}
			}
			
			Goal goal = world.getGoal();
			if (goal instanceof CaptureFlagGoal && ((CaptureFlagGoal)goal).getCaptureUnit() == unit) {
				
				int sx = 32;
				int sy = 32;

				cx = (cursor % 8) * sx;
				
				if (unit.getOwner() != null) {

					// For owned units this lifts the flag 26 pixels, clear of the nation emblem
					// drawn at the same hudY-12.
					hudY -= sy - 6;
				}
				
				addTexItem(hudX, hudY-12, cx + 0, 1120, sx, sy);
			}
		}		
	}
	
	private final void addFlag(Flag flag, int dash) {
		
		Position position = flag.getPosition();

		short x = (short)FastMath.round(IsoUtil.getIsoX(position.getX(), position.getY(), 128));
		short y = (short)FastMath.round(IsoUtil.getIsoY(position.getX(), position.getY(), 64));						
		
		int sx = 48;
		int sy = 80;
		
		addTexItem(x - 4, y - 70, (dash % 8) * sx, 1040, sx, sy);
	}	
	
	private final void addProjectile(Unit unit) {
		
		Player user = director.getPlayer();
		
		Projectile projectile = unit.getProjectile();
		
		Unit target = projectile.getTarget();
				
		// A projectile is drawn when the player can see the firing unit, or when the player owns
		// its target.
		if (user.getDetection().canSee(unit) || target.getOwner() == user) {
			
			// coordinate
			Vector coord = projectile.getCoordinate();
			float cx = IsoUtil.getIsoX(coord.getX(), coord.getY(), 128);
			float cy = IsoUtil.getIsoY(coord.getX(), coord.getY(), 64);

			// direction angle
			float dx = projectile.getDirection().getX();
			float dy = projectile.getDirection().getY();
			float da = FastMath.atan2(dy, dx);
			// Maps the heading angle to one of 16 sprite columns, one per pi/8. The +18 keeps the
			// sum positive before the mask wraps it to 0..15. For example, da = 0 gives 18 & 15 =
			// 2, and da = pi or -pi both give 10.
			int vert = (FastMath.round((8.0f*da)/3.1415927f) + 18) & 15;
			
			int height = (int)(projectile.getCoordinate().getZ()*tileFactorZ);
			
			// Nothing is drawn, exhausts included, until getDistance exceeds 0.35.
			if (projectile.getDistance() > 0.35f) {

				ProjectileType type = projectile.getType();
				
				switch (type) {
				
				case BULLETS: {
					addTexItem(FastMath.round(cx)-8, FastMath.round(cy)-8-height, 160, 1280, 16, 16);
					break;
				}
				
				case SHELL: {
					addTexItem(FastMath.round(cx)-8, FastMath.round(cy)-8-height, vert*16, 1152, 16, 16);
					break;
				}
				
				case MISSILE: {
					float dz = projectile.getDirection().getZ();
					// Pitch angle in radians. Beyond 0.2 either way, a diving or climbing frame 48
					// pixels tall is used. Otherwise the level frame is used, which is 32 pixels
					// tall and so needs a smaller vertical offset.
					float dva = FastMath.atan2(dz, FastMath.sqrt(dx*dx+dy*dy));
					
					if (dva < -0.2f) {
						addTexItem(FastMath.round(cx) - 32, FastMath.round(cy) - 24 - height, vert*64, 976, 64, 48);
					}
					else if (dva > 0.2f){
						addTexItem(FastMath.round(cx) - 32, FastMath.round(cy) - 24 - height, vert*64, 928, 64, 48);
					}
					else {
						addTexItem(FastMath.round(cx) - 32, FastMath.round(cy) - 16 - height, vert*64, 896, 64, 32);
					}
					break;
				}
				
				case CANNONBALL: {
					
					// Cannonball frame changes every 25 ms across 4 frames.
					int cannonHit = (int)(lastTimeMillis / 25) % 4;
					int cannonSh = cannonHit * 16 + 256;
					addTexItem(FastMath.round(cx)-8, FastMath.round(cy)-8-height, cannonSh, 1296, 16, 16);

					break;
				}
				
				case TORPEDO: {
					addTexItem(FastMath.round(cx) - 32, FastMath.round(cy) - 16 - height, vert*64 + 0, 1328, 64, 32);
					break;
				}
				
				default: {
					// Unhandled types are logged and skipped. Their exhausts are still drawn.
					Log.err("Projectile cannot be rendered: " + type);
				}
				}


				// EXHAUSTS
				if (UserConfig.isRenderDetails() && type.hasExhausts()) {
					
					ExhaustList exhausts = projectile.getExhausts();
					
					for (int e = 0; e < exhausts.size(); e++) {
						Exhaust exhaust = exhausts.get(e);

						if (exhaust.isValid()) {
							
							coord = exhaust.getCoordinate();
							height = (int)(exhaust.getCoordinate().getZ()*tileFactorZ);
							
							// Missile exhausts use columns from 0. Other types start 128 pixels
							// right.
							int vert2 = (type == ProjectileType.MISSILE) ? 0 : 128;
							
							// show 8 different steps of exhaust
							int ex = (int)(((world.getTime() - exhaust.getTime()) / type.getExhaustInterval()) * 2.0f);
							if (ex < 8) {
								cx = IsoUtil.getIsoX(coord.getX(), coord.getY(), 128);
								cy = IsoUtil.getIsoY(coord.getX(), coord.getY(), 64);

								addTexItem(FastMath.round(cx)-8, FastMath.round(cy)-8 - height, vert2 + ex*16, 1312, 16, 16);
							}							
						}
					}
				}
			}
		}		
	}
}
