/*
 * Shows a waiting screen until a guest session delivers a snapshot. Each frame it pumps commands
 * and applies any pending snapshot, switching to the game scene on success. A lost connection, the
 * cancel button or the back button each leave the network and return to the title scene.
 */
package com.obletra.shatteredpixeldungeon.multiplayer;

import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.scenes.TitleScene;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.watabou.noosa.Game;

public class MultiplayerWaitingScene extends PixelScene {

	private RenderedTextBlock status;
	private RedButton cancelBtn;
	/**
	 * Counts seconds since the scene was created and is never reset, so the disconnect grace
	 * period counts from scene start rather than from when the connection dropped.
	 */
	private float elapsed;

	@Override
	public void create() {
		super.create();
		RenderedTextBlock title = PixelScene.renderTextBlock(
				Messages.get(MultiplayerWaitingScene.class, "title"), 9);
		title.maxWidth(Game.width);
		title.setPos((Game.width - title.width()) / 2f, Game.height / 4f);
		add(title);

		status = PixelScene.renderTextBlock(
				Messages.get(MultiplayerWaitingScene.class, "waiting"), 6);
		status.maxWidth(Game.width);
		status.setPos((Game.width - status.width()) / 2f, title.bottom() + 8f);
		add(status);

		cancelBtn = new RedButton(Messages.get(MultiplayerWaitingScene.class, "cancel")) {
			@Override
			protected void onClick() {
				super.onClick();
				Multiplayer.leaveNetwork();
				ObleTraDungeon.switchScene(TitleScene.class);
			}
		};
		cancelBtn.setRect((Game.width - 60) / 2f, Game.height - 40, 60, 18);
		add(cancelBtn);

		fadeIn();
	}

	@Override
	public void update() {
		super.update();
		elapsed += Game.elapsed;

		if (!Multiplayer.networkConnected()) {
			// Example: a drop seen at 0.4 s keeps the screen up until elapsed passes 1 s, while a
			// drop seen at 3 s leaves on that same frame. Commands are not pumped while
			// disconnected.
			if (elapsed > 1f) {
				Multiplayer.leaveNetwork();
				ObleTraDungeon.switchScene(TitleScene.class);
			}
			return;
		}

		Multiplayer.pumpCommands();
		if (Multiplayer.hasPendingSnapshot()) {
			if (Multiplayer.applyPendingSnapshot()) {
				ObleTraDungeon.switchScene(GameScene.class);
			} else {
				// The failed snapshot has already been discarded, so the scene keeps waiting and a
				// later snapshot can still succeed.
				status.text(Messages.get(MultiplayerWaitingScene.class, "bad_snapshot"));
			}
		}
	}

	@Override
	protected void onBackPressed() {
		Multiplayer.leaveNetwork();
		ObleTraDungeon.switchScene(TitleScene.class);
	}
}
