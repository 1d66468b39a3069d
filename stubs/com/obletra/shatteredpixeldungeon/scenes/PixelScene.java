// Stand-in for the game's PixelScene: text blocks print instead of being drawn.
package com.obletra.shatteredpixeldungeon.scenes;

import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.watabou.noosa.Image;
import com.watabou.noosa.Scene;

public class PixelScene extends Scene {

	public static RenderedTextBlock renderTextBlock( int size ) {
		return renderTextBlock( null, size );
	}

	public static RenderedTextBlock renderTextBlock( String text, int size ) {
		return new RenderedTextBlock( text );
	}

	// aligns to whole pixels; nothing to do without a screen
	public static void align( Image image ) {
	}

	protected void fadeIn() {
	}
}
