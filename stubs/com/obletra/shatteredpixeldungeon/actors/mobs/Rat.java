// Stand-in for the game's rat: a passive mob that spends its turns and can be killed.
package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.multiplayer.Multiplayer;
import com.obletra.shatteredpixeldungeon.utils.GLog;

public class Rat extends Char {

	{
		HT = HP = 6;
	}

	@Override
	protected boolean act() {
		next();
		return true;
	}

	public void damage( int amount ) {
		HP -= amount;
		if (!isAlive()) {
			Multiplayer.recordCharDie( id() );
			Actor.remove( this );
			GLog.i( "The rat dies." );
		}
	}
}
