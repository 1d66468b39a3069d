// Stand-in for a wand: zapping asks for a target cell; the zap hurts the rat there.
package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.utils.GLog;

public class Wand extends Item {

	{
		usesTargeting = true;
	}

	@Override
	public String defaultAction() {
		return "ZAP";
	}

	@Override
	public void execute( Hero hero, String action ) {
		GameScene.selectCell( cell -> {
			GLog.i( hero.className() + " zaps cell " + cell + "." );
			Rat rat = Dungeon.level.rat;
			if (rat.isAlive() && rat.pos == cell) rat.damage( 2 );
			hero.spend();
		} );
	}
}
