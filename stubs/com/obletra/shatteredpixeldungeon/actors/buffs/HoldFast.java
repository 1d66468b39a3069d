// Stand-in for the game's HoldFast buff: remembers the cell the hero held.
package com.obletra.shatteredpixeldungeon.actors.buffs;

public class HoldFast extends Buff {

	public int pos = -1;
}
