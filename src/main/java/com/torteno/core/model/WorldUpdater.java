/*
 * Advances the simulation by one time step using static methods only, with update as the entry
 * point. It first steps every unit over a snapshot array: each unit either produces or acts
 * (target, movement, fuel, repair, firing), then flies its projectile and explosion. A unit is
 * removed once destroyed and done exploding. After that come income, detection, elimination, the
 * goal and the birds, in that order, so each sees the units after their step. Events go to the
 * WorldListener as they happen, and the class keeps no state between calls.
 */
package com.torteno.core.model;

import java.util.Random;

import com.torteno.core.model.element.Bird;
import com.torteno.core.model.element.BirdList;
import com.torteno.core.model.element.Exhaust;
import com.torteno.core.model.element.ExhaustList;
import com.torteno.core.model.element.Explosion;
import com.torteno.core.model.element.Mobility;
import com.torteno.core.model.element.Projectile;
import com.torteno.core.model.element.Unit;
import com.torteno.core.model.element.UnitList;
import com.torteno.core.model.element.UnitType;
import com.torteno.core.model.option.CaptureFlagGoal;
import com.torteno.core.model.player.Detection;
import com.torteno.core.model.player.Player;
import com.torteno.core.model.player.PlayerList;
import com.torteno.core.model.terrain.Position;
import com.torteno.core.model.terrain.Steering;
import com.torteno.core.model.terrain.Terrain;
import com.torteno.core.model.terrain.Vector;

/**
 * Advances the world: production, movement, combat, repair, income, detection, elimination, the
 * goal and the birds.
 */
public final strictfp class WorldUpdater {

	/** Seconds between two incomes. */
	private static final float INCOME_PERIOD = 10f;

	/** Distance at which a unit has reached a target point. */
	private static final float EPSILON = 0.01f;

	/** Share of the maximum strength repaired per second. */
	private static final float REPAIR_RATE = 0.1f;

	/**
	 * Maximum number of birds on the map at once.
	 */
	private static final int BIRDS = 4;

	/**
	 * Bird speed in map units per second.
	 */
	private static final float BIRD_SPEED = 1.5f;

	private static final float PI = (float)Math.PI;

	private WorldUpdater() {
	}

	/** Advances the world by dt seconds. */
	public static void update(World world, WorldListener listener, float dt) {
		world.setTime(world.getTime() + dt);
		// Iterating a copy lets step remove units from the list without disturbing the loop. Units
		// added during this update are first stepped in the next one.
		Unit[] units = world.getUnits().toArray(new Unit[0]);
		for (int i = 0; i < units.length; i++) {
			step(world, listener, units[i], dt);
		}
		// These run after every unit has stepped. A wreck still exploding stays in the list, but
		// the unit filters skip it because it is flagged destroyed.
		pay(world, listener);
		detect(world);
		eliminate(world, listener);
		if (world.getGoal() != null) {
			world.getGoal().update(world);
		}
		fly(world, dt);
	}

	private static void step(World world, WorldListener listener, Unit unit, float dt) {
		// Destroyed units skip acting but still run their projectile and explosion, so a shot in
		// flight lands and the blast finishes.
		if (!unit.isDestroyed()) {
			if (unit.isAssembled()) {
				act(world, listener, unit, dt);
			}
			else {
				produce(world, listener, unit, dt);
			}
		}
		if (unit.hasProjectile()) {
			shoot(listener, unit, world.getTime(), dt);
		}
		if (unit.hasExplosion() && !unit.getExplosion().advance(dt)) {
			unit.setExplosion(null);
		}
		// Removal waits for the explosion to end. destroy never flags a fixed unit, so fixed units
		// are never removed here.
		if (unit.isDestroyed() && !unit.hasExplosion()) {
			world.removeUnit(unit);
		}
	}

	private static void produce(World world, WorldListener listener, Unit unit, float dt) {
		// Progress counts seconds: with build time 30 and dt 0.5, the unit completes on its 60th
		// step. It stays in the host's hosted list and is only now registered on the tiles.
		unit.setProgress(unit.getProgress() + dt);
		if (unit.getProgress() >= unit.getType().getBuildTime()) {
			Unit host = unit.getPosition().getUnit();
			unit.setAssembled(true);
			world.getTerrain().addMobileUnit(unit);
			listener.handleUnitConstructed(unit);
			// The rally target is a plain point with no unit, so the new unit stops when it gets
			// there.
			if (host.hasRallyPoint()) {
				unit.setTarget(new Position(host.getRallyPoint().getX(), host.getRallyPoint().getY(), null));
			}
			if (host.isHostedAuto()) {
				unit.setMode(Unit.Mode.AUTO);
			}
		}
	}

	/** One step of an assembled unit: target, movement, fuel, repair and weapon. */
	private static void act(World world, WorldListener listener, Unit unit, float dt) {
		UnitType type = unit.getType();
		// Reload counts down and never goes below zero, so fire can test for exactly zero.
		unit.setReload(Math.max(0f, unit.getReload() - dt));
		if (!unit.isFixed()) {
			// Automated units look for a new target only when they have none.
			if (unit.getMode() == Unit.Mode.AUTO && !unit.hasTarget()) {
				seek(world, unit);
			}
			// The distance before moving; comparing it afterwards tells whether the unit moved
			// this step.
			float distance = unit.getDistance();
			if (unit.hasTarget()) {
				move(world, listener, unit, dt);
			}
			Unit host = unit.getPosition().getUnit();
			// Fuel refills fully while aboard a host. Otherwise it drains one unit per second
			// while moving, and always for air units. At zero the unit is destroyed without an
			// attacker and does nothing more this step.
			if (type.isLimitedFuel()) {
				if (host != null) {
					unit.setFuel(type.getMaxFuel());
				}
				else if (unit.getDistance() > distance || type.getMobility() == Mobility.AIR) {
					unit.setFuel(unit.getFuel() - dt);
					if (unit.getFuel() <= 0f) {
						destroy(listener, unit, null);
						return;
					}
				}
			}
			// Repair happens only aboard a fixed unit with the same owner.
			if (host != null && host.isFixed() && host.getOwner() == unit.getOwner()) {
				repair(unit, world.getTime(), dt);
			}
		}
		fire(world, listener, unit);
	}

	/** AUTO: takes the nearest visible enemy (capturers: enemy or neutral fixed unit) it can reach. */
	private static void seek(World world, Unit unit) {
		// Capturers seek fixed units that are neutral or enemy, and armed units seek hostile
		// units. An unarmed non-capturer never takes a target by itself.
		boolean capturer = unit.getType().isCapturer();
		if (!capturer && !unit.getType().isArmed()) {
			return;
		}
		UnitList units = world.getUnits();
		Player owner = unit.getOwner();
		Unit best = null;
		float nearest = Float.MAX_VALUE;
		for (int i = 0; i < units.size(); i++) {
			Unit other = units.get(i);
			float distance = unit.getPosition().distanceSquared(other.getPosition().getX(), other.getPosition().getY());
			// Squared distances are enough to find the nearest. A candidate must also be visible
			// to the owner and reachable over the terrain.
			if ((capturer ? other.isFixed() && (other.getOwner() == null || owner.isEnemy(other.getOwner())) : hostile(unit, other))
					&& distance < nearest && owner.getDetection().canSee(other) && world.getTerrain().canReach(unit, other)) {
				best = other;
				nearest = distance;
			}
		}
		if (best != null) {
			// The target keeps the unit reference, so move follows that unit as it moves.
			unit.setTarget(new Position(best.getPosition().getX(), best.getPosition().getY(), best));
		}
	}

	/** Moves the unit one step toward its target and handles its arrival. */
	private static void move(World world, WorldListener listener, Unit unit, float dt) {
		Terrain terrain = world.getTerrain();
		Position position = unit.getPosition(), target = unit.getTarget();
		Unit other = target.getUnit(), host = position.getUnit();
		// A target unit that is destroyed, still in production or the unit's own host ends this
		// target through next.
		if (other != null && (other.isDestroyed() || !other.isAssembled() || other == host)) {
			next(unit);
			return;
		}
		// Any move first takes the unit off its host, even when it then holds position within
		// range below.
		if (host != null) {
			host.getHostedUnits().remove(unit);
			position.setUnit(null);
		}
		if (other != null) {
			// The target point follows the target unit on every step.
			target.set(other.getPosition().getX(), other.getPosition().getY());
			float distance = position.distance(target);
			// The unit holds position when it is a follower within one tile. It also holds when it
			// is armed and within range of an enemy it is not about to capture; fire then does the
			// shooting.
			if (unit.isFollowing() ? distance <= 1f : unit.getType().isArmed() && distance <= unit.getType().getRange()
					&& unit.getOwner().isEnemy(other.getOwner()) && !(other.isFixed() && unit.getType().isCapturer())) {
				return;
			}
		}
		Mobility mobility = unit.getType().getMobility();
		float x = position.getX(), y = position.getY();
		Steering steering = other != null ? terrain.getSteeringExtended(mobility, x, y, target.getX(), target.getY())
				: terrain.getSteering(mobility, x, y, target.getX(), target.getY());
		// INVALID gives up the target. Y0X0 with a target unit counts as arrival; with a plain
		// point, the unit heads straight for that point.
		if (steering == Steering.INVALID) {
			next(unit);
		}
		else if (steering == Steering.Y0X0 && other != null) {
			arrive(world, listener, unit, other);
		}
		else {
			boolean straight = steering == Steering.Y0X0;
			// Otherwise the unit heads for the centre of the neighbouring tile that steering
			// points to: from (3.2, 5.8) with dx 1 and dy 0, it heads for (4.5, 5.5).
			float dx = (straight ? target.getX() : (int)x + steering.dx() + 0.5f) - x;
			float dy = (straight ? target.getY() : (int)y + steering.dy() + 0.5f) - y;
			// The step is capped at the remaining length, so the unit never overshoots; speed 2
			// and dt 0.1 give a step of 0.2.
			float length = (float)Math.sqrt(dx * dx + dy * dy), step = Math.min(length, unit.getType().getSpeed() * dt);
			if (length > 0f) {
				place(terrain, unit, x + dx * step / length, y + dy * step / length);
				unit.setDistance(unit.getDistance() + step);
			}
			// Only point targets end by distance; unit targets end through arrive.
			if (other == null && position.distance(target) < EPSILON) {
				next(unit);
			}
		}
	}

	/** Moves the unit and the units aboard to the point, keeping the tile lists current. */
	private static void place(Terrain terrain, Unit unit, float x, float y) {
		// The unit is unregistered before the position changes and registered after, so its tile
		// registration matches its new point.
		terrain.removeMobileUnit(unit);
		unit.getPosition().set(x, y);
		terrain.addMobileUnit(unit);
		UnitList hosted = unit.getHostedUnits();
		// Passengers are placed recursively, so nested cargo moves too.
		for (int i = 0; i < hosted.size(); i++) {
			place(terrain, hosted.get(i), x, y);
		}
	}

	/** Reached a unit target: board it, capture it, keep attacking or following, or go on. */
	private static void arrive(World world, WorldListener listener, Unit unit, Unit other) {
		Player owner = unit.getOwner();
		// Capture comes first, so canHost then sees the base with its new owner.
		if (unit.getType().isCapturer() && other.isFixed() && (other.getOwner() == null || owner.isEnemy(other.getOwner()))) {
			capture(world, listener, unit, other);
		}
		// Boarding snaps the unit to the host's point, links its position to the host, adds it to
		// the hosted list and clears the target.
		if (other.canHost(unit)) {
			place(world.getTerrain(), unit, other.getPosition().getX(), other.getPosition().getY());
			unit.getPosition().setUnit(other);
			other.getHostedUnits().add(unit);
			unit.setTarget(null);
		}
		else if (!unit.isFollowing() && !(unit.getType().isArmed() && owner.isEnemy(other.getOwner()))) {
			next(unit);
		}
	}

	private static void capture(World world, WorldListener listener, Unit unit, Unit base) {
		Player owner = unit.getOwner(), previous = base.getOwner();
		base.setOwner(owner);
		owner.getStat().setBasesCaptured(owner.getStat().getBasesCaptured() + 1);
		if (previous != null) {
			previous.getStat().setBasesLost(previous.getStat().getBasesLost() + 1);
		}
		// Units aboard that don't belong to the new owner are destroyed, or dropped if still in
		// production.
		discard(listener, base.getHostedUnits(), owner);
		listener.handleUnitCaptured(base);
		// Taking the goal's flag base records the capture time and tells both the taker and any
		// previous owner.
		if (world.getGoal() instanceof CaptureFlagGoal && ((CaptureFlagGoal)world.getGoal()).getCaptureUnit() == base) {
			((CaptureFlagGoal)world.getGoal()).setCaptureTime(world.getTime());
			listener.handleFlagTaken(owner);
			if (previous != null) {
				listener.handleFlagLost(previous);
			}
		}
	}

	/** Point reached or target lost: a patrol turns back, others stop. */
	private static void next(Unit unit) {
		// A patrol swaps its two points, so it shuttles between them.
		Position next = unit.getTargetNext();
		if (unit.getMode() == Unit.Mode.PATROL && next != null) {
			unit.setTargetNext(unit.getTarget());
			unit.setTarget(next);
		}
		else {
			unit.setTarget(null);
			unit.setFollowing(false);
			// A repair trip that loses its target drops the saved destination and returns to
			// manual.
			if (unit.getMode() == Unit.Mode.REPAIR) {
				unit.setTargetNext(null);
				unit.setMode(Unit.Mode.MANUAL);
			}
		}
	}

	/** Repairs the points that fall due in the step from time - dt to time, so fractions carry over. */
	private static void repair(Unit unit, float time, float dt) {
		int max = unit.getType().getMaxStrength();
		float rate = max * REPAIR_RATE;
		// Adds the whole points due in this step. With max 50 the rate is 5 per second, so going
		// from time 1.9 to 2.1 gives 10 - 9 = 1 point. Fractions carry over with no stored
		// remainder.
		unit.setStrength(Math.min(max, unit.getStrength() + (int)(rate * time) - (int)(rate * (time - dt))));
		// Once at full strength, a repair trip resumes its saved destination and returns to
		// manual.
		if (unit.getMode() == Unit.Mode.REPAIR && unit.getStrength() == max) {
			unit.setTarget(unit.getTargetNext());
			unit.setTargetNext(null);
			unit.setMode(Unit.Mode.MANUAL);
		}
	}

	/** True if the other unit is an enemy of the unit that can be shot at. */
	private static boolean hostile(Unit unit, Unit other) {
		// Units aboard a host, units in production and wrecks can't be shot.
		return !other.isDestroyed() && other.isAssembled() && other.getPosition().getUnit() == null && unit.getOwner().isEnemy(other.getOwner());
	}

	/** Fires at the target or else at the nearest visible enemy in range once loaded. */
	private static void fire(World world, WorldListener listener, Unit unit) {
		UnitType type = unit.getType();
		Position position = unit.getPosition();
		// Only an armed, owned unit that is not aboard, has no shot in flight and is reloaded can
		// fire.
		if (!unit.getType().isArmed() || position.getUnit() != null || unit.getOwner() == null || unit.hasProjectile() || unit.getReload() > 0f) {
			return;
		}
		// The range is squared so it compares with squared distances.
		float range = type.getRange() * type.getRange();
		Unit target = unit.getTarget() != null ? unit.getTarget().getUnit() : null;
		// The unit's own target is kept while it is hostile and in range. Otherwise the nearest
		// visible hostile in range is chosen, the range shrinking to each closer distance found.
		if (target == null || !hostile(unit, target) || position.distanceSquared(target.getPosition().getX(), target.getPosition().getY()) > range) {
			target = null;
			UnitList units = world.getUnits();
			for (int i = 0; i < units.size(); i++) {
				Unit other = units.get(i);
				float distance = position.distanceSquared(other.getPosition().getX(), other.getPosition().getY());
				if (distance <= range && hostile(unit, other) && unit.getOwner().getDetection().canSee(other)) {
					target = other;
					range = distance;
				}
			}
		}
		if (target != null) {
			// The shot starts at half the shooter's height.
			Projectile projectile = new Projectile(target, type.getProjectileType(), new Vector(position.getX(), position.getY(), type.getHeight() * 0.5f));
			aim(projectile);
			unit.setProjectile(projectile);
			unit.setReload(type.getReload());
			listener.handleProjectile(unit);
		}
	}

	/** Points the projectile at its target; returns the distance left. */
	private static float aim(Projectile projectile) {
		Vector coordinate = projectile.getCoordinate(), direction = projectile.getDirection();
		Unit target = projectile.getTarget();
		float dx = target.getPosition().getX() - coordinate.getX(), dy = target.getPosition().getY() - coordinate.getY();
		// The shot aims at the target's mid-height.
		float dz = target.getType().getHeight() * 0.5f - coordinate.getZ();
		float length = (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
		// At zero length the previous direction is kept, which avoids dividing by zero.
		if (length > 0f) {
			direction.setX(dx / length);
			direction.setY(dy / length);
			direction.setZ(dz / length);
		}
		return length;
	}

	/** Flies the unit's projectile with its exhausts; hits on arrival. */
	private static void shoot(WorldListener listener, Unit unit, float time, float dt) {
		Projectile projectile = unit.getProjectile();
		Unit target = projectile.getTarget();
		// The shot vanishes when its target is gone, unfinished or aboard a host.
		if (target.isDestroyed() || !target.isAssembled() || target.getPosition().getUnit() != null) {
			unit.setProjectile(null);
			return;
		}
		Vector coordinate = projectile.getCoordinate(), direction = projectile.getDirection();
		ExhaustList exhausts = projectile.getExhausts();
		// Exhausts older than Exhaust.DURATION are flagged invalid but stay in the list.
		for (int i = 0; i < exhausts.size(); i++) {
			if (time - exhausts.get(i).getTime() > Exhaust.DURATION) {
				exhausts.get(i).setValid(false);
			}
		}
		// A new exhaust is dropped at the current point once per exhaust interval.
		if (projectile.getType().hasExhausts() && time - projectile.getExhaustTime() >= projectile.getType().getExhaustInterval()) {
			exhausts.add(new Exhaust(new Vector(coordinate.getX(), coordinate.getY(), coordinate.getZ()), time));
			projectile.setExhaustTime(time);
		}
		// Re-aiming on every step makes the shot follow a moving target. It hits when this step
		// would reach the target, as with speed 10 and dt 0.1 against 0.8 left.
		float left = aim(projectile), step = projectile.getType().getSpeed() * dt;
		if (step >= left) {
			unit.setProjectile(null);
			hit(listener, unit, target);
		}
		else {
			coordinate.setX(coordinate.getX() + direction.getX() * step);
			coordinate.setY(coordinate.getY() + direction.getY() * step);
			coordinate.setZ(coordinate.getZ() + direction.getZ() * step);
			projectile.setDistance(projectile.getDistance() + step);
		}
	}

	private static void hit(WorldListener listener, Unit source, Unit target) {
		Player attacker = source.getOwner(), owner = target.getOwner();
		// Damage is capped at the remaining strength, so strength never drops below zero and the
		// stats count only real damage: 30 damage against 20 strength counts 20.
		int damage = Math.min(target.getStrength(), source.getType().getDamage());
		target.setStrength(target.getStrength() - damage);
		if (attacker != null) {
			attacker.getStat().setDamageInflicted(attacker.getStat().getDamageInflicted() + damage);
		}
		if (owner != null) {
			owner.getStat().setDamageReceived(owner.getStat().getDamageReceived() + damage);
		}
		// An explosion already running is kept, not restarted.
		if (!target.hasExplosion()) {
			target.setExplosion(new Explosion());
		}
		listener.handleUnitAttacked(target, attacker);
		// The source unit is passed as the attacker, so it earns the kill's star.
		if (target.getStrength() == 0) {
			destroy(listener, target, source);
		}
	}

	/** Destroys a mobile unit and its passengers; a fixed unit turns neutral and loses its units. */
	private static void destroy(WorldListener listener, Unit unit, Unit attacker) {
		Player owner = unit.getOwner(), enemy = attacker != null ? attacker.getOwner() : null;
		if (enemy != null) {
			enemy.getStat().setUnitsDestroyed(enemy.getStat().getUnitsDestroyed() + 1);
			// Stars are capped at 3, within the text's star range.
			attacker.setStars(Math.min(3, attacker.getStars() + 1));
		}
		if (owner != null) {
			owner.getStat().setUnitsLost(owner.getStat().getUnitsLost() + 1);
		}
		discard(listener, unit.getHostedUnits(), null);
		// A fixed unit is never destroyed: it turns neutral at full strength and stays on its
		// tile.
		if (unit.isFixed()) {
			unit.setOwner(null);
			unit.setStrength(unit.getType().getMaxStrength());
		}
		else {
			// A mobile unit gets a new explosion, and step removes it when the explosion ends.
			unit.setDestroyed(true);
			unit.setExplosion(new Explosion());
		}
		listener.handleUnitDestroyed(unit, enemy, owner);
	}

	/**
	 * Destroys the units aboard that are not the owner's; units in production just go. They are
	 * removed in their next step.
	 */
	private static void discard(WorldListener listener, UnitList units, Player owner) {
		for (int i = 0; i < units.size(); i++) {
			Unit unit = units.get(i);
			// With owner null, every owned unit aboard goes and unowned ones stay. destroy
			// recurses into each passenger's own cargo.
			if (unit.getOwner() != owner && !unit.isDestroyed()) {
				if (unit.isAssembled()) {
					destroy(listener, unit, null);
				}
				else {
					unit.setDestroyed(true);
				}
			}
		}
	}

	/** Pays every alive player its income and that of its income units every period. */
	private static void pay(World world, WorldListener listener) {
		// Income is paid once per period, and the income time advances by exactly one period. A 25
		// second dt from time 0 pays once now and again on the next update.
		if (world.getTime() - world.getIncomeTime() < INCOME_PERIOD) {
			return;
		}
		world.setIncomeTime(world.getIncomeTime() + INCOME_PERIOD);
		PlayerList players = world.getPlayers();
		UnitList units = world.getUnits();
		for (int i = 0; i < players.size(); i++) {
			Player player = players.get(i);
			if (player.isAlive()) {
				// A player's base income plus the income of each of its assembled, intact units.
				// Players who are no longer alive get nothing.
				long money = player.getIncome();
				for (int k = 0; k < units.size(); k++) {
					Unit unit = units.get(k);
					if (unit.getOwner() == player && unit.isAssembled() && !unit.isDestroyed()) {
						money += unit.getType().getIncome();
					}
				}
				player.setMoney(player.getMoney() + money);
			}
		}
		listener.handleIncome();
	}

	/** Updates what each player sees and has explored. */
	private static void detect(World world) {
		PlayerList players = world.getPlayers();
		UnitList units = world.getUnits();
		int width = world.getTerrain().getWidth(), height = world.getTerrain().getHeight();
		for (int i = 0; i < players.size(); i++) {
			Player player = players.get(i);
			Detection detection = player.getDetection();
			// Visibility is first set as a whole to the opposite of the fog flag. Only under fog
			// do the owned units then mark nodes.
			detection.setVisible(!player.isFogOfWar());
			for (int k = 0; k < units.size() && player.isFogOfWar(); k++) {
				Unit unit = units.get(k);
				Position position = unit.getPosition();
				float sight = unit.getType().getSight();
				if (unit.getOwner() == player && unit.isAssembled() && !unit.isDestroyed()) {
					// Nodes in a square around the unit are tested against the sight circle. The
					// bounds are clamped to 0 and to width or height inclusive, the range of node
					// coordinates.
					for (int y = Math.max(0, (int)(position.getY() - sight)); y <= Math.min(height, (int)(position.getY() + sight) + 1); y++) {
						for (int x = Math.max(0, (int)(position.getX() - sight)); x <= Math.min(width, (int)(position.getX() + sight) + 1); x++) {
							if (position.distanceSquared(x, y) <= sight * sight) {
								detection.setVisibleNode(x, y, true);
							}
						}
					}
				}
			}
			// Without exploration everything counts as explored. With it, each visible node is
			// marked explored and stays so.
			if (!player.isExplore()) {
				detection.setExplored(true);
			}
			for (int y = 0; y <= height && player.isExplore(); y++) {
				for (int x = 0; x <= width; x++) {
					if (detection.isVisibleNode(x, y)) {
						detection.setExploredNode(x, y, true);
					}
				}
			}
		}
	}

	/** An alive player without units is out. */
	private static void eliminate(World world, WorldListener listener) {
		PlayerList players = world.getPlayers();
		UnitList units = world.getUnits();
		for (int i = 0; i < players.size(); i++) {
			Player player = players.get(i);
			boolean alive = false;
			// A player stays alive while it owns any unit not flagged destroyed, including fixed
			// units and units in production.
			for (int k = 0; k < units.size() && !alive; k++) {
				alive = units.get(k).getOwner() == player && !units.get(k).isDestroyed();
			}
			// The event fires once, on the change from alive to out.
			if (player.isAlive() && !alive) {
				player.setAlive(false);
				listener.handlePlayerEliminated(player);
			}
		}
	}

	/** Flies the birds straight on and sends new flocks in from the edges. */
	private static void fly(World world, float dt) {
		BirdList birds = world.getBirds();
		Terrain terrain = world.getTerrain();
		// The loop runs backwards, so removing bird i doesn't skip the next one.
		for (int i = birds.size() - 1; i >= 0; i--) {
			Bird bird = birds.get(i);
			Vector coordinate = bird.getCoordinate();
			float step = BIRD_SPEED * dt;
			coordinate.setX(coordinate.getX() + (float)Math.cos(bird.getAngle()) * step);
			coordinate.setY(coordinate.getY() + (float)Math.sin(bird.getAngle()) * step);
			bird.setDistance(bird.getDistance() + step);
			if (!terrain.isValid(coordinate.getX(), coordinate.getY())) {
				birds.remove(i);
			}
		}
		Random random = world.getRandom();
		// Below the cap, a new bird appears with probability about dt per update, about one a
		// second.
		if (birds.size() < BIRDS && random.nextFloat() < dt) {
			int width = terrain.getWidth(), height = terrain.getHeight();
			boolean side = random.nextBoolean(), far = random.nextBoolean();
			// side picks a left or right edge rather than top or bottom, and far picks the
			// opposite edge; EPSILON keeps the point just inside.
			float x = side ? (far ? width - EPSILON : 0f) : random.nextFloat() * width;
			float y = side ? random.nextFloat() * height : (far ? height - EPSILON : 0f);
			// The bird heads for a random point on the map.
			float angle = (float)Math.atan2(random.nextFloat() * height - y, random.nextFloat() * width - x);
			// Seagulls start over water and sparrows elsewhere, at height 2. Angles below -π/4 get
			// 2π added, so the stored angle lies in [-π/4, 7π/4).
			birds.add(new Bird(terrain.isWater((int)x, (int)y) ? Bird.Type.SEAGULLS : Bird.Type.SPARROWS, new Vector(x, y, 2f),
					angle < -PI / 4f ? angle + 2f * PI : angle));
		}
	}

}
