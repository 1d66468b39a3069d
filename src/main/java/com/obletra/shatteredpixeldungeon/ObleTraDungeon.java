/*
 * Starts the game from the command line: no argument gives local play with one hero, while "host"
 * and "join" set up a network transport through Multiplayer before the engine's run takes over
 * with the first scene. A host builds its two-hero game only after a guest has connected. A guest
 * builds nothing itself and opens the waiting scene instead. A bad argument, an unusable port or a
 * host transport that stops before anyone connects ends the process with exit code 1.
 */
package com.obletra.shatteredpixeldungeon;

import com.obletra.shatteredpixeldungeon.multiplayer.Multiplayer;
import com.obletra.shatteredpixeldungeon.multiplayer.MultiplayerWaitingScene;
import com.obletra.shatteredpixeldungeon.multiplayer.TcpMultiplayerTransport;
import com.obletra.shatteredpixeldungeon.multiplayer.TcpMultiplayerTransport.Address;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.Game;

/**
 * The game. With no argument it starts a local game of one hero; "host [PORT | RELAY:PORT#ROOM]"
 * hosts a game of two and "join ADDRESS" joins one. Scenes are switched with the engine's
 * switchScene.
 */
public class ObleTraDungeon extends Game {

	private static final String USAGE = "usage: [host [PORT | RELAY:PORT#ROOM] | join HOST[:PORT][#ROOM]]";

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			Dungeon.newGame(1);
			run(GameScene.class);
		} else if (args[0].equals("host") && args.length <= 2) {
			host(args.length == 2 ? args[1] : null);
		} else if (args[0].equals("join") && args.length == 2) {
			join(args[1]);
		} else {
			fail(USAGE);
		}
	}

	private static void host(String where) throws Exception {
		TcpMultiplayerTransport transport = null;
		Address relay = Address.parse(where);
		if (relay != null && relay.relay) {
			transport = TcpMultiplayerTransport.hostRelay(relay.host, relay.port, relay.room);
		} else {
			try {
				transport = TcpMultiplayerTransport.hostDirect(
						where == null ? SPDSettings.mpPort() : Integer.parseInt(where));
			} catch (IllegalArgumentException e) {
				// Integer.parseInt throws NumberFormatException, a kind of
				// IllegalArgumentException, so an address such as "example:1234" with no room
				// lands here. fail exits, so the null transport is never used.
				fail("not a port or RELAY:PORT#ROOM: " + where);
			}
		}
		// A port that cannot be bound has been reported already.
		if (!Multiplayer.startHostNetwork(transport)) System.exit(1);
		System.out.println("Hosting; waiting for the guest...");
		// Polls every 100 ms.
		while (!transport.isConnected()) {
			if (!transport.isRunning()) System.exit(1);
			Thread.sleep(100);
		}
		Dungeon.newGame(2);
		run(GameScene.class);
	}

	private static void join(String where) throws Exception {
		Address address = Address.parse(where);
		if (address == null) fail("not an address: " + where);
		Multiplayer.startGuestNetwork(TcpMultiplayerTransport.guest(address.host, address.port, address.room));
		run(MultiplayerWaitingScene.class);
	}

	private static void fail(String message) {
		System.err.println(message);
		System.exit(1);
	}

	public static void reportException(Throwable e) {
		System.err.println("error: " + e);
	}
}
