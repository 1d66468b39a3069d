// Stand-in for the engine's ColorBlock: a rectangle of one colour; nothing is drawn.
package com.watabou.noosa;

public class ColorBlock extends Image {

	public final int color;

	public ColorBlock( float width, float height, int color ) {
		this.color = color;
		size( width, height );
	}

	public void size( float width, float height ) {
		this.width = width;
		this.height = height;
	}
}
