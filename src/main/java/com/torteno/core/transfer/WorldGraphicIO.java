/*
 * Builds the sprite containers from the whitespace-split lines of the sprite table, keeping only
 * the lines whose first token is unit or site. Each line describes a frame strip as seven
 * integers, which are expanded into frames lying side by side in the texture. Unit sprites are
 * keyed by the setup's UnitType instances, and every type must have one. Site sprites are keyed by
 * site name and may stack several layers. The table is read again on each call.
 */
package com.torteno.core.transfer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.torteno.core.config.MainConfig;
import com.torteno.core.graphic.sprite.SiteSprite;
import com.torteno.core.graphic.sprite.SiteSpriteContainer;
import com.torteno.core.graphic.sprite.SpriteTex;
import com.torteno.core.graphic.sprite.UnitSprite;
import com.torteno.core.graphic.sprite.UnitSpriteContainer;
import com.torteno.core.model.element.UnitType;
import com.torteno.core.model.element.UnitTypeList;
import com.torteno.core.model.setup.Setup;

/**
 * Reads the sprite table config/sprites.txt (format at its top) into sprite containers.
 */
public final class WorldGraphicIO {

	private WorldGraphicIO() {
	}

	/** The sprites of the setup's unit types; fails on a type without one. */
	public static UnitSpriteContainer readUnitSpriteContainer(Setup setup) {
		UnitTypeList types = setup.getUnitTypeDump();
		Map<UnitType, UnitSprite> sprites = new HashMap<UnitType, UnitSprite>();
		List<String[]> lines = read("unit");
		for (int i = 0; i < lines.size(); i++) {
			String[] t = lines.get(i);
			SpriteTex[] frames = frames(t, 3);
			// Token 2 sets the strip's role: mov frames go to the first UnitSprite argument, and
			// anything else to the second. Tokens 10 and 11 follow the seven frame numbers at 3 to
			// 9.
			boolean mov = t[2].equals("mov");
			sprites.put(types.find(t[1]), new UnitSprite(mov ? frames : null, mov ? null : frames, Integer.parseInt(t[10]), Integer.parseInt(t[11])));
		}
		// Every unit type of the setup must appear in the table, otherwise reading fails with the
		// missing type's name.
		for (int i = 0; i < types.size(); i++) {
			if (!sprites.containsKey(types.get(i))) throw new IllegalArgumentException("No sprite for unit type " + types.get(i).getName());
		}
		return new UnitSpriteContainer(sprites);
	}

	/** The sprites of the site types: one layer per line. */
	public static SiteSpriteContainer readSiteSpriteContainer(Setup setup) {
		Map<String, List<SpriteTex[]>> layers = new HashMap<String, List<SpriteTex[]>>();
		Map<String, SiteSprite> sprites = new HashMap<String, SiteSprite>();
		List<String[]> lines = read("site");
		for (int i = 0; i < lines.size(); i++) {
			String[] t = lines.get(i);
			// Each site name gets one SiteSprite, built from its layer list on its first line;
			// every line, the first included, appends one layer in table order.
			if (!layers.containsKey(t[1])) {
				layers.put(t[1], new ArrayList<SpriteTex[]>());
				sprites.put(t[1], new SiteSprite(layers.get(t[1])));
			}
			layers.get(t[1]).add(frames(t, 2));
		}
		return new SiteSpriteContainer(sprites);
	}

	/** Frames from "tx ty tw th cx cy count" at index i, side by side in the texture. */
	private static SpriteTex[] frames(String[] t, int i) {
		int[] v = new int[7];
		for (int k = 0; k < 7; k++) {
			v[k] = Integer.parseInt(t[i + k]);
		}
		SpriteTex[] frames = new SpriteTex[v[6]];
		for (int k = 0; k < frames.length; k++) {
			// Frame k starts k frame-widths to the right: tx 64, tw 32 and count 3 give x = 64, 96
			// and 128, all at row ty. cx and cy are passed first to SpriteTex.
			frames[k] = new SpriteTex(v[4], v[5], v[0] + k * v[2], v[1], v[2], v[3]);
		}
		return frames;
	}

	/** The table's lines of the kind, split at white space. */
	private static List<String[]> read(String kind) {
		List<String[]> lines = WorldIO.read(MainConfig.getConfig() + "sprites.txt");
		List<String[]> result = new ArrayList<String[]>();
		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i)[0].equals(kind)) result.add(lines.get(i));
		}
		return result;
	}

}
