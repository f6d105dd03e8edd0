/*
 * Network mode. The host reads the skirmish map, starts a server with it and joins that server as
 * its own client; a joining player only connects a client. The world always comes from the client,
 * never from a save, and persistWorld does nothing. initConnection must succeed before getWorld,
 * getClient or exitConnection, since all of them use the client.
 */
package com.torteno.core.store.impl;

import com.noblemaster.lib.text.translate.Translator;
import com.torteno.core.model.World;
import com.torteno.core.model.player.Stat;
import com.torteno.core.store.Endeavor;
import com.torteno.core.transfer.WorldIO;
import com.torteno.stub.net.Client;
import com.torteno.stub.net.NetAdapter;
import com.torteno.stub.net.NetMapper;
import com.torteno.stub.net.Server;

/**
 * A network game: the host plays a new skirmish world on its server, a joining player plays the
 * host's world. Network games are not saved.
 */
public final class Multiplayer extends Endeavor {

	private final boolean host;
	private Server server;
	private Client client;

	public Multiplayer(boolean host) {
		this.host = host;
	}

	/** Hosts or joins the game. */
	public final void initConnection(NetAdapter adapter, NetMapper mapper) throws Exception {
		if (host) {
			// The host's world is always read fresh from the map, never from a skirmish save.
			server = adapter.host(WorldIO.readWorld(Skirmish.MAP), mapper);
			client = server.join();
		}
		else {
			client = adapter.join();
		}
	}

	/** Leaves the game; the host also closes its server. */
	public final void exitConnection() {
		// The client is closed before the server; a joining player has no server, so only its
		// client is closed.
		client.close();
		if (server != null) {
			server.close();
		}
	}

	public final Client getClient() {
		return client;
	}

	/** The server when hosting, else null. */
	public final Server getServer() {
		return server;
	}

	@Override
	protected final String getMap() {
		// Serves the base class's restartWorld, which reads this map; getWorld here bypasses map
		// loading.
		return Skirmish.MAP;
	}

	/** The world of the connection. */
	@Override
	public final World getWorld() {
		return client.getWorld();
	}

	/** Network games are not saved. */
	@Override
	public final void persistWorld(World world) {
	}

	@Override
	public final String handleSuccess(Stat stat) {
		return Translator.getString("MultiplayerSuccess[i18n]: You have won the network game.");
	}

	@Override
	public final String handleFailure(Stat stat) {
		return Translator.getString("MultiplayerFailure[i18n]: You have lost the network game.");
	}

}
