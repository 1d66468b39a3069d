/*
 * Holds one host-side game event as a serialisable value: a type, an actor id, up to two cells and
 * optional log text, with unused fields left out of the Bundle. Moves use cellA for the start and
 * cellB for the destination, attacks put the target in cellA, deaths carry only the actor, and log
 * events carry only text.
 */
package com.obletra.shatteredpixeldungeon.multiplayer;

import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

public class MultiplayerEvent implements Bundlable {

	public enum Type {
		CHAR_MOVE,
		CHAR_ATTACK,
		CHAR_DIE,
		LOG
	}

	private static final String TYPE = "type";
	private static final String ACTOR_ID = "actor_id";
	private static final String CELL_A = "cell_a";
	private static final String CELL_B = "cell_b";
	private static final String TEXT = "text";

	private Type type;
	/**
	 * Starts at 0, but log events set it to -1. Store omits -1 and restore turns an absent key
	 * back into -1, so an actor id of 0 round-trips intact.
	 */
	private int actorId;
	private int cellA = -1;
	private int cellB = -1;
	private String text;

	public MultiplayerEvent() {
	}

	private MultiplayerEvent(Type type, int actorId, int cellA, int cellB, String text) {
		this.type = type;
		this.actorId = actorId;
		this.cellA = cellA;
		this.cellB = cellB;
		this.text = text;
	}

	public static MultiplayerEvent charMove(int actorId, int fromCell, int toCell) {
		return new MultiplayerEvent(Type.CHAR_MOVE, actorId, fromCell, toCell, null);
	}

	public static MultiplayerEvent charAttack(int actorId, int targetCell) {
		return new MultiplayerEvent(Type.CHAR_ATTACK, actorId, targetCell, -1, null);
	}

	public static MultiplayerEvent charDie(int actorId) {
		return new MultiplayerEvent(Type.CHAR_DIE, actorId, -1, -1, null);
	}

	public static MultiplayerEvent log(String text) {
		return new MultiplayerEvent(Type.LOG, -1, -1, -1, text);
	}

	public Type type() {
		return type;
	}

	public int actorId() {
		return actorId;
	}

	public int cellA() {
		return cellA;
	}

	public int cellB() {
		return cellB;
	}

	public String text() {
		return text;
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		if (type != null) bundle.put(TYPE, type.name());
		if (actorId != -1) bundle.put(ACTOR_ID, actorId);
		if (cellA != -1) bundle.put(CELL_A, cellA);
		if (cellB != -1) bundle.put(CELL_B, cellB);
		if (text != null) bundle.put(TEXT, text);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		actorId = bundle.contains(ACTOR_ID) ? bundle.getInt(ACTOR_ID) : -1;
		cellA = bundle.contains(CELL_A) ? bundle.getInt(CELL_A) : -1;
		cellB = bundle.contains(CELL_B) ? bundle.getInt(CELL_B) : -1;
		text = bundle.getString(TEXT);
		// An absent or unknown type name throws inside valueOf and restores as null.
		try {
			type = Type.valueOf(bundle.getString(TYPE));
		} catch (RuntimeException e) {
			type = null;
		}
	}
}
