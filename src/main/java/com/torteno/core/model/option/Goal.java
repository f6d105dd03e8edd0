/*
 * Base goal that ends the game on elimination or at a time limit. Subclasses call super.update and
 * then apply their own rules, and every path finishes through end, which sets ended and fills
 * victors. Once ended is true, update does nothing more, so the first rule to fire decides the
 * game.
 */
package com.torteno.core.model.option;

import java.io.Serializable;

import com.noblemaster.lib.text.translate.Translator;
import com.torteno.core.model.World;
import com.torteno.core.model.element.UnitList;
import com.torteno.core.model.player.Player;
import com.torteno.core.model.player.PlayerList;

/**
 * The goal of a game: it ends when at most one player or team is left, or at the time limit, when
 * the side holding most fixed units wins.
 */
public strictfp class Goal implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The time limit in seconds, 0 for none. */
	private final float timeLimit;

	private boolean ended;

	private final PlayerList victors;

	public Goal(float timeLimit) {
		this.timeLimit = timeLimit;
		this.victors = new PlayerList();
	}

	public final boolean isTimeLimit() {
		return timeLimit > 0;
	}

	public final float getTimeLimit() {
		return timeLimit;
	}

	public final boolean hasEnded() {
		return ended;
	}

	/** The winners once the goal has ended. */
	public final PlayerList getVictors() {
		return victors;
	}

	/** Returns the objective as told to the player. */
	public String getDescription(Player player) {
		if (isTimeLimit()) {
			return Translator.getString("GoalTime[i18n]: Hold the most buildings (bases, refineries, flags) after {0} minutes, or defeat all enemies.", String.valueOf((int)(timeLimit / 60)));
		}
		return Translator.getString("GoalLast[i18n]: Defeat all enemies.");
	}

	/** Checks whether the goal has ended and sets the victors. */
	public void update(World world) {
		PlayerList players = world.getPlayers();
		if (ended) {
			return;
		}
		// With at most one group alive, the first living player in list order is the winner and
		// end adds their living allies. If nobody is alive, winner stays null and victors ends up
		// empty.
		if (players.getAliveGroupCount() <= 1) {
			Player winner = null;
			for (int i = 0; i < players.size() && winner == null; i++) {
				if (players.get(i).isAlive()) {
					winner = players.get(i);
				}
			}
			end(world, winner);
		}
		else if (isTimeLimit() && world.getTime() >= timeLimit) {
			UnitList units = world.getUnits();
			Player winner = null;
			int most = -1;
			for (int i = 0; i < players.size(); i++) {
				Player player = players.get(i);
				int count = 0;
				for (int k = 0; k < units.size(); k++) {
					Player owner = units.get(k).getOwner();
					// A player's count includes every owned fixed unit whose owner is not that
					// player's enemy, so allied buildings count too. Neutral fixed units count for
					// nobody.
					if (units.get(k).isFixed() && owner != null && !player.isEnemy(owner)) {
						count++;
					}
				}
				// Only a strictly higher count takes the lead, so on a tie the earlier player in
				// the list wins. most starts at -1, so a living player with no buildings can still
				// win.
				if (player.isAlive() && count > most) {
					winner = player;
					most = count;
				}
			}
			end(world, winner);
		}
	}

	/** Ends the goal: the winner and its living allies are the victors; null for none. */
	protected final void end(World world, Player winner) {
		ended = true;
		victors.clear();
		PlayerList players = world.getPlayers();
		// Because the loop tests winner, a null winner ends the game with an empty victor list.
		for (int i = 0; i < players.size() && winner != null; i++) {
			if (players.get(i).isAlive() && !winner.isEnemy(players.get(i))) {
				victors.add(players.get(i));
			}
		}
	}

}
