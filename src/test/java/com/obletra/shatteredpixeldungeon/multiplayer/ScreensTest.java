/*
 * Checks the guest's waiting scene and the partner pane by calling update() directly and reading
 * Game.requestedScene and the text blocks they hold. For the waiting scene, the test plays the
 * host itself: a bare direct transport sends bundles from Dungeon.createAuthoritativeSnapshot
 * while Multiplayer runs as the guest.
 */
package com.obletra.shatteredpixeldungeon.multiplayer;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.TitleScene;
import com.obletra.shatteredpixeldungeon.ui.PartnerPane;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.*;

public class ScreensTest {

	private TcpMultiplayerTransport host;

	@Before
	public void reset() {
		// Each test starts with no scene requested, and every update counts as 0.1 seconds unless
		// the test changes elapsed.
		Game.requestedScene = null;
		Game.elapsed = 0.1f;
	}

	@After
	public void leave() {
		Multiplayer.leaveNetwork();
		if (host != null) host.close();
	}

	private static ArrayList<String> texts(Group group) {
		ArrayList<String> texts = new ArrayList<>();
		for (Gizmo gizmo : group.members) {
			if (gizmo instanceof RenderedTextBlock) texts.add(((RenderedTextBlock) gizmo).text());
		}
		return texts;
	}

	private MultiplayerWaitingScene joinedScene() throws Exception {
		int port = NetworkPlayTest.freePort();
		host = TcpMultiplayerTransport.hostDirect(port);
		Multiplayer.startGuestNetwork(TcpMultiplayerTransport.guest("localhost", port, 0));
		MultiplayerWaitingScene scene = new MultiplayerWaitingScene();
		scene.create();
		while (!host.isConnected() || !Multiplayer.networkConnected()) Thread.sleep(10);
		return scene;
	}

	private static void updateUntil(MultiplayerWaitingScene scene, java.util.function.BooleanSupplier done)
			throws InterruptedException {
		// Updates for about two seconds at most. The caller asserts the result.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			scene.update();
			Thread.sleep(10);
		}
	}

	@Test(timeout = 10000)
	public void waitingSceneAppliesTheFirstSnapshotThenShowsTheGame() throws Exception {
		MultiplayerWaitingScene scene = joinedScene();
		// The host's game is built in the same static Dungeon that the guest then overwrites from
		// the snapshot. Hero 1 is the guest's own.
		Dungeon.newGame(2);
		Dungeon.heroes.get(1).pos = 12;
		host.send(MultiplayerCodec.encodeBundle(Dungeon.createAuthoritativeSnapshot()));
		updateUntil(scene, () -> Game.requestedScene != null);
		assertEquals(GameScene.class, Game.requestedScene);
		assertEquals(12, Dungeon.hero.pos);
		// After the snapshot, Dungeon.heroes is the restored list, and the current hero is its
		// entry for player 1.
		assertSame(Dungeon.heroes.get(1), Dungeon.hero);
	}

	@Test(timeout = 10000)
	public void waitingSceneSaysWhenASnapshotCannotBeUsed() throws Exception {
		MultiplayerWaitingScene scene = joinedScene();
		// A snapshot with no heroes has none for the guest, so it is not applied and no scene is
		// requested.
		Dungeon.heroes = new ArrayList<>();
		host.send(MultiplayerCodec.encodeBundle(Dungeon.createAuthoritativeSnapshot()));
		String badSnapshot = Messages.get(MultiplayerWaitingScene.class, "bad_snapshot");
		updateUntil(scene, () -> texts(scene).contains(badSnapshot));
		assertTrue(texts(scene).contains(badSnapshot));
		assertNull(Game.requestedScene);
	}

	@Test(timeout = 10000)
	public void waitingSceneReturnsToTheTitleOnceTheConnectionIsLost() throws Exception {
		// Nothing listens on the free port, so the connection fails.
		Multiplayer.startGuestNetwork(TcpMultiplayerTransport.guest("localhost", NetworkPlayTest.freePort(), 0));
		MultiplayerWaitingScene scene = new MultiplayerWaitingScene();
		scene.create();
		while (Multiplayer.networkConnected()) Thread.sleep(10);
		// At 0.6 seconds a frame, the first update reaches 0.6 s and the second 1.2 s, past the
		// one second the scene waits before leaving.
		Game.elapsed = 0.6f;
		scene.update();
		assertNull("not before a second", Game.requestedScene);
		scene.update();
		assertEquals(TitleScene.class, Game.requestedScene);
		assertEquals(Multiplayer.Role.LOCAL, Multiplayer.role());
	}

	@Test
	public void partnerPaneShowsWhoseTurnItIs() {
		Dungeon.newGame(1);
		Group parent = new Group();
		PartnerPane pane = parent.add(new PartnerPane());
		parent.update();
		assertFalse(pane.visible);

		// Updated through its parent, the hidden pane shows again once there are two heroes.
		Dungeon.newGame(2);
		Actor.process();
		parent.update();
		assertTrue(pane.visible);
		assertEquals(Messages.get(PartnerPane.class, "your_turn"), texts(pane).get(0));
		// After the command is pumped but before actors run, the knight's turn is spent and no
		// hero is waiting yet, so the pane shows resolving.
		Multiplayer.submitWait(MultiplayerCommand.WaitMode.ONE_TURN);
		Multiplayer.pumpCommands();
		pane.update();
		assertEquals(Messages.get(PartnerPane.class, "resolving"), texts(pane).get(0));
		Actor.process();
		pane.update();
		assertEquals(Messages.get(PartnerPane.class, "partner_turn", "ranger"), texts(pane).get(0));
	}
}
