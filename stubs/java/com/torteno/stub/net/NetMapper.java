/*
 * Stand-in for the game's router port mapper (UPnP), which is not rebuilt: the loopback game is
 * reachable from this machine only, so no port is ever opened to the internet.
 */
package com.torteno.stub.net;

public final class NetMapper {

	/** Whether the game port is open to the internet: never. */
	public final boolean isOpen() {
		return false;
	}

}
