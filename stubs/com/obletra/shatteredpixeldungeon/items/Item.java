// Stand-in for the game's Item: something a hero carries, with an id and named actions.
package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

public class Item implements Bundlable {

	private static long nextId = 1;

	private long id = nextId++;
	// true for items whose action asks for a target cell
	public boolean usesTargeting;

	public long id() {
		return id;
	}

	public String name() {
		return getClass().getSimpleName().toLowerCase();
	}

	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = new ArrayList<>();
		if (defaultAction() != null) actions.add( defaultAction() );
		return actions;
	}

	public String defaultAction() {
		return null;
	}

	public void execute( Hero hero, String action ) {
	}

	@Override
	public void storeInBundle( Bundle bundle ) {
		bundle.put( "id", id );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		id = bundle.getLong( "id" );
	}
}
