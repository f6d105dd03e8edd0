/*
 * Stand-in for the game's network client connection, which is not rebuilt: a loopback client of
 * the server hosted in this JVM. It plays on the server's world itself, so nothing is transmitted.
 */
package com.torteno.stub.net;

import com.badlogic.gdx.Gdx;
import com.torteno.core.model.World;
import com.torteno.core.model.WorldListener;
import com.torteno.core.model.WorldUpdater;
import com.torteno.core.model.player.Player;

public final class Client {

	private final Server server;
	private final String name;
	private Player player;
	private boolean ready;
	private boolean open = true;

	Client(Server server, String name) {
		this.server = server;
		this.name = name;
	}

	final String getName() {
		return name;
	}

	final boolean isReady() {
		return ready;
	}

	/** The user name per player index, null where free. */
	public final String[] usernames() {
		return server.usernames();
	}

	/** Number of connected clients. */
	public final int connected() {
		return server.connected();
	}

	/** Takes the player with the id if it is free. */
	public final void send(int playerId) {
		Player free = server.take(playerId);
		if (free != null) {
			player = free;
		}
	}

	/** Tells whether this client is ready to play. */
	public final void send(boolean ready) {
		this.ready = ready;
	}

	/** Whether the connection still stands. */
	public final boolean alive() {
		return open && server.isOpen();
	}

	/** Advances the shared world once every client is ready; false while waiting. */
	public final boolean sync(WorldListener listener) {
		if (!alive() || !server.isReady()) {
			return false;
		}
		WorldUpdater.update(server.getWorld(), listener, Gdx.graphics.getDeltaTime());
		return true;
	}

	/** The server's messages. */
	public final String chat() {
		return server.chat();
	}

	public final World getWorld() {
		return server.getWorld();
	}

	/** The player of this client, null until a nation is taken. */
	public final Player getPlayer() {
		return player;
	}

	/** Leaves the game. */
	public final void close() {
		open = false;
		server.leave(this);
	}

}
