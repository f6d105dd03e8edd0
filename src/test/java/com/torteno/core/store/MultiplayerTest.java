/*
 * Runs a host and a guest over one shared NetAdapter in the same process. It checks that an order
 * given through the guest's DirectorAction moves its unit once the game runs. setUp connects both,
 * and tearDown closes the guest first, then the host. play() makes both ready and lets the guest
 * sync until the first income event arrives.
 */
package com.torteno.core.store;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.torteno.core.Headless;
import com.torteno.core.control.io.DirectorAction;
import com.torteno.core.model.World;
import com.torteno.core.model.WorldListener;
import com.torteno.core.model.element.Unit;
import com.torteno.core.model.player.Player;
import com.torteno.core.store.impl.Multiplayer;
import com.torteno.stub.net.NetAdapter;
import com.torteno.stub.net.NetMapper;

class MultiplayerTest {

	private final NetAdapter adapter = new NetAdapter();
	private final Multiplayer host = new Multiplayer(true), guest = new Multiplayer(false);
	/**
	 * Counted by the listener's handleIncome and used by play() to stop syncing.
	 */
	private int incomes;

	private final WorldListener listener = new WorldListener() {
		public void handlePlayerEliminated(Player player) {}
		public void handleUnitConstructed(Unit unit) {}
		public void handleUnitCaptured(Unit unit) {}
		public void handleUnitDestroyed(Unit unit, Player attacker, Player previousOwner) {}
		public void handleUnitAttacked(Unit unit, Player attacker) {}
		public void handleProjectile(Unit unit) {}
		public void handleFlagTaken(Player player) {}
		public void handleFlagLost(Player player) {}
		public void handleIncome() {
			incomes++;
		}
	};

	@BeforeEach
	void setUp() throws Exception {
		Headless.init();
		host.initConnection(adapter, new NetMapper());
		guest.initConnection(adapter, new NetMapper());
	}

	@AfterEach
	void tearDown() {
		guest.exitConnection();
		host.exitConnection();
	}

	/** Both take a nation and are ready, then the guest syncs until the first income. */
	private void play() {
		host.getClient().send(0);
		host.getClient().send(true);
		// Before the guest is ready, sync returns false.
		assertFalse(guest.getClient().sync(listener));
		guest.getClient().send(true);
		// Up to 3000 syncs, each of which must succeed, stopping at the first income.
		for (int i = 0; i < 3000 && incomes == 0; i++) {
			assertTrue(guest.getClient().sync(listener));
		}
	}

	@Test
	void directorAction() {
		DirectorAction director = new DirectorAction(guest.getClient());
		assertNull(director.getPlayer());
		guest.getClient().send(1);
		World world = guest.getWorld();
		Unit unit = null;
		for (int i = 0; i < world.getUnits().size() && unit == null; i++) {
			Unit u = world.getUnits().get(i);
			// unit stays null until the first own, non-fixed Infantry, which ends the loop.
			unit = u.getOwner() == director.getPlayer() && !u.isFixed() && u.getType().getName().equals("Infantry") ? u : null;
		}
		float x = unit.getPosition().getX();
		assertTrue(director.enterTarget(unit, x + 2f, unit.getPosition().getY()));
		play();
		// The target lay 2 to the right, so moving more than 1 shows the unit walked under the
		// synced game.
		assertTrue(unit.getPosition().getX() > x + 1f);
	}

}
