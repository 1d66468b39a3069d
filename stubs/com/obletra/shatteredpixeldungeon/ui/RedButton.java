// Stand-in for the game's RedButton: shows its label as [label]; typing the label presses it.
package com.obletra.shatteredpixeldungeon.ui;

import com.watabou.noosa.ui.Component;

public class RedButton extends Component {

	private final String label;

	public RedButton( String label ) {
		this.label = label;
		System.out.println( "[" + label + "]" );
	}

	protected void onClick() {
	}

	@Override
	public boolean onInput( String line ) {
		if (!line.equalsIgnoreCase( label )) return false;
		onClick();
		return true;
	}
}
