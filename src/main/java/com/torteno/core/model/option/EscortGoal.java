/*
 * Adds an escort rule on top of the base goal, built with no time limit. update first lets Goal
 * check for elimination, then ends the game when the truck is destroyed or has arrived.
 */
package com.torteno.core.model.option;

import com.noblemaster.lib.text.translate.Translator;
import com.torteno.core.model.World;
import com.torteno.core.model.element.Unit;
import com.torteno.core.model.player.Player;
import com.torteno.core.model.player.PlayerList;
import com.torteno.core.model.terrain.Location;

/**
 * The truck must reach the target location; losing the truck loses.
 */
public final strictfp class EscortGoal extends Goal {

	private static final long serialVersionUID = 1L;

	private final Unit truck;

	private final Location target;

	public EscortGoal(Unit truck, Location target) {
		super(0);
		this.truck = truck;
		this.target = target;
	}

	/** Where the truck must go. */
	public final Location getTarget() {
		return target;
	}

	@Override
	public final String getDescription(Player player) {
		return Translator.getString("GoalEscort[i18n]: Escort the truck to its destination.");
	}

	@Override
	public final void update(World world) {
		super.update(world);
		if (hasEnded()) {
			return;
		}
		if (truck.isDestroyed()) {
			PlayerList players = world.getPlayers();
			for (int i = 0; i < players.size(); i++) {
				// If the truck is destroyed, the first living enemy of its owner in player order
				// wins, and end adds that player's living allies. If there is no such enemy, the
				// game ends with no victors.
				if (players.get(i).isAlive() && players.get(i).isEnemy(truck.getOwner())) {
					end(world, players.get(i));
					return;
				}
			}
			end(world, null);
		}
		else if (truck.getPosition().distance(target) < 1f) {
			end(world, truck.getOwner());
		}
	}

}
