// Stand-in for the game's title screen: here it ends the program.
package com.obletra.shatteredpixeldungeon.scenes;

public class TitleScene extends PixelScene {

	@Override
	public void create() {
		System.out.println( "Back at the title: goodbye." );
		System.exit( 0 );
	}
}
