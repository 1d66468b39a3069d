// Stand-in for a potion: drunk at once, it heals the hero fully and ends the turn.
package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.utils.GLog;

public class Potion extends Item {

	@Override
	public String defaultAction() {
		return "DRINK";
	}

	@Override
	public void execute( Hero hero, String action ) {
		hero.belongings.remove( this );
		hero.HP = hero.HT;
		GLog.i( hero.className() + " drinks a potion." );
		hero.spend();
	}
}
