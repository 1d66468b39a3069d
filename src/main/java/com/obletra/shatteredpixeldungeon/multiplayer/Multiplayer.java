/*
 * Static hub for the multiplayer layer. It tracks whether this process is local, host or guest,
 * holds the active MultiplayerSession and forwards hero, command and snapshot calls to it. Each
 * local submit method stamps its command with the current hero's player index, a per-player
 * sequence number and the session's turn token before enqueueing it. On the host it also buffers
 * game events until takeEvents drains them, and on a guest it exposes the session's pending
 * snapshot and events. Starting or leaving a network closes the previous session's network, swaps
 * in a new session and resets it.
 */
package com.obletra.shatteredpixeldungeon.multiplayer;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

/** Client role plus authoritative session facade; networked roles exchange commands over TCP. */
public final class Multiplayer {

	public enum Role { LOCAL, HOST, GUEST }

	private Multiplayer() {}

	private static Role role = Role.LOCAL;
	/**
	 * Starts as loopback in the LOCAL role. Only startHostNetwork, startGuestNetwork and
	 * leaveNetwork replace it, and each does so together with the matching role change.
	 */
	private static MultiplayerSession session = new LoopbackMultiplayerSession();
	public static final int GUEST_PLAYER = 1;

	/**
	 * Holds one sequence counter per player index, so only indices 0 and 1 can submit.
	 * nextSequence pre-increments, so the first command a player sends carries 1.
	 */
	private static final long[] clientSequences = new long[2];
	private static final ArrayList<MultiplayerEvent> eventBuffer = new ArrayList<>();
	/**
	 * Caps the buffer: once 512 events are waiting, every record call drops its event silently
	 * until takeEvents, clearEvents or reset empties the buffer.
	 */
	private static final int MAX_EVENTS = 512;

	public static Role role() {
		return role;
	}

	public static boolean isGuest() {
		return role == Role.GUEST;
	}

	public static boolean isNetworked() {
		return role != Role.LOCAL;
	}

	public static int localPlayer() {
		return role == Role.GUEST ? GUEST_PLAYER : 0;
	}

	public static boolean isRecordingEvents() {
		return role == Role.HOST;
	}

	public static void recordCharMove(int actorId, int from, int to) {
		if (!isRecordingEvents()) return;
		// Every access to the buffer goes through this lock, so a record call and a drain never
		// interleave.
		synchronized (eventBuffer) {
			if (eventBuffer.size() < MAX_EVENTS) {
				eventBuffer.add(MultiplayerEvent.charMove(actorId, from, to));
			}
		}
	}

	public static void recordCharAttack(int actorId, int targetCell) {
		if (!isRecordingEvents()) return;
		synchronized (eventBuffer) {
			if (eventBuffer.size() < MAX_EVENTS) {
				eventBuffer.add(MultiplayerEvent.charAttack(actorId, targetCell));
			}
		}
	}

	public static void recordCharDie(int actorId) {
		if (!isRecordingEvents()) return;
		synchronized (eventBuffer) {
			if (eventBuffer.size() < MAX_EVENTS) {
				eventBuffer.add(MultiplayerEvent.charDie(actorId));
			}
		}
	}

	public static void recordLog(String text) {
		if (!isRecordingEvents()) return;
		synchronized (eventBuffer) {
			if (eventBuffer.size() < MAX_EVENTS) {
				eventBuffer.add(MultiplayerEvent.log(text));
			}
		}
	}

	public static ArrayList<MultiplayerEvent> takeEvents() {
		synchronized (eventBuffer) {
			// Copying and clearing under one lock means each event is returned by exactly one
			// drain, and none recorded between the two steps is lost.
			ArrayList<MultiplayerEvent> out = new ArrayList<>(eventBuffer);
			eventBuffer.clear();
			return out;
		}
	}

	public static void clearEvents() {
		synchronized (eventBuffer) {
			eventBuffer.clear();
		}
	}

	/**
	 * Zeroes the sequence counters, empties the event buffer and resets the current session, but
	 * keeps the role and the session object.
	 */
	public static void reset() {
		for (int i = 0; i < clientSequences.length; i++) {
			clientSequences[i] = 0L;
		}
		synchronized (eventBuffer) {
			eventBuffer.clear();
		}
		session.reset();
	}

	public static boolean startHostNetwork(TcpMultiplayerTransport network) {
		// A host needs a transport that is already running, while a guest's transport only has to
		// be non-null. On rejection it returns false and leaves the role and session as they were.
		if (network == null || !network.isRunning()) return false;
		// Closes any network held by the old session before the reference to it is replaced.
		closeNetwork();
		role = Role.HOST;
		session = new HostNetworkSession(network);
		session.reset();
		return true;
	}

	public static boolean startGuestNetwork(TcpMultiplayerTransport network) {
		if (network == null) return false;
		closeNetwork();
		role = Role.GUEST;
		session = new GuestSession(network);
		session.reset();
		return true;
	}

	public static void leaveNetwork() {
		if (role == Role.LOCAL) return;
		closeNetwork();
		role = Role.LOCAL;
		session = new LoopbackMultiplayerSession();
		session.reset();
	}

	private static void closeNetwork() {
		if (session instanceof HostNetworkSession) {
			((HostNetworkSession) session).closeNetwork();
		}
		if (session instanceof GuestSession) {
			((GuestSession) session).closeNetwork();
		}
	}

	public static boolean networkConnected() {
		if (session instanceof HostNetworkSession) {
			return ((HostNetworkSession) session).networkRunning();
		}
		if (session instanceof GuestSession) {
			return ((GuestSession) session).networkRunning();
		}
		// Loopback play has no connection to lose, so it always reports connected.
		return true;
	}

	public static void onHeroWaiting(Hero hero) {
		session.onHeroWaiting(hero);
	}

	public static void onHeroReleased(Hero hero) {
		session.onHeroReleased(hero);
	}

	public static void pumpCommands() {
		session.pumpCommands();
	}

	public static boolean canSubmitCurrentHero() {
		return session.canSubmitCurrentHero();
	}

	public static boolean hasPendingCellTarget() {
		return session.hasPendingCellTarget();
	}

	public static boolean hasPendingItemTarget() {
		return session.hasPendingItemTarget();
	}

	public static boolean submitCell(int cell) {
		// currentPlayer returns -1 when the session refuses the current hero or the hero is not in
		// Dungeon.heroes, and the && then skips both the sequence increment and the enqueue. Once
		// past that check the sequence number is consumed even if enqueue returns false.
		int player = currentPlayer();
		return player >= 0 && session.enqueue(MultiplayerCommand.cell(
				nextSequence(player), player, session.turnToken(), cell));
	}

	public static boolean submitTarget(int cell) {
		int player = currentPlayer();
		return player >= 0 && session.enqueue(MultiplayerCommand.target(
				nextSequence(player), player, session.turnToken(), cell));
	}

	public static boolean submitWait(MultiplayerCommand.WaitMode mode) {
		int player = currentPlayer();
		return player >= 0 && session.enqueue(MultiplayerCommand.wait(
				nextSequence(player), player, session.turnToken(), mode));
	}

	public static boolean submitSearch() {
		return submitSimple(MultiplayerCommand.Type.SEARCH);
	}

	public static boolean submitResume() {
		return submitSimple(MultiplayerCommand.Type.RESUME);
	}

	public static boolean submitCancel() {
		return submitSimple(MultiplayerCommand.Type.CANCEL);
	}

	public static boolean submitItem(Item item, String action) {
		int player = currentPlayer();
		// currentPlayer has already run before the null checks, but the sequence is only bumped
		// once all three checks pass.
		return item != null && action != null && player >= 0 && session.enqueue(
				MultiplayerCommand.item(nextSequence(player), player, session.turnToken(),
						MultiplayerCommand.Type.USE_ITEM, item.id(), action));
	}

	public static boolean submitQuickslot(int slot) {
		int player = currentPlayer();
		return player >= 0 && session.enqueue(MultiplayerCommand.quickslot(
				nextSequence(player), player, session.turnToken(), slot));
	}

	public static boolean submitItemSelection(Item item) {
		int player = currentPlayer();
		return item != null && player >= 0 && session.enqueue(MultiplayerCommand.item(
				nextSequence(player), player, session.turnToken(),
				MultiplayerCommand.Type.SELECT_ITEM, item.id(), null));
	}

	private static boolean submitSimple(MultiplayerCommand.Type type) {
		int player = currentPlayer();
		return player >= 0 && session.enqueue(MultiplayerCommand.simple(
				nextSequence(player), player, session.turnToken(), type));
	}

	/**
	 * Decodes a raw command and hands it to whichever session is active, with no role check here,
	 * so the session's enqueue decides whether it is accepted.
	 */
	public static boolean receiveCommand(byte[] data) {
		return session.enqueue(MultiplayerCodec.decodeCommand(data));
	}

	private static long nextSequence(int player) {
		return ++clientSequences[player];
	}

	private static int currentPlayer() {
		if (!session.canSubmitCurrentHero()) return -1;
		// Example: with Dungeon.heroes holding the host hero then the guest hero, and the guest
		// hero current, this returns 1.
		return Dungeon.heroes.indexOf(Dungeon.hero);
	}

	public static boolean hasPendingSnapshot() {
		return session instanceof GuestSession
				&& ((GuestSession) session).peekPendingSnapshot() != null;
	}

	public static ArrayList<MultiplayerEvent> pendingEvents() {
		return session instanceof GuestSession
				? ((GuestSession) session).peekPendingEvents()
				: new ArrayList<>();
	}

	public static boolean applyPendingSnapshot() {
		if (!(session instanceof GuestSession)) return false;
		GuestSession guest = (GuestSession) session;
		Bundle bundle = guest.peekPendingSnapshot();
		if (bundle == null) return false;
		// The snapshot is removed from the session whether or not applying it worked, so a bad
		// snapshot is dropped rather than retried.
		boolean ok = Dungeon.applyAuthoritativeSnapshot(bundle);
		guest.takePendingSnapshot();
		return ok;
	}

	public static Item findItem(Hero hero, long id) {
		// An id of 0 means no item, matching the itemId a command keeps when none was set. Only
		// the given hero's belongings are searched.
		if (hero == null || id == 0L) return null;
		for (Item item : hero.belongings) {
			if (item.id() == id) return item;
		}
		return null;
	}

	public static long acceptedSequence() {
		return session.acceptedSequence();
	}

	public static int waitingPlayer() {
		return session.waitingPlayer();
	}

	public static long turnToken() {
		return session.turnToken();
	}

	public static byte[] pollSnapshot() {
		return session.pollSnapshot();
	}
}
