/*
 * Lists four difficulty levels for computer players, declared from easiest to hardest.
 */
package com.torteno.core.model.player;

/**
 * The difficulty of a computer player.
 */
public enum Difficulty {
	EASY, NORMAL, HARD, EXTREME;
}
