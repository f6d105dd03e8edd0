package com.torteno.core.model.player;

/**
 * Enumeration for the player type of a player: HUMAN for a human player, and one AI type
 * per difficulty.
 */
public enum PlayerType {
	
	/**
	 * All AI types share one display name and differ only by difficulty.
	 */
	HUMAN("Human[i18n]: Human", null),
	AI_EASY("AI[i18n]: AI", Difficulty.EASY),
	AI_NORMAL("AI[i18n]: AI", Difficulty.NORMAL),
	AI_HARD("AI[i18n]: AI", Difficulty.HARD),
	AI_EXTREME("AI[i18n]: AI", Difficulty.EXTREME);
	
	/** The name of this player type. */
	private String name;
	
	/** The underlying difficulty. Null for a human player. */
	private Difficulty difficulty;
	
	private PlayerType(String name, Difficulty difficulty) {
		this.name = name;
		this.difficulty = difficulty;
	}
	
	/** Returns the name of this player type. */
	public final String getName() {
		return name;
	}
	
	/** Returns the difficulty. Null for a player type of a human. */
	public final Difficulty getDifficulty() {
		return difficulty;
	}
	
	/**
	 * Converts a difficulty to the equal player type. Returns null if no equal
	 * player type exists.
	 */
	public final static PlayerType parse(Difficulty difficulty) {
		// Difficulties are compared by identity and the first match wins. parse(null) returns
		// HUMAN, because HUMAN's difficulty is null. A difficulty with no matching constant gives
		// null.
		for (int i = 0; i < values().length; i++) {
			if (values()[i].getDifficulty() == difficulty) {
				return values()[i];
			}
		}
		return null;
	}
	
	@Override
	public final String toString() {
		return name;
	}
	
}
