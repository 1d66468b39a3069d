// Stand-in for the game's InventoryPane: there is no targeting reticle to show.
package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.items.Item;

public class InventoryPane {

	public static void useTargeting( Item item ) {
	}
}
