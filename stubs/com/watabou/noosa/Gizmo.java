// Stand-in for the engine's Gizmo: anything a scene holds and updates each frame.
package com.watabou.noosa;

public class Gizmo {

	public boolean visible = true;
	public boolean active = true;

	public void update() {
	}

	// A typed line offered to this gizmo; true when it was taken.
	public boolean onInput( String line ) {
		return false;
	}
}
