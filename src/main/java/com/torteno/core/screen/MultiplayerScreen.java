/*
 * Multiplayer dialog with two modes chosen by the constructor: the menu with Host, Join and Back,
 * or a message with a single OK, such as a connection error. In message mode, any button returns
 * to the plain menu; in menu mode, button 0 hosts, 1 joins and 2 goes back.
 */
package com.torteno.core.screen;

import com.noblemaster.lib.text.translate.Translator;
import com.torteno.core.store.impl.Multiplayer;

/**
 * The multiplayer menu: host or join a game on this machine, or go back. With a message (a lost
 * or failed connection) it shows the message first.
 */
public final class MultiplayerScreen extends DialogScreen {

	private final boolean message;

	public MultiplayerScreen() {
		super(Translator.getString("Multiplayer[i18n]: Multiplayer"), Translator.getString("MultiplayerHost[i18n]: Host a game or join one."),
				Translator.getString("Host[i18n]: Host"), Translator.getString("Join[i18n]: Join"), Translator.getString("Back[i18n]: Back"));
		this.message = false;
	}

	public MultiplayerScreen(String text) {
		super(Translator.getString("Multiplayer[i18n]: Multiplayer"), text, Translator.getString("OK[i18n]: OK"));
		this.message = true;
	}

	public MultiplayerScreen(Exception e) {
		// String.valueOf turns a null exception message into the text "null" rather than failing.
		this(Translator.getString("ConnectionFailed[i18n]: Connection failed: {0}", String.valueOf(e.getMessage())));
	}

	@Override
	Screen choose(int button) {
		if (message) {
			return new MultiplayerScreen();
		}
		// The host flag is button == 0, so Join (button 1) builds a joining Multiplayer.
		return button == 2 ? new MenuScreen() : new LoadScreen(new Multiplayer(button == 0));
	}

}
