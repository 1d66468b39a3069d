/*
 * Runs a host and a guest over TCP in one process. The host side goes through Multiplayer and the
 * static Dungeon, and the guest side through a GuestSession on a second transport. Both sides
 * advance only when frames() pumps them, and the guest learns of each turn from the snapshots it
 * takes. Two tests check the transport alone: a direct host dropping a handshake of another
 * protocol version, and a relay pairing only peers that name the same room.
 */
package com.obletra.shatteredpixeldungeon.multiplayer;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;
import org.junit.After;
import org.junit.Test;
import relay.RelayServer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;

public class NetworkPlayTest {

	private GuestSession guest;
	private long guestSequence;

	@After
	public void leave() {
		Multiplayer.leaveNetwork();
		if (guest != null) guest.closeNetwork();
	}

	/**
	 * Binds port 0 to get a port the system reports as free, then closes it so a transport can
	 * listen there.
	 */
	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	// Runs host and guest frames until done, for at most five seconds.
	private void frames(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Multiplayer.pumpCommands();
			Actor.process();
			guest.pumpCommands();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	// Waits for a snapshot in which the given player is waiting, and takes it.
	private Bundle snapshotWaitingOn(int player) throws InterruptedException {
		frames(() -> guest.peekPendingSnapshot() != null
				&& guest.peekPendingSnapshot().getInt("waiting_player") == player);
		Bundle snapshot = guest.peekPendingSnapshot();
		guest.takePendingSnapshot();
		return snapshot;
	}

	private boolean guestSends(MultiplayerCommand.Type type, int cell, long item, String action) {
		// Each command gets a new, higher sequence, even after a refusal, so it always stays above
		// any sequence the host has accepted.
		long sequence = ++guestSequence;
		MultiplayerCommand command = type == MultiplayerCommand.Type.CELL
				? MultiplayerCommand.cell(sequence, 1, guest.turnToken(), cell)
				: MultiplayerCommand.item(sequence, 1, guest.turnToken(), type, item, action);
		return guest.enqueue(command);
	}

	@Test
	public void hostAndGuestTakeTurnsOverADirectConnection() throws Exception {
		int port = freePort();
		TcpMultiplayerTransport host = TcpMultiplayerTransport.hostDirect(port);
		assertTrue(Multiplayer.startHostNetwork(host));
		guest = new GuestSession(TcpMultiplayerTransport.guest("localhost", port, 0));
		frames(() -> host.isConnected() && guest.networkConnected());
		Dungeon.newGame(2);
		Hero knight = Dungeon.heroes.get(0), ranger = Dungeon.heroes.get(1);

		// newGame runs no actors, so these frames let the knight act and wait for input.
		frames(() -> Multiplayer.waitingPlayer() == 0);
		assertTrue(Multiplayer.submitCell(knight.pos + Level.WIDTH));
		snapshotWaitingOn(1);
		assertTrue(guest.canSubmitCurrentHero());
		assertFalse("player 1 plays only from the guest", Multiplayer.submitCell(knight.pos + 1));

		GLog.i("The host says hello.");
		int from = ranger.pos;
		assertTrue(guestSends(MultiplayerCommand.Type.CELL, from + Level.WIDTH, 0, null));
		// Once a command is queued, the guest cannot submit again until a snapshot comes back.
		assertFalse(guest.canSubmitCurrentHero());
		snapshotWaitingOn(0);
		assertEquals(from + Level.WIDTH, ranger.pos);
		boolean moved = false, logged = false;
		// The snapshot's events carry the ranger's move with both cells, and the host's log line,
		// which the host recorded while hosting.
		for (MultiplayerEvent event : guest.peekPendingEvents()) {
			moved |= event.type() == MultiplayerEvent.Type.CHAR_MOVE && event.actorId() == ranger.id()
					&& event.cellA() == from && event.cellB() == ranger.pos;
			logged |= event.type() == MultiplayerEvent.Type.LOG && event.text().equals("The host says hello.");
		}
		assertTrue(moved && logged);

		assertTrue(Multiplayer.submitSearch());
		long token = snapshotWaitingOn(1).getLong("turn_token");
		// Cell 0 is a wall, so the command is refused. The host still answers with a snapshot that
		// keeps the same token, which frees the guest to submit again.
		assertTrue(guestSends(MultiplayerCommand.Type.CELL, 0, 0, null));
		assertEquals("a refused command is answered", token, snapshotWaitingOn(1).getLong("turn_token"));
		assertTrue(guest.canSubmitCurrentHero());

		// Zapping the wand opens a cell selector without spending the turn, so player 1 is still
		// the one waiting.
		assertTrue(guestSends(MultiplayerCommand.Type.USE_ITEM, -1, ranger.belongings.get(1).id(), "ZAP"));
		assertTrue(snapshotWaitingOn(1).getBoolean("pending_cell"));
		assertTrue(guest.canSubmitCurrentHero());
		assertTrue(guest.hasPendingCellTarget());
	}

	@Test
	public void directHostDropsAPeerOfAnotherProtocolVersion() throws Exception {
		int port = freePort();
		TcpMultiplayerTransport host = TcpMultiplayerTransport.hostDirect(port);
		try (Socket peer = new Socket("localhost", port)) {
			DataOutputStream out = new DataOutputStream(peer.getOutputStream());
			// The handshake is a guest's, but with a protocol version one higher than the host's.
			out.writeByte(TcpMultiplayerTransport.ROLE_GUEST);
			out.writeByte(TcpMultiplayerTransport.PROTOCOL_VERSION + 1);
			out.writeLong(0);
			out.writeInt(1);
			out.writeByte(7);
			out.flush();
			InputStream in = peer.getInputStream();
			// readNBytes stops only at 64 bytes or at end of stream. Getting just the host's
			// handshake therefore shows that the host closed the connection after sending it.
			assertEquals(TcpMultiplayerTransport.HANDSHAKE_SIZE, in.readNBytes(64).length);
			assertFalse(host.isConnected());
			assertNull(host.poll());
		} finally {
			host.close();
		}
	}

	@Test(timeout = 10000)
	public void relayPairsAHostWithAGuestOfTheSameRoomOnly() throws Exception {
		ServerSocket server = new ServerSocket(0);
		new Thread(() -> {
			try {
				RelayServer.serve(server);
			} catch (IOException ignored) {
			}
		}).start();
		int port = server.getLocalPort();
		// The host and the guest share room 7. The stranger's room 8 has no host, so nothing
		// reaches it.
		TcpMultiplayerTransport host = TcpMultiplayerTransport.hostRelay("localhost", port, 7);
		TcpMultiplayerTransport stranger = TcpMultiplayerTransport.guest("localhost", port, 8);
		TcpMultiplayerTransport guest = TcpMultiplayerTransport.guest("localhost", port, 7);
		try {
			while (!host.isConnected() || !guest.isConnected() || !stranger.isConnected()) Thread.sleep(10);
			assertTrue(host.send(new byte[] { 1, 2 }));
			assertTrue(guest.send(new byte[] { 3 }));
			byte[] toGuest = null, toHost = null;
			for (int i = 0; i < 500 && (toGuest == null || toHost == null); i++) {
				if (toGuest == null) toGuest = guest.poll();
				if (toHost == null) toHost = host.poll();
				Thread.sleep(10);
			}
			assertArrayEquals(new byte[] { 1, 2 }, toGuest);
			assertArrayEquals(new byte[] { 3 }, toHost);
			assertNull(stranger.poll());
		} finally {
			host.close();
			guest.close();
			stranger.close();
			server.close();
		}
	}
}
