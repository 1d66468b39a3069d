// Stand-in for the engine's Group: active gizmos updated, and all offered typed lines, in order.
package com.watabou.noosa;

import java.util.ArrayList;

public class Group extends Gizmo {

	public final ArrayList<Gizmo> members = new ArrayList<>();

	public <T extends Gizmo> T add( T gizmo ) {
		members.add( gizmo );
		return gizmo;
	}

	public void remove( Gizmo gizmo ) {
		members.remove( gizmo );
	}

	@Override
	public void update() {
		for (Gizmo gizmo : new ArrayList<>( members )) if (gizmo.active) gizmo.update();
	}

	@Override
	public boolean onInput( String line ) {
		for (Gizmo gizmo : new ArrayList<>( members )) {
			if (gizmo.onInput( line )) return true;
		}
		return false;
	}
}
