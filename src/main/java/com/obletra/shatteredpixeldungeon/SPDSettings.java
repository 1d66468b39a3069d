package com.obletra.shatteredpixeldungeon;

public class SPDSettings {

	// The port a multiplayer host listens on, and a guest connects to, when none is given.
	public static int mpPort() {
		return 5900;
	}
}
