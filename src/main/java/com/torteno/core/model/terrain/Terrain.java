/*
 * Stores the map as flat row-major arrays indexed y * width + x (nodes use rows of width + 1) and
 * answers movement questions per mobility. isPassable combines land, water and fixed units.
 * canStep adds a rule against cutting corners, and spread runs a breadth-first walk over those
 * steps. computeRegions uses spread to label connected areas so canReach can compare region
 * numbers. steer uses spread to build cached step-count fields toward a target and picks the
 * neighbour with the lowest count. Neither regions nor cached fields are cleared when ground or
 * fixed units change, so callers must call computeRegions again after such edits.
 */
package com.torteno.core.model.terrain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import com.torteno.core.model.element.Mobility;
import com.torteno.core.model.element.Site;
import com.torteno.core.model.element.Unit;
import com.torteno.core.model.element.UnitList;

/**
 * The map: ground or water per node ((width + 1) x (height + 1)), and per tile streets, sites,
 * one fixed unit and the mobile units on it. A tile is ground if its four nodes are, water if none
 * is, beach otherwise.
 */
public final strictfp class Terrain implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Neighbour steps: four straight ones first, then the diagonals. */
	private static final int[] DX = { 1, -1, 0, 0, 1, 1, -1, -1 };
	/**
	 * Paired with DX by index. Indices 0 to 3 must stay the straight steps, because setStreet
	 * loops only over them and canStep treats d < 4 as a step that cannot cut a corner.
	 */
	private static final int[] DY = { 0, 0, 1, -1, 1, -1, 1, -1 };

	private final int width, height;
	/**
	 * Tile (x, y) uses nodes (x, y), (x + 1, y), (x, y + 1) and (x + 1, y + 1), so there is one
	 * more node than tiles in each direction.
	 */
	private final boolean[] groundNodes;
	private final Street[] streets;
	private final Site[] sites;
	private final Unit[] fixedUnits;
	/**
	 * The constructor gives every tile its own list, so these entries are never null.
	 */
	private final UnitList[] mobileUnits;

	/** Reach region per tile and mobility (-1 = impassable), null until computed. */
	private final int[][] regions;

	/** Distance fields by mobility, kind and target tile. */
	private transient HashMap<Long, int[]> fields;

	/**
	 * Streets, sites and fixed units start as null and every node starts as non-ground, so a new
	 * map is all water until setGroundNode is called.
	 */
	public Terrain(int width, int height) {
		this.width = width;
		this.height = height;
		this.groundNodes = new boolean[(width + 1) * (height + 1)];
		this.streets = new Street[width * height];
		this.sites = new Site[width * height];
		this.fixedUnits = new Unit[width * height];
		this.mobileUnits = new UnitList[width * height];
		for (int i = 0; i < mobileUnits.length; i++) {
			mobileUnits[i] = new UnitList(4);
		}
		// Only the outer array is made. Each mobility's region array stays null until
		// computeRegions, and unlike the transient field cache it is kept when the terrain is
		// serialized.
		this.regions = new int[Mobility.values().length][];
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	/** True if the point lies on the map: 0 <= x < width and 0 <= y < height. */
	public final boolean isValid(float x, float y) {
		return x >= 0 && y >= 0 && x < width && y < height;
	}

	public final boolean isGroundNode(int nodeX, int nodeY) {
		// Valid node coordinates run from 0 to width and from 0 to height, both inclusive.
		return groundNodes[nodeY * (width + 1) + nodeX];
	}

	public final void setGroundNode(int nodeX, int nodeY, boolean ground) {
		groundNodes[nodeY * (width + 1) + nodeX] = ground;
	}

	/**
	 * Counts how many of the tile's four corner nodes are ground. For i from 0 to 3, bit 0
	 * supplies the x offset and bit 1 the y offset, giving (0,0), (1,0), (0,1), (1,1). Ground,
	 * water and beach are all decided from this count.
	 */
	private int groundCorners(int x, int y) {
		int count = 0;
		for (int i = 0; i < 4; i++) {
			if (isGroundNode(x + (i & 1), y + (i >> 1))) {
				count++;
			}
		}
		return count;
	}

	public final boolean isGround(int x, int y) {
		return groundCorners(x, y) == 4;
	}

	public final boolean isGround(Location location) {
		// The cast truncates, so a point at 3.7 falls on tile 3.
		return isGround((int)location.getX(), (int)location.getY());
	}

	public final boolean isWater(int x, int y) {
		return groundCorners(x, y) == 0;
	}

	public final boolean isWater(Location location) {
		return isWater((int)location.getX(), (int)location.getY());
	}

	public final boolean isBeach(int x, int y) {
		int count = groundCorners(x, y);
		return count > 0 && count < 4;
	}

	public final boolean isBeach(Location location) {
		return isBeach((int)location.getX(), (int)location.getY());
	}

	public final Street getStreet(int x, int y) {
		return streets[y * width + x];
	}

	/** Places a street and shapes it and its neighbours. */
	public final void setStreet(int x, int y, Street street) {
		streets[y * width + x] = street;
		// i = -1 visits the tile itself, then i = 0..3 visits the four straight neighbours,
		// because each neighbour's shape depends on this tile too. Diagonal neighbours are never
		// reshaped.
		for (int i = -1; i < 4; i++) {
			int sx = x + (i < 0 ? 0 : DX[i]), sy = y + (i < 0 ? 0 : DY[i]);
			// Only tiles that hold a street get a shape. Placing null clears the tile but still
			// reshapes the neighbours, which drops their arms toward it.
			if (sx >= 0 && sy >= 0 && sx < width && sy < height && streets[sy * width + sx] != null) {
				// Example: streets above and to the left give mask 1 | 8 = 9, which is Config.UL.
				int mask = (hasStreet(sx, sy - 1) ? 1 : 0) | (hasStreet(sx + 1, sy) ? 2 : 0)
						| (hasStreet(sx, sy + 1) ? 4 : 0) | (hasStreet(sx - 1, sy) ? 8 : 0);
				streets[sy * width + sx].setConfig(Street.Config.values()[mask]);
			}
		}
	}

	/**
	 * Off-map tiles count as having no street, so edge streets never get an arm pointing off the
	 * map.
	 */
	private boolean hasStreet(int x, int y) {
		return x >= 0 && y >= 0 && x < width && y < height && streets[y * width + x] != null;
	}

	public final Site getSite(int x, int y) {
		return sites[y * width + x];
	}

	public final void setSite(int x, int y, Site site) {
		sites[y * width + x] = site;
	}

	/** The fixed unit on the tile, null if none. */
	public final Unit getFixedUnit(int x, int y) {
		return fixedUnits[y * width + x];
	}

	public final void setFixedUnit(int x, int y, Unit unit) {
		fixedUnits[y * width + x] = unit;
	}

	/** The mobile units on the tile (hosted ones included); never null. */
	public final UnitList getMobileUnits(int x, int y) {
		return mobileUnits[y * width + x];
	}

	/** Adds the mobile unit to the tile of its position. */
	public final void addMobileUnit(Unit unit) {
		// The tile is taken from the current position. A unit must therefore be removed before its
		// position changes and added again afterwards, or it stays listed on the old tile.
		getMobileUnits((int)unit.getPosition().getX(), (int)unit.getPosition().getY()).add(unit);
	}

	/** Removes the mobile unit from the tile of its position. */
	public final void removeMobileUnit(Unit unit) {
		// Works only if the position is still the one the unit was added with.
		getMobileUnits((int)unit.getPosition().getX(), (int)unit.getPosition().getY()).remove(unit);
	}

	/** True if units of the mobility can enter the tile. */
	public final boolean isPassable(Mobility mobility, int x, int y) {
		// Off-map tiles are never passable, which keeps every breadth-first search inside the map.
		if (x < 0 || y < 0 || x >= width || y >= height) {
			return false;
		}
		Unit fixed = fixedUnits[y * width + x];
		// Air units ignore fixed units. Other mobilities may enter a tile with a fixed unit only
		// if that unit's type can host them.
		if (fixed != null && mobility != Mobility.AIR && !fixed.getType().canHost(mobility)) {
			return false;
		}
		// GROUND accepts ground and beach tiles, and WATER accepts water and beach tiles, so
		// beaches are shared. Any other mobility passes every tile.
		switch (mobility) {
		case GROUND:
			return !isWater(x, y);
		case WATER:
			return !isGround(x, y);
		default:
			return true;
		}
	}

	/** True if a step from the tile in direction d is allowed: no cutting of blocked corners. */
	private boolean canStep(Mobility mobility, int x, int y, int d) {
		int nx = x + DX[d], ny = y + DY[d];
		// A diagonal step (d >= 4) also needs both straight tiles it passes between to be
		// passable. For example, a step from (2, 2) to (3, 3) needs (3, 2) and (2, 3).
		return isPassable(mobility, nx, ny) && (d < 4 || isPassable(mobility, nx, y) && isPassable(mobility, x, ny));
	}

	/** True once the reach regions of the mobility are known. */
	public final boolean hasRegions(Mobility mobility) {
		return regions[mobility.ordinal()] != null;
	}

	/** Computes the connected regions of passable tiles for the mobility. */
	public final void computeRegions(Mobility mobility) {
		int[] region = new int[width * height];
		Arrays.fill(region, -1);
		// One queue the size of the map suffices because a tile is queued at most once. Each flood
		// reuses it from index 0.
		int[] queue = new int[width * height];
		int next = 0;
		// Each passable tile that has no label yet starts a new region number and floods it with
		// increment 0, so every tile of one connected area gets the same number.
		for (int start = 0; start < region.length; start++) {
			if (region[start] < 0 && isPassable(mobility, start % width, start / width)) {
				region[start] = next++;
				queue[0] = start;
				spread(mobility, region, queue, 1, 0);
			}
		}
		// Replaces any earlier result, which is how callers refresh regions after the map changes.
		regions[mobility.ordinal()] = region;
	}

	/**
	 * Breadth-first from the queued tiles over the steps the mobility can take: each tile reached
	 * (value -1 so far) gets the value of the tile it is reached from plus the increment.
	 */
	private void spread(Mobility mobility, int[] values, int[] queue, int tail, int increment) {
		// The queue doubles as the visit order: head reads, tail appends, and the loop ends once
		// no new tile was added. Unvisited tiles must hold -1, and seed tiles must already hold a
		// value of 0 or more. With increment 1 this yields shortest step counts in which a
		// diagonal costs one step.
		for (int head = 0; head < tail; head++) {
			int tile = queue[head];
			int x = tile % width, y = tile / width;
			for (int d = 0; d < 8; d++) {
				// For edge tiles n may point off the map, but canStep is evaluated first and
				// rejects off-map tiles, so values[n] is read only for valid tiles.
				int n = (y + DY[d]) * width + x + DX[d];
				if (canStep(mobility, x, y, d) && values[n] < 0) {
					values[n] = values[tile] + increment;
					queue[tail++] = n;
				}
			}
		}
	}

	private int region(Mobility mobility, int x, int y) {
		// Regions are computed on first use. Off-map tiles return -1, like impassable ones.
		if (!hasRegions(mobility)) {
			computeRegions(mobility);
		}
		return x >= 0 && y >= 0 && x < width && y < height ? regions[mobility.ordinal()][y * width + x] : -1;
	}

	/** True if the source unit can reach the target unit with its mobility. */
	public final boolean canReach(Unit source, Unit target) {
		return canReach(source.getType().getMobility(), source.getPosition().getX(), source.getPosition().getY(), target);
	}

	/** True if the source unit can reach the point with its mobility. */
	public final boolean canReach(Unit source, float targetX, float targetY) {
		return canReach(source.getType().getMobility(), source.getPosition().getX(), source.getPosition().getY(), targetX, targetY);
	}

	/** True if the mobility gets from the point to the target unit's tile or next to it. */
	public final boolean canReach(Mobility mobility, float sourceX, float sourceY, Unit target) {
		int tx = (int)target.getPosition().getX(), ty = (int)target.getPosition().getY();
		// Uses sourceRegion so a unit inside a host or on a blocked tile still starts from a
		// reachable neighbour.
		int source = sourceRegion(mobility, (int)sourceX, (int)sourceY);
		if (source < 0) {
			return false;
		}
		// d = -1 tests the target's own tile and d = 0..7 its eight neighbours, so a target on a
		// tile the mobility cannot enter still counts as reachable by getting next to it.
		for (int d = -1; d < 8; d++) {
			if (region(mobility, tx + (d < 0 ? 0 : DX[d]), ty + (d < 0 ? 0 : DY[d])) == source) {
				return true;
			}
		}
		return false;
	}

	/** True if the mobility gets from the source point to the target point. */
	public final boolean canReach(Mobility mobility, float sourceX, float sourceY, float targetX, float targetY) {
		int source = sourceRegion(mobility, (int)sourceX, (int)sourceY);
		// Unlike the unit overload, the target tile itself must share the source's region. isValid
		// is checked before the float coordinates are cast.
		return source >= 0 && isValid(targetX, targetY) && region(mobility, (int)targetX, (int)targetY) == source;
	}

	/**
	 * The region of a source tile; a blocked source tile (inside a fixed unit or a carrier) takes
	 * that of a neighbour it can step to.
	 */
	private int sourceRegion(Mobility mobility, int x, int y) {
		int region = region(mobility, x, y);
		// Tries neighbours in DX/DY order and keeps the first allowed step that lands in a region.
		// The result stays -1 if there is none.
		for (int d = 0; d < 8 && region < 0; d++) {
			region = canStep(mobility, x, y, d) ? region(mobility, x + DX[d], y + DY[d]) : -1;
		}
		return region;
	}

	/** The first step of a shortest path; Y0X0 on the target tile, INVALID when unreachable. */
	public final Steering getSteering(Mobility mobility, float sourceX, float sourceY, float targetX, float targetY) {
		return steer(mobility, false, (int)sourceX, (int)sourceY, (int)targetX, (int)targetY);
	}

	/**
	 * As getSteering, but a target tile that cannot be entered is steered to a tile next to it,
	 * where the result is Y0X0.
	 */
	public final Steering getSteeringExtended(Mobility mobility, float sourceX, float sourceY, float targetX, float targetY) {
		return steer(mobility, true, (int)sourceX, (int)sourceY, (int)targetX, (int)targetY);
	}

	private Steering steer(Mobility mobility, boolean extended, int sx, int sy, int tx, int ty) {
		// Both tiles are checked against the map before any array is touched.
		if (sx < 0 || sy < 0 || sx >= width || sy >= height || tx < 0 || ty < 0 || tx >= width || ty >= height) {
			return Steering.INVALID;
		}
		if (sx == tx && sy == ty) {
			return Steering.Y0X0;
		}
		// An impassable target cannot seed a field. In extended mode the field is seeded from its
		// passable neighbours instead.
		boolean around = !isPassable(mobility, tx, ty);
		if (around && !extended) {
			return Steering.INVALID;
		}
		int[] field = field(mobility, around, tx, ty);
		// A zero here can only mean the source is one of those neighbour seeds, because the target
		// tile itself was handled above, so the unit has arrived.
		if (field[sy * width + sx] == 0) {
			return Steering.Y0X0;
		}
		// Picks the allowed neighbour with the smallest count. Ties keep the lower direction
		// index, so straight steps win over diagonals: counts of 3 to the right (d = 0) and 3 to
		// the down-right (d = 4) choose right.
		int best = -1, bestDistance = Integer.MAX_VALUE;
		for (int d = 0; d < 8; d++) {
			if (canStep(mobility, sx, sy, d)) {
				int distance = field[(sy + DY[d]) * width + sx + DX[d]];
				if (distance >= 0 && distance < bestDistance) {
					best = d;
					bestDistance = distance;
				}
			}
		}
		// INVALID when no neighbour has a count, for example when the source lies in another
		// region.
		return best < 0 ? Steering.INVALID : Steering.of(DX[best], DY[best]);
	}

	/** Breadth-first step counts to the target tile (or, around it, its neighbours); -1 = unreachable. */
	private int[] field(Mobility mobility, boolean around, int tx, int ty) {
		// The cache is dropped whole once it holds more than 1024 fields, which caps its memory.
		// It is also null after deserialization, since it is transient.
		if (fields == null || fields.size() > 1024) {
			fields = new HashMap<Long, int[]>();
		}
		// Packs the target tile, the mode and the mobility into one key. Tile 10 in around mode on
		// ordinal 1 gives (10 * 2 + 1) * 4 + 1 = 85. Keys stay distinct only while Mobility has at
		// most four constants.
		Long key = Long.valueOf(((long)(ty * width + tx) * 2 + (around ? 1 : 0)) * 4 + mobility.ordinal());
		int[] field = fields.get(key);
		if (field == null) {
			field = new int[width * height];
			Arrays.fill(field, -1);
			int[] queue = new int[width * height];
			int tail = 0;
			// Without around, d takes only -1 and seeds just the target. With around, d runs 0..7
			// and seeds every passable neighbour at 0. isPassable rejects off-map neighbours
			// before the field is indexed.
			for (int d = around ? 0 : -1; d < (around ? 8 : 0); d++) {
				int x = tx + (d < 0 ? 0 : DX[d]), y = ty + (d < 0 ? 0 : DY[d]);
				if ((d < 0 || isPassable(mobility, x, y)) && field[y * width + x] < 0) {
					field[y * width + x] = 0;
					queue[tail++] = y * width + x;
				}
			}
			// Increment 1 fills each reachable tile with its step count to the nearest seed. Tiles
			// that stay -1 are unreachable.
			spread(mobility, field, queue, tail, 1);
			fields.put(key, field);
		}
		return field;
	}

	/** The centres of the ground and beach tiles next to the given water tile. */
	public final Location[] getLandingPoints(Location start) {
		// Uses the tile containing start and does not check that this tile is actually water.
		int x = (int)start.getX(), y = (int)start.getY();
		ArrayList<Location> points = new ArrayList<Location>(8);
		for (int d = 0; d < 8; d++) {
			int nx = x + DX[d], ny = y + DY[d];
			// Only water tiles are skipped, so both beach and ground tiles qualify. Points are
			// tile centres (index + 0.5), returned in DX/DY order.
			if (nx >= 0 && ny >= 0 && nx < width && ny < height && !isWater(nx, ny)) {
				points.add(new Location(nx + 0.5f, ny + 0.5f));
			}
		}
		return points.toArray(new Location[points.size()]);
	}

}
