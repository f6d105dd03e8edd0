/*
 * Reads and writes the player's settings and records in one libGDX Preferences store, one key per
 * value. Each getter returns the stored value or the default given in the call, so nothing has to
 * be initialised first. The few setters put the value and flush it at once. The key strings are
 * the link to saved data: renaming one makes its getter fall back to the default.
 */
package com.torteno.core.config;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Preferences;
import com.torteno.core.model.player.SquadList;
import com.torteno.core.model.player.Stat;

/**
 * The user's settings and lifetime records, kept in the libGDX preferences "torteno". Each
 * getter has a default; each setter writes and flushes.
 */
public final class UserConfig {

	private UserConfig() {}

	/**
	 * Fetched on every call rather than cached, so every getter and setter goes through the same
	 * store name, and a value written by a setter is what the matching getter reads back.
	 */
	private static Preferences prefs() {
		return Gdx.app.getPreferences("torteno");
	}

	/** Mouse scheme: left button selects, right button targets. */
	public static boolean isMouseControl() {
		return prefs().getBoolean("mouseControl", true);
	}

	/** Dragging the map scrolls it (instead of a box selection or edge scrolling). */
	public static boolean isTouchScroll() {
		return prefs().getBoolean("touchScroll", false);
	}

	public static int getScrollKeyLeft() {
		return prefs().getInteger("scrollKeyLeft", Keys.LEFT);
	}

	public static int getScrollKeyRight() {
		return prefs().getInteger("scrollKeyRight", Keys.RIGHT);
	}

	public static int getScrollKeyUp() {
		return prefs().getInteger("scrollKeyUp", Keys.UP);
	}

	public static int getScrollKeyDown() {
		return prefs().getInteger("scrollKeyDown", Keys.DOWN);
	}

	/** Scroll speed in pixels per second. */
	public static int getScrollSpeed() {
		return prefs().getInteger("scrollSpeed", 600);
	}

	/** Debug display of the frame rate and the AI overlay. */
	public static boolean isDisplayAI() {
		return prefs().getBoolean("displayAI", false);
	}

	/** Key codes selecting squads 0 to 7 (keys 1 to 8). */
	public static int[] getActionKeySelectSquad() {
		// One key per squad slot, sized by the squad list maximum. Slot i is stored under
		// actionKeySelectSquad followed by i, and its default is Keys.NUM_1 plus i, which relies
		// on libGDX's digit key codes being consecutive: slot 0 defaults to 1 and slot 2 to 3.
		int[] keys = new int[SquadList.MAX_SIZE];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = prefs().getInteger("actionKeySelectSquad" + i, Keys.NUM_1 + i);
		}
		return keys;
	}

	public static int getActionKeyStop() {
		return prefs().getInteger("actionKeyStop", Keys.S);
	}

	public static int getActionKeyRepair() {
		return prefs().getInteger("actionKeyRepair", Keys.R);
	}

	public static int getActionKeyPatrol() {
		return prefs().getInteger("actionKeyPatrol", Keys.P);
	}

	public static int getActionKeyDeselect() {
		return prefs().getInteger("actionKeyDeselect", Keys.D);
	}

	public static int getActionKeyGroup() {
		return prefs().getInteger("actionKeyGroup", Keys.G);
	}

	public static int getActionKeyUnGroup() {
		return prefs().getInteger("actionKeyUnGroup", Keys.U);
	}

	/** High-detail mode (minimap, glints, birds, exhausts, extra sounds). */
	public static boolean isRenderDetails() {
		return prefs().getBoolean("renderDetails", true);
	}

	/** Effect volume, 0 to 1. */
	public static float getVolumeAudio() {
		return prefs().getFloat("volumeAudio", 0.8f);
	}

	public static void setVolumeAudio(float volume) {
		// The flush persists the value at once, and the next getVolumeAudio reads it back.
		prefs().putFloat("volumeAudio", volume).flush();
	}

	/** Music volume, 0 to 1. */
	public static float getVolumeMusic() {
		return prefs().getFloat("volumeMusic", 0.6f);
	}

	public static void setVolumeMusic(float volume) {
		prefs().putFloat("volumeMusic", volume).flush();
	}

	public static int getMultiplayerPort() {
		return prefs().getInteger("multiplayerPort", 7777);
	}

	/** Accumulated playing time in seconds. */
	public static long getPlayingTime() {
		// A missing key reads as 0, so a first run starts the total from nothing.
		return prefs().getLong("playingTime", 0);
	}

	public static void setPlayingTime(long seconds) {
		prefs().putLong("playingTime", seconds).flush();
	}

	/** Lifetime statistics, summed over all games. */
	public static Stat getPlayingStat() {
		// Builds a fresh Stat from six separate integer keys, each missing key reading as 0.
		// Changing the returned object writes nothing until it is passed to setPlayingStat.
		Preferences p = prefs();
		Stat stat = new Stat();
		stat.setUnitsDestroyed(p.getInteger("statUnitsDestroyed", 0));
		stat.setUnitsLost(p.getInteger("statUnitsLost", 0));
		stat.setDamageInflicted(p.getInteger("statDamageInflicted", 0));
		stat.setDamageReceived(p.getInteger("statDamageReceived", 0));
		stat.setBasesCaptured(p.getInteger("statBasesCaptured", 0));
		stat.setBasesLost(p.getInteger("statBasesLost", 0));
		return stat;
	}

	/**
	 * Overwrites all six counters rather than adding to them, so to accumulate, a caller adds to
	 * the Stat from getPlayingStat first. One flush at the end covers all six puts.
	 */
	public static void setPlayingStat(Stat stat) {
		Preferences p = prefs();
		p.putInteger("statUnitsDestroyed", stat.getUnitsDestroyed());
		p.putInteger("statUnitsLost", stat.getUnitsLost());
		p.putInteger("statDamageInflicted", stat.getDamageInflicted());
		p.putInteger("statDamageReceived", stat.getDamageReceived());
		p.putInteger("statBasesCaptured", stat.getBasesCaptured());
		p.putInteger("statBasesLost", stat.getBasesLost());
		p.flush();
	}

}
