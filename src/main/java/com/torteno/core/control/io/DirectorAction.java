/*
 * Adapts Director to a network Client: the world and the player are read from the client on every
 * call, so orders follow whatever the client currently holds.
 */
package com.torteno.core.control.io;

import com.torteno.core.model.World;
import com.torteno.core.model.player.Player;
import com.torteno.stub.net.Client;

/**
 * Gives the orders of the multiplayer client's player. The loopback connection shares the host's
 * world, so orders apply to it directly; until a nation is taken the player is null.
 */
public final strictfp class DirectorAction extends Director {

	private final Client client;

	public DirectorAction(Client client) {
		this.client = client;
	}

	@Override
	public final World getWorld() {
		return client.getWorld();
	}

	@Override
	public final Player getPlayer() {
		return client.getPlayer();
	}

}
