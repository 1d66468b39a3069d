// Stand-in for the game's Buff: an effect attached to a Char; it does nothing by itself here.
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.actors.Char;

public class Buff {

	// The target's buff of this class, attached first if it has none.
	public static <T extends Buff> T affect( Char target, Class<T> buffClass ) {
		for (Buff buff : target.buffs) {
			if (buffClass.isInstance( buff )) return buffClass.cast( buff );
		}
		try {
			T buff = buffClass.getDeclaredConstructor().newInstance();
			target.buffs.add( buff );
			return buff;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException( e );
		}
	}
}
