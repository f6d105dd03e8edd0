/*
 * Stand-in for the game's network server, which is not rebuilt: an in-process loopback server that
 * holds the host's world and the connected clients of this JVM; every client shares that world.
 */
package com.torteno.stub.net;

import java.util.ArrayList;
import java.util.List;

import com.noblemaster.lib.text.translate.Translator;
import com.torteno.core.model.World;
import com.torteno.core.model.player.Player;
import com.torteno.core.model.player.PlayerList;

public final class Server {

	/** Chat lines kept. */
	private static final int CHAT_LINES = 5;

	private final Match match;
	private final List<Client> clients = new ArrayList<Client>();
	private final List<String> chat = new ArrayList<String>();
	private World world;
	private int joins;
	private boolean open = true;

	Server(World world, Match match) {
		this.world = world;
		this.match = match;
	}

	/** Sets the world the game is played on. */
	public final void setup(World world) {
		this.world = world;
	}

	public final Match getMatch() {
		return match;
	}

	/** Connects a new client. */
	public final Client join() {
		Client client = new Client(this, "User " + (++joins));
		clients.add(client);
		tell(Translator.getString("ChatJoined[i18n]: {0} has joined the game.", client.getName()));
		return client;
	}

	/** Closes the server; its clients are no longer alive. */
	public final void close() {
		open = false;
	}

	final boolean isOpen() {
		return open;
	}

	final World getWorld() {
		return world;
	}

	final void leave(Client client) {
		if (clients.remove(client)) {
			tell(Translator.getString("ChatLeft[i18n]: {0} has left the game.", client.getName()));
		}
	}

	/** Hands the player to the client if no other client has it. */
	final Player take(int playerId) {
		Player player = world.getPlayers().find(playerId);
		for (int i = 0; i < clients.size(); i++) {
			if (clients.get(i).getPlayer() == player) {
				return null;
			}
		}
		return player;
	}

	/** The user name per player index, null where free. */
	final String[] usernames() {
		PlayerList players = world.getPlayers();
		String[] names = new String[players.size()];
		for (int i = 0; i < clients.size(); i++) {
			int index = players.indexOf(clients.get(i).getPlayer());
			if (index >= 0) {
				names[index] = clients.get(i).getName();
			}
		}
		return names;
	}

	final int connected() {
		return clients.size();
	}

	/** Whether every connected client is ready. */
	final boolean isReady() {
		for (int i = 0; i < clients.size(); i++) {
			if (!clients.get(i).isReady()) {
				return false;
			}
		}
		return true;
	}

	final String chat() {
		return String.join("\n", chat);
	}

	private void tell(String line) {
		chat.add(line);
		if (chat.size() > CHAT_LINES) {
			chat.remove(0);
		}
	}

}
