/*
 * Enumerates eight fixed teams, ALPHA through HOTEL, in declaration order.
 */
package com.torteno.core.model.player;

/**
 * The teams players can be in. Players of the same team are allies.
 */
public enum Team {
	ALPHA, BRAVO, CHARLIE, DELTA, ECHO, FOXTROT, GOLF, HOTEL;
}
