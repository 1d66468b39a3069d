// Stand-in for the game's QuickSlot: a few slots that each hold one of a hero's items.
package com.obletra.shatteredpixeldungeon;

import com.obletra.shatteredpixeldungeon.items.Item;

public class QuickSlot {

	public static final int SIZE = 4;

	private final Item[] slots = new Item[SIZE];

	public void setSlot( int slot, Item item ) {
		slots[slot] = item;
	}

	public Item getItem( int slot ) {
		return slots[slot];
	}

	// an empty slot shows only its placeholder
	public boolean isPlaceholder( int slot ) {
		return slots[slot] == null;
	}
}
