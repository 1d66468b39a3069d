// Stand-in for the game's hero: steps one cell a turn toward a tapped cell, attacks the rat next
// to it, picks up the heap on its cell, rests and searches. Each of these spends the turn.
package com.obletra.shatteredpixeldungeon.actors.hero;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.multiplayer.Multiplayer;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

public class Hero extends Char implements Bundlable {

	public final ArrayList<Item> belongings = new ArrayList<>();
	public boolean ready;
	public boolean resting;
	public boolean waitOrPickup;
	// the cell of the walk in progress, and of the last walk left unfinished
	public Integer curAction;
	public Integer lastAction;

	private String heroClass;
	private Talent talent;

	public Hero() {
	}

	public Hero( String heroClass, Talent talent ) {
		this.heroClass = heroClass;
		this.talent = talent;
	}

	public String className() {
		return heroClass;
	}

	public boolean hasTalent( Talent talent ) {
		return this.talent == talent;
	}

	// there is no grass to trample here
	public boolean canSelfTrample() {
		return false;
	}

	@Override
	protected boolean act() {
		if (resting && HP < HT) {
			HP++;
			spend();
			return true;
		}
		resting = false;
		ready = true;
		Dungeon.hero = this;
		Multiplayer.onHeroWaiting( this );
		return false;
	}

	public void spend() {
		ready = false;
		Multiplayer.onHeroReleased( this );
		next();
	}

	public boolean handle( int cell ) {
		Level level = Dungeon.level;
		if (level.solid( cell ) || cell == pos && level.heaps.get( pos ) == null) return false;
		if (cell == pos) {
			Item item = level.heaps.remove( pos );
			belongings.add( item );
			GLog.i( heroClass + " picks up " + item.name() + "." );
			spend();
			return true;
		}
		Rat rat = level.rat;
		if (rat.isAlive() && cell == rat.pos && level.adjacent( pos, cell )) {
			GLog.i( heroClass + " hits the rat." );
			Multiplayer.recordCharAttack( id(), cell );
			rat.damage( 3 );
			spend();
			return true;
		}
		curAction = cell;
		return step();
	}

	public void resume() {
		curAction = lastAction;
		if (!step()) spend();
	}

	private boolean step() {
		Level level = Dungeon.level;
		int target = curAction;
		int to = level.stepToward( pos, target );
		if (level.rat.isAlive() && level.rat.pos == to) return false;
		for (Hero other : Dungeon.heroes) {
			if (other.pos == to) return false;
		}
		Multiplayer.recordCharMove( id(), pos, to );
		pos = to;
		lastAction = to == target ? null : target;
		curAction = null;
		spend();
		return true;
	}

	public void rest( boolean tillHealthy ) {
		resting = tillHealthy;
		spend();
	}

	/**
	 * A search here only logs and reveals nothing, unlike the game's Hero, whose search looks for
	 * hidden cells near the hero and returns whether it found any.
	 */
	public void search( boolean intentional ) {
		GLog.i( heroClass + " searches and finds nothing." );
		spend();
	}

	@Override
	public void storeInBundle( Bundle bundle ) {
		bundle.put( "id", id );
		bundle.put( "class", heroClass );
		bundle.put( "pos", pos );
		bundle.put( "HP", HP );
		bundle.put( "HT", HT );
		bundle.put( "items", belongings );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		id = bundle.getInt( "id" );
		heroClass = bundle.getString( "class" );
		pos = bundle.getInt( "pos" );
		HP = bundle.getInt( "HP" );
		HT = bundle.getInt( "HT" );
		for (Bundlable item : bundle.getCollection( "items" )) belongings.add( (Item)item );
	}
}
