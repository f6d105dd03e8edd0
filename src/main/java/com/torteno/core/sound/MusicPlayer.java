/*
 * Plays a copied playlist in order, with one streamed Music open at a time. update must be called
 * every frame, because that is where a finished song is disposed and the next one opened. The
 * index wraps round, so the list repeats without end. play resumes the open song, or opens the
 * song at index if none is open; pause keeps the stream so that play can resume it.
 */
package com.torteno.core.sound;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.noblemaster.lib.base.app.FilePointer;

/**
 * Plays a playlist song after song, streaming one song at a time.
 */
public final class MusicPlayer {

	/** The global music volume, 0 to 1. */
	private static float volume = 1f;

	private final List<FilePointer> songs;
	/** Index of the current song. */
	private int index;
	/** The current song, null before play and after dispose. */
	private Music music;
	/** True between play and pause. */
	private boolean playing;

	public MusicPlayer(List<FilePointer> songs) {
		// A copy, so shuffling never reorders the caller's list.
		this.songs = new ArrayList<FilePointer>(songs);
	}

	public static void setVolume(float volume) {
		MusicPlayer.volume = volume;
	}

	/** Shuffles the playlist; the next song opened is the first of the new order. */
	public final void randomize() {
		Collections.shuffle(songs);
	}

	public final void play() {
		if (songs.isEmpty()) return;
		// Opened only when no song is loaded, so play after pause resumes instead of restarting.
		if (music == null) music = Gdx.audio.newMusic(Gdx.files.internal(songs.get(index).getPath()));
		playing = true;
		music.setVolume(volume);
		music.play();
	}

	public final void pause() {
		playing = false;
		if (music != null) music.pause();
	}

	/** Called every frame: follows the volume and goes on to the next song when one ends. */
	public final void update() {
		if (!playing || music == null) return;
		if (music.isPlaying()) {
			music.setVolume(volume);
		} else {
			music.dispose();
			music = null;
			// Wraps round: with 3 songs, index 2 goes back to 0.
			index = (index + 1) % songs.size();
			play();
		}
	}

	public final void dispose() {
		playing = false;
		if (music != null) music.dispose();
		music = null;
	}

}
