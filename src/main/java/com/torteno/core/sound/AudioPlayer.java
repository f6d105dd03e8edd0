/*
 * Wraps either a libGDX Sound, loaded fully for an effect, or a streamed Music for one internal
 * file; the constructor sets exactly one of them, and play and dispose check which. An effect
 * played again overlaps earlier plays, while music restarts from the beginning.
 */
package com.torteno.core.sound;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.noblemaster.lib.base.app.FilePointer;

/**
 * Plays one audio file: an effect is a libGDX sound held in memory, anything else (e.g. a song)
 * is streamed and played once.
 */
public final class AudioPlayer {

	/** The global effect volume, 0 to 1. */
	private static float volume = 1f;

	private Sound sound;
	private Music music;

	/** An effect. */
	public AudioPlayer(FilePointer file) {
		this(file, true);
	}

	public AudioPlayer(FilePointer file, boolean effect) {
		if (effect) {
			sound = Gdx.audio.newSound(Gdx.files.internal(file.getPath()));
		} else {
			music = Gdx.audio.newMusic(Gdx.files.internal(file.getPath()));
		}
	}

	public static void setVolume(float volume) {
		AudioPlayer.volume = volume;
	}

	/** Plays at the global effect volume. */
	public final void play() {
		play(volume);
	}

	public final void play(float volume) {
		if (sound != null) {
			sound.play(volume);
		} else if (music != null) {
			// Stopping first makes a repeated play start from the beginning instead of carrying
			// on.
			music.stop();
			music.setLooping(false);
			music.setVolume(volume);
			music.play();
		}
	}

	public final void dispose() {
		if (sound != null) sound.dispose();
		if (music != null) music.dispose();
		// Cleared so that a later play does nothing instead of using a disposed object.
		sound = null;
		music = null;
	}

}
