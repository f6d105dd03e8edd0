/*
 * Drives the game as a libGDX listener that holds one current screen at a time. Each frame, render
 * asks the screen for a successor through update. A non-null result pauses and disposes the old
 * screen, then starts the new one with create, resume and resize in that order, and the frame
 * renders whichever screen is current. The paused flag is set by pause and cleared by resume, and
 * it keeps render away from a screen whose resources are released. The constructor stores the
 * platform services and publishes itself through the static instance.
 */
package com.torteno.core;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.noblemaster.lib.base.app.Grantor;
import com.torteno.core.config.UserConfig;
import com.torteno.core.screen.GrantScreen;
import com.torteno.core.screen.Screen;
import com.torteno.core.sound.AudioPlayer;
import com.torteno.core.sound.MusicPlayer;
import com.torteno.stub.net.NetAdapter;
import com.torteno.stub.net.NetMapper;

/**
 * The application: starts on the licence screen and switches to the screen each screen's update
 * returns.
 */
public final class MainApplication implements ApplicationListener {

	/** Layout pixels per real pixel; 1 on desktop. */
	public static float scaleFactor = 1f;

	/**
	 * Set by the constructor, so it is null until an application is built, and the last one built
	 * replaces any earlier one.
	 */
	private static MainApplication instance;

	private final Grantor grantor;
	private final NetAdapter netAdapter;
	private final NetMapper netMapper;

	private Screen screen;
	/** Between pause and resume (e.g. minimised) the screen has released its GL resources. */
	private boolean paused;

	public MainApplication(Grantor grantor, NetAdapter netAdapter, NetMapper netMapper) {
		this.grantor = grantor;
		this.netAdapter = netAdapter;
		this.netMapper = netMapper;
		instance = this;
	}

	/** The running application. */
	public static MainApplication getInstance() {
		return instance;
	}

	public Grantor getGrantor() {
		return grantor;
	}

	public NetAdapter getNetAdapter() {
		return netAdapter;
	}

	public NetMapper getNetMapper() {
		return netMapper;
	}

	@Override
	public void create() {
		AudioPlayer.setVolume(UserConfig.getVolumeAudio());
		MusicPlayer.setVolume(UserConfig.getVolumeMusic());
		start(new GrantScreen());
	}

	/** Starts a screen: base input processor, create, resume, resize. */
	private void start(Screen next) {
		// A blank processor replaces whatever the previous screen installed, so input never
		// reaches a disposed screen; the new screen can install its own in create.
		Gdx.input.setInputProcessor(new InputAdapter());
		screen = next;
		screen.create();
		screen.resume();
		screen.resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
	}

	@Override
	public void render() {
		if (paused) return;
		Screen next = screen.update();
		if (next != null) {
			screen.pause();
			screen.dispose();
			start(next);
		}
		// A screen started this frame is rendered at once, after its first resize.
		screen.render();
	}

	@Override
	public void resize(int width, int height) {
		screen.resize(width, height);
	}

	@Override
	public void pause() {
		paused = true;
		screen.pause();
	}

	@Override
	public void resume() {
		paused = false;
		screen.resume();
		// Resume re-creates the screen's resources, so the screen then gets the current size, just
		// as it does on start.
		screen.resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
	}

	@Override
	public void dispose() {
		screen.pause();
		screen.dispose();
	}

}
