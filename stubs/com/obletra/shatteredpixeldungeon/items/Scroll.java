// Stand-in for a scroll: reading asks for an item to read it on, and uses the scroll up.
package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.utils.GLog;

public class Scroll extends Item {

	@Override
	public String defaultAction() {
		return "READ";
	}

	@Override
	public void execute( Hero hero, String action ) {
		GameScene.selectItem( item -> {
			hero.belongings.remove( this );
			GLog.i( hero.className() + " reads the scroll on the " + item.name() + "." );
			hero.spend();
		} );
	}
}
