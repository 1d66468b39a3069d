/*
 * Drives local games through Multiplayer's command queue, checking which commands are accepted and
 * what they do to the heroes and the rat. Each test submits or receives a command and then calls
 * frame(), which pumps commands before processing actors, so a command takes effect in the frame
 * after it is queued. The accepted sequence counts accepted commands across all heroes. The turn
 * token rises when a hero spends its turn, but not when a selector is opened or cancelled.
 */
package com.obletra.shatteredpixeldungeon.multiplayer;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.buffs.HoldFast;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.Potion;
import com.obletra.shatteredpixeldungeon.multiplayer.MultiplayerCommand.WaitMode;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class LocalPlayTest {

	private Hero hero;

	@Before
	public void newGame() {
		Multiplayer.leaveNetwork();
		Dungeon.newGame(1);
		// Lets the hero act once, so it waits for input and Multiplayer has a waiting player.
		Actor.process();
		hero = Dungeon.hero;
	}

	// one frame of the game: commands, then turns
	private static void frame() {
		Multiplayer.pumpCommands();
		Actor.process();
	}

	private static byte[] cell(long sequence, long token, int cell) {
		return MultiplayerCodec.encodeCommand(MultiplayerCommand.cell(sequence, 0, token, cell));
	}

	@Test
	public void localPlayMovesTheHeroOneCommandATurn() {
		assertEquals(0, Multiplayer.waitingPlayer());
		assertTrue(Multiplayer.submitCell(hero.pos + 1));
		assertFalse("one command queued at most", Multiplayer.submitSearch());
		frame();
		// The hero starts on cell 8, the entrance, and steps to 9, so the turn token goes from 1
		// to 2.
		assertEquals(9, hero.pos);
		assertEquals(1, Multiplayer.acceptedSequence());
		assertEquals(2, Multiplayer.turnToken());
		assertEquals(2, MultiplayerCodec.decodeBundle(Multiplayer.pollSnapshot()).getLong("turn_token"));
		assertNull(Multiplayer.pollSnapshot());

		// The bytes are taken, but the command is later refused because its token 1 is stale.
		assertTrue(Multiplayer.receiveCommand(cell(5, 1, 10)));
		frame();
		// The right token is refused here because sequence 1 is no higher than the last accepted
		// one.
		assertTrue(Multiplayer.receiveCommand(cell(1, 2, 10)));
		frame();
		assertEquals("stale token and repeated sequence refused", 9, hero.pos);
		assertEquals(1, Multiplayer.acceptedSequence());
		assertTrue(Multiplayer.receiveCommand(cell(2, 2, 10)));
		frame();
		assertEquals(10, hero.pos);

		Multiplayer.recordLog("not recorded");
		Multiplayer.recordCharMove(hero.id(), 9, 10);
		assertTrue(Multiplayer.takeEvents().isEmpty());
	}

	@Test
	public void cellCommandsStepAttackOrAreRefused() {
		Multiplayer.submitCell(0);
		frame();
		Multiplayer.submitResume();
		frame();
		assertEquals("a wall, and nothing to resume", 0, Multiplayer.acceptedSequence());
		assertEquals(1, Multiplayer.turnToken());

		// With the rat next to the hero, each tap on its cell is an attack. Two attacks kill it
		// while the hero stays on 8.
		Dungeon.level.rat.pos = hero.pos + 1;
		Multiplayer.submitCell(hero.pos + 1);
		frame();
		Multiplayer.submitCell(hero.pos + 1);
		frame();
		assertFalse(Dungeon.level.rat.isAlive());
		assertEquals(8, hero.pos);

		// Cell 24 is more than one step away, so the hero steps to 16 and keeps 24 as the walk
		// that resume finishes.
		Multiplayer.submitCell(24);
		frame();
		assertEquals(16, hero.pos);
		Multiplayer.submitResume();
		frame();
		assertEquals(24, hero.pos);
		// Four commands are accepted: two attacks, the walk and the resume. The tap on the wall
		// and the early resume are not counted.
		assertEquals(4, Multiplayer.acceptedSequence());
	}

	@Test
	public void cellSelectorTakesOnlyATargetOrCancel() {
		Item wand = hero.belongings.get(1);
		assertTrue(Multiplayer.submitItem(wand, "ZAP"));
		frame();
		assertTrue(Multiplayer.hasPendingCellTarget());
		// A search is refused while the cell selector is open. The cancel is accepted, but a
		// target sent after it is refused because no selector is open.
		Multiplayer.submitSearch();
		frame();
		assertEquals(1, Multiplayer.acceptedSequence());
		Multiplayer.submitCancel();
		frame();
		assertFalse(Multiplayer.hasPendingCellTarget());
		Multiplayer.submitTarget(40);
		frame();
		assertEquals("no selector open", 2, Multiplayer.acceptedSequence());
		assertEquals(1, Multiplayer.turnToken());

		Multiplayer.submitItem(wand, "ZAP");
		frame();
		Multiplayer.submitTarget(Dungeon.level.rat.pos);
		frame();
		assertEquals(4, Dungeon.level.rat.HP);
		assertEquals(2, Multiplayer.turnToken());
		assertFalse(Multiplayer.hasPendingCellTarget());
	}

	@Test
	public void itemSelectorTakesOneOfTheHerosItems() {
		Item scroll = hero.belongings.get(2);
		Multiplayer.submitItem(scroll, "DRINK");
		frame();
		assertEquals("an action the item lacks", 0, Multiplayer.acceptedSequence());
		Multiplayer.submitItem(scroll, "READ");
		frame();
		assertTrue(Multiplayer.hasPendingItemTarget());
		// A cell target does not answer an item selector, which stays open until an item is
		// chosen.
		Multiplayer.submitTarget(9);
		frame();
		assertTrue(Multiplayer.hasPendingItemTarget());
		Multiplayer.submitItemSelection(hero.belongings.get(0));
		frame();
		assertFalse(hero.belongings.contains(scroll));
		assertEquals(2, Multiplayer.turnToken());
	}

	@Test
	public void quickslotRefusesAUsedUpOrEmptySlot() {
		// Slot 0 holds the potion, which is used up. Using slot 0 again is refused, and slot 3 was
		// never filled because the hero has only three items.
		Multiplayer.submitQuickslot(0);
		frame();
		assertEquals(2, hero.belongings.size());
		Multiplayer.submitQuickslot(0);
		frame();
		Multiplayer.submitQuickslot(3);
		frame();
		assertEquals(1, Multiplayer.acceptedSequence());
		Multiplayer.submitQuickslot(1);
		frame();
		assertTrue(Multiplayer.hasPendingCellTarget());
	}

	@Test
	public void waitModesPickUpRestOrRestUntilHealed() {
		Dungeon.newGame(2);
		Actor.process();
		Hero knight = Dungeon.heroes.get(0), ranger = Dungeon.heroes.get(1);
		knight.pos = 24;
		// There is a heap on cell 24, so the knight picks it up, and the HoldFast buff records
		// that cell.
		Multiplayer.submitWait(WaitMode.WAIT_OR_PICKUP);
		frame();
		assertEquals(4, knight.belongings.size());
		assertEquals(24, ((HoldFast) knight.buffs.get(0)).pos);

		Dungeon.level.heaps.put(ranger.pos, new Potion());
		Multiplayer.submitWait(WaitMode.WAIT_OR_PICKUP);
		frame();
		assertEquals(ranger.pos, ((Talent.PatientStrikeTracker) ranger.buffs.get(0)).pos);

		knight.HP = knight.HT - 3;
		Multiplayer.submitWait(WaitMode.WAIT_OR_PICKUP);
		frame();
		assertEquals("no heap: one turn's rest", 4, knight.belongings.size());
		Multiplayer.submitWait(WaitMode.ONE_TURN);
		frame();
		assertEquals(knight.HT - 3, knight.HP);
		Multiplayer.submitWait(WaitMode.REST_UNTIL_INTERRUPTED);
		frame();
		// While resting, the knight takes its turns without input, gaining one HP each. Three of
		// the ranger's waits take it from HT-3 to HT.
		for (int i = 0; i < 3; i++) {
			assertTrue(Multiplayer.submitWait(WaitMode.ONE_TURN));
			frame();
		}
		assertEquals(knight.HT, knight.HP);
		// Eight commands are accepted: the pickup, a ranger wait, the knight's wait, a ranger
		// wait, the rest until healed and three more ranger waits.
		assertEquals(8, Multiplayer.acceptedSequence());
	}

	@Test
	public void codecRoundTripsACommandAndRefusesGarbage() {
		MultiplayerCommand command = MultiplayerCodec.decodeCommand(MultiplayerCodec.encodeCommand(
				MultiplayerCommand.item(7, 1, 3, MultiplayerCommand.Type.USE_ITEM, 42, "ZAP")));
		assertEquals(7, command.clientSequence());
		assertEquals(1, command.playerId());
		assertEquals(3, command.turnToken());
		assertEquals(MultiplayerCommand.Type.USE_ITEM, command.type());
		assertEquals(42, command.itemId());
		assertEquals("ZAP", command.action());
		assertEquals(-1, command.cell());
		assertNull(MultiplayerCodec.decodeCommand(new byte[] { 1, 2, 3 }));
		assertNull(MultiplayerCodec.decodeCommand(null));
	}
}
