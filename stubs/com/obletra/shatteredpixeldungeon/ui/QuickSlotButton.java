// Stand-in for the game's QuickSlotButton: there is no targeting reticle to show.
package com.obletra.shatteredpixeldungeon.ui;

public class QuickSlotButton {

	public static void useTargeting( int slot ) {
	}
}
