// Stand-in for the game's Char: an actor with a cell, hit points and buffs.
package com.obletra.shatteredpixeldungeon.actors;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;

import java.util.ArrayList;

public abstract class Char extends Actor {

	public int pos;
	public int HT = 20;
	public int HP = HT;
	public final ArrayList<Buff> buffs = new ArrayList<>();

	public boolean isAlive() {
		return HP > 0;
	}
}
