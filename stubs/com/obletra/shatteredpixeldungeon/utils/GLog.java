// Stand-in for the game's log: prints each line and dispatches it on update.
package com.obletra.shatteredpixeldungeon.utils;

import com.watabou.utils.Signal;

public class GLog {

	public static final Signal<String> update = new Signal<>();

	public static void i( String text ) {
		System.out.println( text );
		update.dispatch( text );
	}
}
