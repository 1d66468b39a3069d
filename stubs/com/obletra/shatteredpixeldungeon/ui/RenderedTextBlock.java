// Stand-in for the game's RenderedTextBlock: prints its text whenever the text changes.
package com.obletra.shatteredpixeldungeon.ui;

import com.watabou.noosa.ui.Component;

import java.util.Objects;

public class RenderedTextBlock extends Component {

	private String text;

	public RenderedTextBlock( String text ) {
		text( text );
	}

	public void text( String text ) {
		if (text != null && !Objects.equals( text, this.text )) System.out.println( text );
		this.text = text;
	}

	public String text() {
		return text;
	}

	public void maxWidth( int maxWidth ) {
		// Sets width only; the game's block also rewraps its text.
		width = maxWidth;
	}

	public float width() {
		return width;
	}

	public void setPos( float x, float y ) {
		this.x = x;
		this.y = y;
	}

	public float bottom() {
		return y + height;
	}
}
