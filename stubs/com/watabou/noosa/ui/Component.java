// Stand-in for the engine's Component: a group with a rectangle that lays out its children.
package com.watabou.noosa.ui;

import com.watabou.noosa.Group;

public class Component extends Group {

	public float x, y, width, height;

	public Component() {
		createChildren();
	}

	public void setRect( float x, float y, float width, float height ) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		layout();
	}

	protected void createChildren() {
	}

	protected void layout() {
	}
}
