/*
 * Stand-in for the game's network server and connection, which is not rebuilt: an in-process
 * loopback. A host registers its server in this JVM and a joining client connects to it; no
 * address is used and nothing leaves this machine.
 */
package com.torteno.stub.net;

import java.io.IOException;

import com.torteno.core.model.World;

public final class NetAdapter {

	/** The server hosted in this JVM, null for none. */
	private static Server hosted;

	/** Hosts the world on a new server. */
	public final Server host(World world, NetMapper mapper) {
		hosted = new Server(world, new Match(mapper));
		return hosted;
	}

	/** Joins the hosted game; throws when nobody hosts one. */
	public final Client join() throws IOException {
		if (hosted == null || !hosted.isOpen()) {
			throw new IOException("No game is hosted on this computer: start a host first, then join it.");
		}
		return hosted.join();
	}

}
