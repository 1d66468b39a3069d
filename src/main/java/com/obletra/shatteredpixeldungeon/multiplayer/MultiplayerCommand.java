/*
 * Holds one player command as a serialisable value. Factory methods fill the shared header (client
 * sequence, player index, turn token, type) plus the payload fields that type uses, and the other
 * fields keep their sentinels. storeInBundle writes only the payload fields that differ from their
 * sentinels, and restoreFromBundle maps absent keys back to the sentinel values, so a command
 * survives a round trip through a Bundle.
 */
package com.obletra.shatteredpixeldungeon.multiplayer;

import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

public class MultiplayerCommand implements Bundlable {

	public enum Type {
		CELL,
		WAIT,
		SEARCH,
		RESUME,
		USE_ITEM,
		USE_QUICKSLOT,
		SELECT_TARGET,
		SELECT_ITEM,
		CANCEL
	}

	public enum WaitMode {
		ONE_TURN,
		WAIT_OR_PICKUP,
		REST_UNTIL_INTERRUPTED
	}

	private static final String CLIENT_SEQUENCE = "client_sequence";
	private static final String PLAYER_ID = "player_id";
	private static final String TURN_TOKEN = "turn_token";
	private static final String TYPE = "type";
	private static final String CELL = "cell";
	private static final String WAIT_MODE = "wait_mode";
	private static final String ITEM_ID = "item_id";
	private static final String ACTION = "action";
	private static final String SLOT = "slot";

	/**
	 * Sentinels for an unset payload are -1 for cell and slot, 0 for itemId, and null for waitMode
	 * and action. playerId starts at -1, but it is always written.
	 */
	private long clientSequence;
	private int playerId = -1;
	private long turnToken;
	private Type type;
	private int cell = -1;
	private WaitMode waitMode;
	private long itemId;
	private String action;
	private int slot = -1;

	/**
	 * Lets code that rebuilds commands from bundles create an empty instance before
	 * restoreFromBundle fills it.
	 */
	public MultiplayerCommand() {
	}

	private MultiplayerCommand(long clientSequence, int playerId, long turnToken, Type type) {
		this.clientSequence = clientSequence;
		this.playerId = playerId;
		this.turnToken = turnToken;
		this.type = type;
	}

	public static MultiplayerCommand cell(long clientSequence, int playerId, long turnToken, int cell) {
		MultiplayerCommand command = new MultiplayerCommand(clientSequence, playerId, turnToken, Type.CELL);
		command.cell = cell;
		return command;
	}

	public static MultiplayerCommand target(long clientSequence, int playerId, long turnToken, int cell) {
		MultiplayerCommand command = new MultiplayerCommand(clientSequence, playerId, turnToken, Type.SELECT_TARGET);
		command.cell = cell;
		return command;
	}

	public static MultiplayerCommand wait(long clientSequence, int playerId, long turnToken, WaitMode mode) {
		MultiplayerCommand command = new MultiplayerCommand(clientSequence, playerId, turnToken, Type.WAIT);
		command.waitMode = mode;
		return command;
	}

	public static MultiplayerCommand simple(long clientSequence, int playerId, long turnToken, Type type) {
		return new MultiplayerCommand(clientSequence, playerId, turnToken, type);
	}

	/**
	 * Serves both USE_ITEM, which carries an action, and SELECT_ITEM, which passes null so no
	 * action key is written.
	 */
	public static MultiplayerCommand item(long clientSequence, int playerId, long turnToken, Type type, long itemId, String action) {
		MultiplayerCommand command = new MultiplayerCommand(clientSequence, playerId, turnToken, type);
		command.itemId = itemId;
		command.action = action;
		return command;
	}

	public static MultiplayerCommand quickslot(long clientSequence, int playerId, long turnToken, int slot) {
		MultiplayerCommand command = new MultiplayerCommand(clientSequence, playerId, turnToken, Type.USE_QUICKSLOT);
		command.slot = slot;
		return command;
	}

	public long clientSequence() {
		return clientSequence;
	}

	public int playerId() {
		return playerId;
	}

	public long turnToken() {
		return turnToken;
	}

	public Type type() {
		return type;
	}

	public int cell() {
		return cell;
	}

	public WaitMode waitMode() {
		return waitMode;
	}

	public long itemId() {
		return itemId;
	}

	public String action() {
		return action;
	}

	public int slot() {
		return slot;
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		// The header is written unconditionally. Payload fields are omitted at their sentinels,
		// which restore rebuilds for cell and slot by checking whether the key is present.
		bundle.put(CLIENT_SEQUENCE, clientSequence);
		bundle.put(PLAYER_ID, playerId);
		bundle.put(TURN_TOKEN, turnToken);
		if (type != null) bundle.put(TYPE, type.name());
		if (cell != -1) bundle.put(CELL, cell);
		if (waitMode != null) bundle.put(WAIT_MODE, waitMode.name());
		if (itemId != 0L) bundle.put(ITEM_ID, itemId);
		if (action != null) bundle.put(ACTION, action);
		if (slot != -1) bundle.put(SLOT, slot);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		clientSequence = bundle.getLong(CLIENT_SEQUENCE);
		playerId = bundle.getInt(PLAYER_ID);
		turnToken = bundle.getLong(TURN_TOKEN);
		// Checking for the key makes an omitted cell or slot come back as -1 rather than as
		// whatever getInt yields for a missing key.
		cell = bundle.contains(CELL) ? bundle.getInt(CELL) : -1;
		itemId = bundle.getLong(ITEM_ID);
		action = bundle.getString(ACTION);
		slot = bundle.contains(SLOT) ? bundle.getInt(SLOT) : -1;
		// A null or unrecognised name makes valueOf throw a RuntimeException, which is caught so
		// the field restores as null instead of failing the whole restore.
		try {
			type = Type.valueOf(bundle.getString(TYPE));
		} catch (RuntimeException e) {
			type = null;
		}
		// The wait-mode key is written only for WAIT commands, so for every other type this catch
		// is the normal path.
		try {
			waitMode = WaitMode.valueOf(bundle.getString(WAIT_MODE));
		} catch (RuntimeException e) {
			waitMode = null;
		}
	}
}
