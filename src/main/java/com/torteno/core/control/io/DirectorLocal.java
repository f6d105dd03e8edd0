/*
 * Binds Director to one world and player fixed at construction; a null player makes it a spectator
 * whose orders are all refused.
 */
package com.torteno.core.control.io;

import com.torteno.core.model.World;
import com.torteno.core.model.player.Player;

/**
 * Gives the orders of a player to the local world directly.
 */
public final strictfp class DirectorLocal extends Director {

	private final World world;
	private final Player player;

	public DirectorLocal(World world, Player player) {
		this.world = world;
		this.player = player;
	}

	@Override
	public final World getWorld() {
		return world;
	}

	@Override
	public final Player getPlayer() {
		return player;
	}

}
