package com.obletra.shatteredpixeldungeon;

import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.items.Potion;
import com.obletra.shatteredpixeldungeon.items.Scroll;
import com.obletra.shatteredpixeldungeon.items.Wand;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.multiplayer.Multiplayer;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

/**
 * The running game: its heroes in player order, the hero being played, the level, and the
 * snapshot through which the host's game is mirrored on the guest.
 */
public class Dungeon {

	// Marks a bundle as a snapshot of the host's game.
	private static final String AUTHORITATIVE = "authoritative_snapshot";
	private static final String HEROES = "heroes";

	// The class and talent of each player's hero.
	private static final String[] HERO_CLASSES = { "knight", "ranger" };
	private static final Talent[] HERO_TALENTS = { Talent.HOLD_FAST, Talent.PATIENT_STRIKE };

	public static ArrayList<Hero> heroes = new ArrayList<>();
	// On the host and in local play the hero whose turn it is; on a guest, the guest's own hero.
	public static Hero hero;
	public static Level level;
	public static boolean multiplayer;

	private static ArrayList<QuickSlot> quickslots = new ArrayList<>();

	/**
	 * Starts a new game with one hero per player, at most two. Each hero starts with a potion, a
	 * wand and a scroll, in its first quick slots.
	 */
	public static void newGame(int heroCount) {
		Multiplayer.reset();
		GameScene.cancelPendingCellSelectorFromCommand();
		GameScene.cancelPendingItemSelectorFromCommand();
		Actor.clear();
		level = new Level();
		heroes = new ArrayList<>();
		quickslots = new ArrayList<>();
		for (int i = 0; i < heroCount; i++) {
			Hero newHero = new Hero(HERO_CLASSES[i], HERO_TALENTS[i]);
			newHero.pos = level.entrance + 2 * i;
			newHero.belongings.add(new Potion());
			newHero.belongings.add(new Wand());
			newHero.belongings.add(new Scroll());
			QuickSlot quickslot = new QuickSlot();
			for (int slot = 0; slot < QuickSlot.SIZE && slot < newHero.belongings.size(); slot++) {
				quickslot.setSlot(slot, newHero.belongings.get(slot));
			}
			heroes.add(newHero);
			quickslots.add(quickslot);
			Actor.add(newHero);
		}
		Actor.add(level.rat);
		hero = heroes.get(0);
		multiplayer = heroCount > 1;
	}

	public static QuickSlot quickslotFor(Hero hero) {
		return quickslots.get(heroes.indexOf(hero));
	}

	/**
	 * The turn state from Multiplayer, the events recorded since the last snapshot (they are taken
	 * from the buffer), and the heroes.
	 */
	public static Bundle createAuthoritativeSnapshot() {
		Bundle bundle = new Bundle();
		bundle.put(AUTHORITATIVE, true);
		bundle.put("waiting_player", Multiplayer.waitingPlayer());
		bundle.put("turn_token", Multiplayer.turnToken());
		bundle.put("accepted_sequence", Multiplayer.acceptedSequence());
		bundle.put("pending_cell", Multiplayer.hasPendingCellTarget());
		bundle.put("pending_item", Multiplayer.hasPendingItemTarget());
		bundle.put("events", Multiplayer.takeEvents());
		bundle.put(HEROES, heroes);
		return bundle;
	}

	public static boolean isAuthoritativeSnapshot(Bundle bundle) {
		return bundle != null && bundle.getBoolean(AUTHORITATIVE);
	}

	/**
	 * Rebuilds the heroes from a snapshot and makes the local player's hero the current one.
	 * Returns false, changing nothing, when the snapshot has no hero for the local player.
	 */
	public static boolean applyAuthoritativeSnapshot(Bundle bundle) {
		if (!isAuthoritativeSnapshot(bundle)) return false;
		ArrayList<Hero> restored = new ArrayList<>();
		for (Bundlable b : bundle.getCollection(HEROES)) {
			if (b instanceof Hero) restored.add((Hero) b);
		}
		if (restored.size() <= Multiplayer.localPlayer()) return false;
		heroes = restored;
		hero = restored.get(Multiplayer.localPlayer());
		multiplayer = restored.size() > 1;
		return true;
	}
}
