// Stand-in for the game's HeroSprite: the avatar is a blank image of 16 by 16.
package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.watabou.noosa.Image;

public class HeroSprite {

	public static Image avatar( Hero hero ) {
		Image avatar = new Image();
		avatar.width = avatar.height = 16;
		return avatar;
	}
}
