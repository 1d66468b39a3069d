// Stand-in for the engine's Image: a placed rectangle; nothing is drawn.
package com.watabou.noosa;

public class Image extends Gizmo {

	public float x, y, width, height;
}
