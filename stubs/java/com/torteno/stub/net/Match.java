/*
 * Stand-in for the game's network match record, which is not rebuilt: it only tells whether the
 * loopback game can be reached from outside, which it never can.
 */
package com.torteno.stub.net;

public final class Match {

	private final NetMapper mapper;

	Match(NetMapper mapper) {
		this.mapper = mapper;
	}

	/** Whether the game is reachable from the internet (port mapped or open). */
	public final boolean isExternalOpen() {
		return mapper.isOpen();
	}

}
