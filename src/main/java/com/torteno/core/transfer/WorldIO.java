/*
 * Parses whitespace-split text tables from the class path into model objects. readSetup builds the
 * nations and unit types once and caches the Setup; in a second pass, after all types exist, it
 * links each type to the types it builds. readWorld reads a map: a size line, one row of ground
 * nodes per grid line, then player, unit, street, site and goal records. The goal is chosen only
 * after all units exist. Every world shares the cached setup, so unit types compare as the same
 * instances.
 */
package com.torteno.core.transfer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.torteno.core.model.World;
import com.torteno.core.model.element.Site;
import com.torteno.core.model.element.Unit;
import com.torteno.core.model.element.UnitType;
import com.torteno.core.model.element.UnitTypeList;
import com.torteno.core.model.option.CaptureFlagGoal;
import com.torteno.core.model.option.EscortGoal;
import com.torteno.core.model.option.Goal;
import com.torteno.core.model.player.Detection;
import com.torteno.core.model.player.Nation;
import com.torteno.core.model.player.NationList;
import com.torteno.core.model.player.Player;
import com.torteno.core.model.player.PlayerList;
import com.torteno.core.model.player.PlayerType;
import com.torteno.core.model.player.Team;
import com.torteno.core.model.setup.Setup;
import com.torteno.core.model.terrain.Location;
import com.torteno.core.model.terrain.Position;
import com.torteno.core.model.terrain.Street;
import com.torteno.core.model.terrain.Terrain;

/**
 * Reads the setup (config/setup.txt) and maps (config/maps/*.txt) from the class path; the formats
 * are described at the top of each data file. Lines starting with ';' are comments.
 */
public final strictfp class WorldIO {

	/** The setup shared by all worlds, so unit types stay single instances. */
	private static Setup setup;

	private WorldIO() {
	}

	/** Returns the setup, read once from config/setup.txt. */
	public static synchronized Setup readSetup() {
		if (setup == null) {
			NationList nations = new NationList();
			UnitTypeList types = new UnitTypeList();
			List<String> builds = new ArrayList<String>();
			List<String[]> lines = read("config/setup.txt");
			for (int i = 0; i < lines.size(); i++) {
				String[] t = lines.get(i);
				if (t[0].equals("nation")) {
					nations.add(new Nation(Integer.parseInt(t[1]), t[2], t[3]));
				}
				else if (t[0].equals("unit")) {
					HashMap<String, String> values = new HashMap<String, String>();
					for (int k = 2; k < t.length; k++) {
						int e = t[k].indexOf('=');
						// Tokens split at the first '=' into key and value, and a bare word maps
						// to the empty string: "armor=3" gives armor with value 3, and "truck"
						// gives truck with "".
						values.put(e < 0 ? t[k] : t[k].substring(0, e), e < 0 ? "" : t[k].substring(e + 1));
					}
					types.add(new UnitType(t[1], values));
					// Stored by list position so that the second pass finds the builds list of
					// type i; the entry is null when the unit has no builds key.
					builds.add(values.get("builds"));
				}
			}
			// Runs after all types are read, so a type may build one defined further down.
			for (int i = 0; i < types.size(); i++) {
				String[] names = builds.get(i) != null ? builds.get(i).split(",") : new String[0];
				for (int k = 0; k < names.length; k++) {
					UnitType product = type(types, names[k]);
					types.get(i).getProductionCapabilities().add(product);
					// Only the first type that lists a product becomes its builder.
					if (product.getBuilder() == null) {
						product.setBuilder(types.get(i));
					}
				}
			}
			setup = new Setup(nations, types);
		}
		return setup;
	}

	/** Reads the map at the class path location into a new world. */
	public static World readWorld(String path) {
		Setup setup = readSetup();
		List<String[]> lines = read(path);
		// The first data line holds the width and height at tokens 1 and 2.
		int w = Integer.parseInt(lines.get(0)[1]), h = Integer.parseInt(lines.get(0)[2]);
		Terrain terrain = new Terrain(w, h);
		// Reads h + 1 rows of w + 1 characters, one per grid node, with '#' marking ground; a 2 x
		// 2 map needs three rows of three characters after the size line.
		for (int y = 0; y <= h; y++) {
			for (int x = 0; x <= w; x++) {
				terrain.setGroundNode(x, y, lines.get(y + 1)[0].charAt(x) == '#');
			}
		}
		PlayerList players = new PlayerList();
		World world = new World(setup, terrain, players);
		// The default Goal(0) stays when the map has no goal line or names an unknown kind.
		world.setGoal(new Goal(0));
		String[] goal = null;
		// Records start right after the node rows, at data line h + 2.
		for (int i = h + 2; i < lines.size(); i++) {
			String[] t = lines.get(i);
			if (t[0].equals("player")) {
				// Player tokens are id, nation, player type, team or '-', two long values, the fog
				// flag and the explore flag.
				boolean fog = t[7].equals("1"), explore = t[8].equals("1");
				Detection detection = new Detection(w, h);
				Player player = Player.create(Integer.parseInt(t[1]), setup.getNations().parse(t[2]),
						t[4].equals("-") ? null : Team.valueOf(t[4]), Long.parseLong(t[5]), Long.parseLong(t[6]),
						explore, fog, setup.getUnitTypeDump(), detection);
				player.setType(PlayerType.valueOf(t[3]));
				// With neither fog nor exploring, the whole map starts visible and explored.
				if (!fog && !explore) {
					detection.setVisible(true);
					detection.setExplored(true);
				}
				players.add(player);
			}
			else if (t[0].equals("unit")) {
				// '-' gives an unowned unit; an owner id is looked up among the players listed
				// before this line.
				Player owner = t[1].equals("-") ? null : players.find(Integer.parseInt(t[1]));
				// Units stand in the centre of their tile: tile (3, 4) gives position (3.5, 4.5).
				world.addUnit(new Unit(world.nextId(), type(setup.getUnitTypeDump(), t[2]), owner,
						new Position(Integer.parseInt(t[3]) + 0.5f, Integer.parseInt(t[4]) + 0.5f, null)));
			}
			else if (t[0].equals("street")) {
				terrain.setStreet(Integer.parseInt(t[1]), Integer.parseInt(t[2]), new Street(t[3].equals("1")));
			}
			else if (t[0].equals("site")) {
				int x = Integer.parseInt(t[2]), y = Integer.parseInt(t[3]);
				terrain.setSite(x, y, new Site(t[1], new Location(x + 0.5f, y + 0.5f)));
			}
			else if (t[0].equals("goal")) {
				// Only the last goal line counts; it is applied after the loop, once all units and
				// sites exist.
				goal = t;
			}
		}
		if (goal != null && goal[1].equals("time")) {
			world.setGoal(new Goal(Float.parseFloat(goal[2])));
		}
		else if (goal != null && goal[1].equals("flag")) {
			// The flag is the fixed unit on the given tile, so the map must place a unit there.
			Unit flag = terrain.getFixedUnit(Integer.parseInt(goal[2]), Integer.parseInt(goal[3]));
			world.setGoal(new CaptureFlagGoal(flag, Float.parseFloat(goal[4])));
		}
		else if (goal != null && goal[1].equals("escort")) {
			for (int i = 0; i < world.getUnits().size(); i++) {
				// The first truck in unit order is the one to escort; without a truck, the default
				// goal stays.
				if (world.getUnits().get(i).getType().isTruck()) {
					world.setGoal(new EscortGoal(world.getUnits().get(i),
							new Location(Integer.parseInt(goal[2]) + 0.5f, Integer.parseInt(goal[3]) + 0.5f)));
					break;
				}
			}
		}
		return world;
	}

	/** Returns the named type, failing on an unknown name. */
	private static UnitType type(UnitTypeList types, String name) {
		UnitType type = types.find(name);
		if (type == null) {
			throw new IllegalArgumentException("Unknown unit type: " + name);
		}
		return type;
	}

	/** Reads the file's lines that are neither empty nor comments, split at white space. */
	static List<String[]> read(String path) {
		InputStream input = WorldIO.class.getClassLoader().getResourceAsStream(path);
		if (input == null) {
			throw new IllegalArgumentException("Missing file: " + path);
		}
		List<String[]> lines = new ArrayList<String[]>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				line = line.trim();
				// Trimmed blank lines and lines starting with ';' are dropped, so the indexes
				// callers use count only data lines.
				if (line.length() > 0 && !line.startsWith(";")) {
					lines.add(line.split("\\s+"));
				}
			}
		}
		catch (IOException e) {
			// Read errors are rethrown unchecked.
			throw new IllegalStateException(e);
		}
		return lines;
	}

}
