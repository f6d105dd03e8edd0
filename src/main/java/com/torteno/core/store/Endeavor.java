/*
 * Base for the game modes. Each mode keeps one World, loaded lazily from a Java-serialized save in
 * the user's home folder when one exists, otherwise read from the mode's map. The save file is
 * named after the runtime subclass, so each mode has its own. Subclasses supply the map path and
 * the texts for the end-of-game dialog. persistWorld deletes the save once the world's goal has
 * ended, so the next getWorld starts fresh.
 */
package com.torteno.core.store;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import com.noblemaster.lib.base.log.Log;
import com.torteno.core.model.World;
import com.torteno.core.model.player.Stat;
import com.torteno.core.transfer.WorldIO;

/**
 * A playable session such as a skirmish or a campaign: its world, kept in a save file between
 * games, and its results. Saves go to ~/.torteno/.
 */
public abstract class Endeavor {

	private World world;

	/** Path of the map the world is made from, e.g. "config/maps/skirmish.txt". */
	protected abstract String getMap();

	/** Records the won game and returns the text of the done dialog. */
	public abstract String handleSuccess(Stat stat);

	/** Records the lost game and returns the text of the done dialog. */
	public abstract String handleFailure(Stat stat);

	/** The saved game if there is one, else a new world from the map. */
	public World getWorld() {
		if (world == null) {
			File file = file();
			if (file.exists()) {
				try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
					// A save that exists but cannot be read stops with an exception rather than
					// falling back to the map.
					world = (World)in.readObject();
				}
				catch (Exception e) {
					throw new IllegalStateException("Save unreadable: " + file, e);
				}
			}
			else {
				world = WorldIO.readWorld(getMap());
			}
		}
		return world;
	}

	/** Drops the saved game and starts a new world. */
	public final void restartWorld() {
		// The boolean result of delete is ignored, and the fresh world replaces the cached one.
		file().delete();
		world = WorldIO.readWorld(getMap());
	}

	/** Saves the world; a world whose goal has ended deletes the save and is dropped instead. */
	public void persistWorld(World world) {
		File file = file();
		if (world.getGoal().hasEnded()) {
			file.delete();
			// Clearing the cache makes the next getWorld read the map again, since the save is
			// gone.
			this.world = null;
			return;
		}
		// Creates the save folder on the first save.
		file.getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			out.writeObject(world);
		}
		catch (Exception e) {
			// A failed save is only logged; the game carries on with the world in memory.
			Log.err("Save failed: " + file + " (" + e + ")");
		}
	}

	/** The save file, named after the endeavor, e.g. skirmish.sav. */
	private File file() {
		// For example, Campaign saves to campaign.sav in .torteno under the home folder.
		return new File(System.getProperty("user.home") + "/.torteno", getClass().getSimpleName().toLowerCase() + ".sav");
	}

}
