// Stand-in for the game's level: a room of 7 by 7 cells walled round, one heap and one rat.
package com.obletra.shatteredpixeldungeon.levels;

import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.Potion;

import java.util.HashMap;

public class Level {

	public static final int WIDTH = 7;

	// the first hero's cell; the others start to its right
	public final int entrance = WIDTH + 1;
	// the item lying on each cell that has one
	public final HashMap<Integer, Item> heaps = new HashMap<>();
	public final Rat rat = new Rat();

	public Level() {
		heaps.put( 3 * WIDTH + 3, new Potion() );
		rat.pos = 5 * WIDTH + 5;
	}

	public int length() {
		return WIDTH * WIDTH;
	}

	public boolean solid( int cell ) {
		int x = cell % WIDTH, y = cell / WIDTH;
		return cell < 0 || cell >= length() || x == 0 || y == 0 || x == WIDTH - 1 || y == WIDTH - 1;
	}

	public boolean adjacent( int a, int b ) {
		return Math.abs( a % WIDTH - b % WIDTH ) <= 1 && Math.abs( a / WIDTH - b / WIDTH ) <= 1;
	}

	// the next cell on a straight or diagonal line from one cell toward another
	public int stepToward( int from, int to ) {
		return from + Integer.signum( to % WIDTH - from % WIDTH )
				+ WIDTH * Integer.signum( to / WIDTH - from / WIDTH );
	}
}
