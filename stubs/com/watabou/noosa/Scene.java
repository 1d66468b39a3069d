// Stand-in for the engine's Scene: the group that Game shows, one at a time.
package com.watabou.noosa;

public class Scene extends Group {

	public void create() {
	}

	protected void onBackPressed() {
	}
}
