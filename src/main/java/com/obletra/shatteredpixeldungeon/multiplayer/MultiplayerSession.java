/*
 * Contract for each session role: the Multiplayer facade forwards hero callbacks, command
 * enqueueing, command pumping and snapshot polling to it.
 */
package com.obletra.shatteredpixeldungeon.multiplayer;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

public interface MultiplayerSession {

	long acceptedSequence();

	int waitingPlayer();

	long turnToken();

	boolean canSubmitCurrentHero();

	void pumpCommands();

	boolean enqueue(MultiplayerCommand command);

	void onHeroWaiting(Hero hero);

	boolean hasPendingCellTarget();

	boolean hasPendingItemTarget();

	void onHeroReleased(Hero hero);

	void reset();

	byte[] pollSnapshot();
}
