package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.multiplayer.Multiplayer;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.HeroSprite;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Image;
import com.watabou.noosa.ui.Component;

//a small readout of the *other* player's status: their class avatar, an HP bar and
//a whose-turn line.
//
//It live-reads the partner hero from Dungeon.heroes and Multiplayer's turn state every update.
//Outside a multiplayer game with at least two heroes, the pane stays hidden.
public class PartnerPane extends Component {

	private static final int AVATAR_SIZE = 16;
	private static final int BAR_WIDTH = 26;
	private static final int BAR_HEIGHT = 3;

	private Image avatar;
	private ColorBlock hpBg;
	private ColorBlock hpFill;
	private RenderedTextBlock label;

	//the partner hero the avatar currently shows, so we only rebuild the avatar sprite on a change
	private Hero cachedPartner;

	@Override
	protected void createChildren() {
		avatar = new Image();
		add(avatar);

		hpBg = new ColorBlock(1, 1, 0x88000000);
		add(hpBg);
		hpFill = new ColorBlock(1, 1, 0x80FF4040);
		add(hpFill);

		label = PixelScene.renderTextBlock(6);
		add(label);
	}

	@Override
	protected void layout() {
		super.layout();

		avatar.x = x;
		avatar.y = y;
		PixelScene.align(avatar);

		hpBg.x = avatar.x + AVATAR_SIZE + 1;
		hpBg.y = avatar.y + 2;
		hpBg.size(BAR_WIDTH, BAR_HEIGHT);
		PixelScene.align(hpBg);

		hpFill.x = hpBg.x;
		hpFill.y = hpBg.y;
		hpFill.size(BAR_WIDTH, BAR_HEIGHT);

		label.maxWidth(AVATAR_SIZE + BAR_WIDTH + 2);
		label.setPos(x, avatar.y + avatar.height + 1);
	}

	@Override
	public void update() {
		super.update();

		// Hidden in single player and when fewer than two heroes exist.
		if (!Dungeon.multiplayer || Dungeon.heroes.size() < 2){
			visible = false;
			return;
		}
		visible = true;
		active = true;

		// Assumes two players: the partner is whichever of heroes 0 and 1 is not local.
		int partnerIndex = (Multiplayer.localPlayer() == 0) ? 1 : 0;
		Hero partnerHero = Dungeon.heroes.get(partnerIndex);
		if (partnerHero == null){
			visible = false;
			return;
		}

		//rebuild the avatar sprite only when the partner hero changes
		if (partnerHero != cachedPartner){
			cachedPartner = partnerHero;
			remove(avatar);
			avatar = HeroSprite.avatar(partnerHero);
			add(avatar);
			// Layout runs again so the new avatar gets the position and alignment of the old one.
			layout();
		}

		//HP bar
		float hpRatio = partnerHero.HT > 0 ? Math.max(0, Math.min(1, (float)partnerHero.HP / partnerHero.HT)) : 0;
		// At least 1 pixel wide, so a tiny HP still shows; for a dead partner the fill is hidden
		// instead.
		hpFill.size(Math.max(1, Math.round(BAR_WIDTH * hpRatio)), BAR_HEIGHT);
		hpFill.visible = partnerHero.isAlive();

		//whose-turn readout
		int waiting = Multiplayer.waitingPlayer();
		// A negative value means no player is being waited on.
		if (waiting < 0){
			label.text( Messages.get(PartnerPane.class, "resolving") );
		} else if (waiting == Multiplayer.localPlayer()){
			label.text( Messages.get(PartnerPane.class, "your_turn") );
		} else {
			label.text( Messages.get(PartnerPane.class, "partner_turn", partnerHero.className()) );
		}
		// Placed again after every update because the label sits below the avatar, whose height
		// can change when the avatar is rebuilt.
		label.setPos(x, avatar.y + avatar.height + 1);
	}
}
