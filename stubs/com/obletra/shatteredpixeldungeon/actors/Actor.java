// Stand-in for the game's Actor: turns go round the added actors in order. An actor whose act()
// returns false is waiting for input and is asked again on the next process().
package com.obletra.shatteredpixeldungeon.actors;

import java.util.ArrayList;

public abstract class Actor {

	private static int nextId = 1;
	private static final ArrayList<Actor> all = new ArrayList<>();
	private static Actor current;

	protected int id = nextId++;

	public int id() {
		return id;
	}

	// false while the actor waits for input; true once its turn is spent
	protected abstract boolean act();

	// Ends this actor's turn if it is the current one.
	public void next() {
		if (current == this) current = null;
	}

	public static boolean isCurrent( Actor actor ) {
		return actor != null && current == actor;
	}

	public static void add( Actor actor ) {
		all.add( actor );
	}

	public static void remove( Actor actor ) {
		all.remove( actor );
		actor.next();
	}

	public static void clear() {
		all.clear();
		current = null;
	}

	// Runs turns until an actor waits for input, at most one round.
	public static void process() {
		for (int i = 0; i <= all.size(); i++) {
			if (current == null) {
				if (all.isEmpty()) return;
				current = all.remove( 0 );
				all.add( current );
			}
			if (!current.act()) return;
		}
	}
}
