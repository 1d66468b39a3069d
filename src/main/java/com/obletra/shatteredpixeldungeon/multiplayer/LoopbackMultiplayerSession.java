/*
 * Runs the command turn loop for up to two heroes inside one process. Each player has a one-slot
 * inbox of encoded commands. `onHeroWaiting` opens a turn by recording the waiting hero, bumping
 * `turnToken` and publishing a snapshot. `pumpCommands` then decodes only the waiting player's
 * command and checks it against the token, the player's last sequence, any open cell or item
 * selector, and the hero's readiness. It applies the command through `Hero`, `Item` and
 * `GameScene`. The result either rejects the command, keeps the turn open, or closes it. Most
 * shared fields are read without the lock and written under it.
 */
package com.obletra.shatteredpixeldungeon.multiplayer;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.QuickSlot;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.HoldFast;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.ui.InventoryPane;
import com.obletra.shatteredpixeldungeon.ui.QuickSlotButton;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LoopbackMultiplayerSession implements MultiplayerSession {

	private static final int MAX_PLAYERS = 2;

	/**
	 * Per-player queues of encoded commands. Together with `queued`, each one holds at most one
	 * command at a time.
	 */
	private final ConcurrentLinkedQueue<byte[]>[] incoming = new ConcurrentLinkedQueue[MAX_PLAYERS];
	/**
	 * Capacity one: `publishSnapshot` drops any unread snapshot so only the latest is polled.
	 */
	private final ArrayBlockingQueue<byte[]> snapshots = new ArrayBlockingQueue<>( 1 );
	private final boolean[] queued = new boolean[MAX_PLAYERS];
	/**
	 * Last accepted client sequence per player. `valid` requires a strictly larger one, so with 5
	 * stored a command numbered 5 is refused and 6 passes.
	 */
	private final long[] lastClientSequence = new long[MAX_PLAYERS];
	private byte[] lastSnapshot;

	private volatile int waitingPlayer = -1;
	private volatile int waitingHeroId = -1;
	/**
	 * Incremented each time a new hero starts waiting. Commands must carry the current value, so
	 * one built for an earlier turn (token 2 when this is 3) is refused.
	 */
	private volatile long turnToken;
	/**
	 * Counts commands accepted by `pumpCommands` plus turns released outside a command.
	 */
	private volatile long acceptedSequence;
	/**
	 * Player id whose cell or item selector is open, or -1 if none.
	 */
	private volatile int pendingCellPlayer = -1;
	private volatile int pendingItemPlayer = -1;
	/**
	 * True while `apply` runs, so a release caused by the command is not counted twice;
	 * `pumpCommands` counts it itself afterwards.
	 */
	private boolean applyingCommand;

	public LoopbackMultiplayerSession() {
		for( int i = 0; i < incoming.length; i++ )
			incoming[i] = new ConcurrentLinkedQueue<>();
		reset();
	}

	@Override
	public synchronized void reset() {
		for( int i = 0; i < MAX_PLAYERS; i++ ){
			incoming[i].clear();
			queued[i] = false;
			lastClientSequence[i] = 0;
		}
		snapshots.clear();
		lastSnapshot = null;
		waitingPlayer = -1;
		waitingHeroId = -1;
		turnToken = 0;
		acceptedSequence = 0;
		pendingCellPlayer = -1;
		pendingItemPlayer = -1;
		applyingCommand = false;
	}

	@Override
	public synchronized void onHeroReleased( Hero hero ) {
		int playerId = Dungeon.heroes.indexOf( hero );
		// Only the hero whose turn is open can close it; stray releases are ignored.
		if( playerId != waitingPlayer
				|| hero.id() != waitingHeroId )
			return;

		waitingPlayer = -1;
		waitingHeroId = -1;
		pendingCellPlayer = -1;
		pendingItemPlayer = -1;
		// A turn that ends outside a command still advances the count.
		if( !applyingCommand )
			acceptedSequence++;
	}

	@Override
	public void onHeroWaiting( Hero hero ) {
		int playerId = Dungeon.heroes.indexOf( hero );
		if( playerId < 0 || playerId >= MAX_PLAYERS )
			return;

		synchronized( this ){
			// A repeated call for the hero already waiting keeps the same token and sends no new
			// snapshot.
			if( waitingPlayer == playerId
					&& waitingHeroId == hero.id() )
				return;

			waitingPlayer = playerId;
			waitingHeroId = hero.id();
			pendingCellPlayer = -1;
			pendingItemPlayer = -1;
			turnToken++;
		}

		// Built outside the lock, after the turn fields are set, so the snapshot already shows the
		// new waiting player and token.
		byte[] data = MultiplayerCodec.encodeBundle( Dungeon.createAuthoritativeSnapshot() );
		publishSnapshot( data );
	}

	protected void publishSnapshot( byte[] data ){
		if( data == null )
			return;
		// Identical bytes are skipped. The first snapshot always passes, since `lastSnapshot`
		// starts null.
		if( Arrays.equals( data, lastSnapshot ) )
			return;
		lastSnapshot = data;
		// Removing the unread snapshot first lets `offer` succeed on the one-slot queue.
		snapshots.poll();
		snapshots.offer( data );
	}

	/**
	 * Accepts already-encoded bytes under the same one-slot rule as `enqueue`. Decoding and
	 * validation wait until `pumpCommands`.
	 */
	protected synchronized boolean deliverEncodedCommand( int playerId, byte[] encoded ){
		if( playerId < 0
				|| playerId >= MAX_PLAYERS
				|| encoded == null
				|| queued[playerId] )
			return false;

		queued[playerId] = true;
		incoming[playerId].offer( encoded );
		return true;
	}

	@Override
	public synchronized boolean enqueue( MultiplayerCommand command ) {
		if( command == null
				|| command.playerId() < 0
				|| command.playerId() >= MAX_PLAYERS
				|| queued[command.playerId()] )
			return false;

		byte[] encoded = MultiplayerCodec.encodeCommand( command );
		if( encoded == null )
			return false;

		// The slot is marked only after encoding succeeded, so a command that cannot be encoded
		// does not block the player.
		queued[command.playerId()] = true;
		incoming[command.playerId()].offer( encoded );
		return true;
	}

	@Override
	public void pumpCommands() {
		// Only the waiting player's inbox is read; the other player's command stays queued until
		// its own turn.
		int playerId = waitingPlayer;
		if( playerId < 0
				|| playerId >= MAX_PLAYERS )
			return;

		byte[] encoded = incoming[playerId].poll();
		if( encoded == null )
			return;

		synchronized( this ){
			// The slot is freed before decoding, so a refused or undecodable command still lets
			// the player submit again.
			queued[playerId] = false;
		}

		MultiplayerCommand command = MultiplayerCodec.decodeCommand( encoded );
		if( !valid( command, playerId ) )
			return;

		Hero hero = Dungeon.heroes.get( playerId );
		synchronized( this ){
			applyingCommand = true;
		}
		ApplyResult result;
		try {
			// The `finally` clears `applyingCommand` even if `apply` throws, so later releases are
			// counted again.
			result = apply( command, hero );
		} finally {
			synchronized( this ){
				applyingCommand = false;
			}
		}
		// A refused command records no sequence, so a retry may reuse the same number.
		if( result == ApplyResult.REJECTED )
			return;

		synchronized( this ){
			lastClientSequence[playerId] = command.clientSequence();
			acceptedSequence++;
			// ACCEPTED keeps the turn open, for instance while a selector waits. TURN_CLOSED
			// clears the waiting hero at once.
			if( result == ApplyResult.TURN_CLOSED ){
				waitingPlayer = -1;
				waitingHeroId = -1;
				pendingCellPlayer = -1;
			}
		}
	}

	private boolean valid( MultiplayerCommand command, int playerId ) {
		if( command == null
				|| command.type() == null
				|| command.playerId() != playerId
				|| command.turnToken() != turnToken
				|| command.clientSequence() <= lastClientSequence[playerId]
				|| playerId >= Dungeon.heroes.size() )
			return false;

		// While a cell selector is open for this player, only a target choice or a cancel is
		// allowed; the next check does the same for item selectors.
		if( pendingCellPlayer == playerId
				&& command.type() != MultiplayerCommand.Type.SELECT_TARGET
				&& command.type() != MultiplayerCommand.Type.CANCEL )
			return false;

		if( pendingItemPlayer == playerId
				&& command.type() != MultiplayerCommand.Type.SELECT_ITEM
				&& command.type() != MultiplayerCommand.Type.CANCEL )
			return false;

		// Selections are refused when no selector of that kind is open for this player.
		if( pendingCellPlayer != playerId
				&& command.type() == MultiplayerCommand.Type.SELECT_TARGET )
			return false;

		if( pendingItemPlayer != playerId
				&& command.type() == MultiplayerCommand.Type.SELECT_ITEM )
			return false;

		// The hero must be the one the turn was opened for, alive, ready and the current actor.
		Hero hero = Dungeon.heroes.get( playerId );
		if( hero == null
				|| !hero.isAlive()
				|| !hero.ready
				|| hero.id() != waitingHeroId
				|| Dungeon.hero != hero
				|| !Actor.isCurrent( hero ) )
			return false;

		return true;
	}

	private ApplyResult apply( MultiplayerCommand command, Hero hero ) {
		switch( command.type() ){
			case CELL:
				if( Dungeon.level == null
						|| command.cell() < 0
						|| command.cell() >= Dungeon.level.length() )
					return ApplyResult.REJECTED;
				// A successful `handle` queues an action that `next` starts, ending the turn. A
				// cell the hero cannot act on is refused.
				if( hero.handle( command.cell() ) ){
					hero.next();
					return ApplyResult.TURN_CLOSED;
				}
				return ApplyResult.REJECTED;
			case WAIT:
				return applyWait( command.waitMode(), hero );
			case SEARCH:
				hero.search( true );
				return ApplyResult.TURN_CLOSED;
			case RESUME:
				if( hero.lastAction == null )
					return ApplyResult.REJECTED;
				hero.resume();
				return ApplyResult.TURN_CLOSED;
			case USE_ITEM:
				return applyItem( command, hero, false );
			case USE_QUICKSLOT:
				return applyQuickslot( command, hero );
			case SELECT_TARGET:
				if( Dungeon.level == null
						|| command.cell() < 0
						|| command.cell() >= Dungeon.level.length() )
					return ApplyResult.REJECTED;
				boolean selectedCell = GameScene.selectPendingCellFromCommand( command.cell() );
				if( selectedCell ){
					// The selector is cleared first; `selectionResult` sets it again if the choice
					// opened another one.
					pendingCellPlayer = -1;
					return selectionResult( command.playerId(), hero );
				}
				return ApplyResult.REJECTED;
			case SELECT_ITEM:
				Item target = Multiplayer.findItem( hero, command.itemId() );
				boolean selectedItem = target != null
						&& GameScene.selectPendingItemFromCommand( target );
				if( selectedItem ){
					pendingItemPlayer = -1;
					return selectionResult( command.playerId(), hero );
				}
				return ApplyResult.REJECTED;
			case CANCEL:
				if( pendingCellPlayer == command.playerId() ){
					GameScene.cancelPendingCellSelectorFromCommand();
					pendingCellPlayer = -1;
				}
				if( pendingItemPlayer == command.playerId() ){
					GameScene.cancelPendingItemSelectorFromCommand();
					pendingItemPlayer = -1;
				}
				// Cancelling also drops the hero's planned action and rest, but the turn stays
				// open so the player can act again.
				hero.curAction = null;
				hero.resting = false;
				return ApplyResult.ACCEPTED;
			default:
				return ApplyResult.REJECTED;
		}
	}

	private ApplyResult applyWait( MultiplayerCommand.WaitMode mode, Hero hero ) {
		if( mode == null )
			return ApplyResult.REJECTED;

		switch( mode ){
			case ONE_TURN:
				hero.rest( false );
				return ApplyResult.TURN_CLOSED;
			case REST_UNTIL_INTERRUPTED:
				hero.rest( true );
				return ApplyResult.TURN_CLOSED;
			case WAIT_OR_PICKUP:
				hero.waitOrPickup = true;
				// The hero acts on its own cell only if a heap lies there or it can trample
				// itself, and `handle` accepts. The talent buffs then remember that cell. In every
				// other case it rests for one turn.
				if( (Dungeon.level.heaps.get( hero.pos ) != null ||
						hero.canSelfTrample())
						&& hero.handle( hero.pos ) ){
					if( hero.hasTalent( Talent.HOLD_FAST ) )
						Buff.affect( hero, HoldFast.class ).pos = hero.pos;
					if( hero.hasTalent( Talent.PATIENT_STRIKE ) )
						Buff.affect( hero, Talent.PatientStrikeTracker.class ).pos = hero.pos;
					hero.next();
					return ApplyResult.TURN_CLOSED;
				}
				hero.rest( false );
				return ApplyResult.TURN_CLOSED;
			default:
				return ApplyResult.REJECTED;
		}
	}

	private ApplyResult applyItem( MultiplayerCommand command, Hero hero, boolean fromQuickslot ) {
		Item item = Multiplayer.findItem( hero, command.itemId() );
		// The item must belong to the hero, and the requested action must be among those it offers
		// right now.
		if( item == null
				|| command.action() == null
				|| !item.actions( hero ).contains( command.action() ) )
			return ApplyResult.REJECTED;

		item.execute( hero, command.action() );
		// If executing used up the hero's turn, the hero is no longer current and the turn closes.
		if( !Actor.isCurrent( hero ) )
			return ApplyResult.TURN_CLOSED;

		if( GameScene.hasPendingCellSelector() ){
			pendingCellPlayer = command.playerId();
			// The targeting hint follows where the command came from: the quickslot button or the
			// inventory pane.
			if( item.usesTargeting ){
				if( fromQuickslot )
					QuickSlotButton.useTargeting( command.slot() );
				else
					InventoryPane.useTargeting( item );
			}
		}

		if( GameScene.hasPendingItemSelector() )
			pendingItemPlayer = command.playerId();

		return ApplyResult.ACCEPTED;
	}

	private ApplyResult applyQuickslot( MultiplayerCommand command, Hero hero ) {
		int slot = command.slot();
		QuickSlot quickSlot = Dungeon.quickslotFor( hero );
		if( slot < 0
				|| slot >= QuickSlot.SIZE
				|| quickSlot.isPlaceholder( slot ) )
			return ApplyResult.REJECTED;

		// The slot must hold a real item still carried by the hero that has a default action.
		Item item = quickSlot.getItem( slot );
		if( item == null
				|| !hero.belongings.contains( item )
				|| item.defaultAction() == null )
			return ApplyResult.REJECTED;

		return applyQuickslotItem( item, command, hero );
	}

	private ApplyResult applyQuickslotItem( Item item, MultiplayerCommand command, Hero hero ) {
		if( !item.actions( hero ).contains( item.defaultAction() ) )
			return ApplyResult.REJECTED;

		item.execute( hero, item.defaultAction() );
		if( !Actor.isCurrent( hero ) )
			return ApplyResult.TURN_CLOSED;

		if( GameScene.hasPendingCellSelector() ){
			pendingCellPlayer = command.playerId();
			if( item.usesTargeting )
				QuickSlotButton.useTargeting( command.slot() );
		}

		if( GameScene.hasPendingItemSelector() )
			pendingItemPlayer = command.playerId();

		return ApplyResult.ACCEPTED;
	}

	/**
	 * After a selection the turn may have ended, or another selector may have opened, which is
	 * then recorded for the same player.
	 */
	private ApplyResult selectionResult( int playerId, Hero hero ){
		if( !Actor.isCurrent( hero ) )
			return ApplyResult.TURN_CLOSED;

		if( GameScene.hasPendingCellSelector() )
			pendingCellPlayer = playerId;
		if( GameScene.hasPendingItemSelector() )
			pendingItemPlayer = playerId;

		return ApplyResult.ACCEPTED;
	}

	@Override
	public boolean canSubmitCurrentHero() {
		int playerId = waitingPlayer;
		if( playerId < 0
				|| playerId >= Dungeon.heroes.size()
				|| playerId >= MAX_PLAYERS )
			return false;
		Hero hero = Dungeon.heroes.get( playerId );
		// Refused while a command is already queued, or when the waiting hero is not the current,
		// ready actor for this turn.
		return !queued[playerId]
				&& hero != null
				&& hero == Dungeon.hero
				&& hero.ready
				&& hero.id() == waitingHeroId
				&& Actor.isCurrent( hero );
	}

	@Override
	public boolean hasPendingCellTarget() {
		// The >= 0 check matters because with no selector and no waiting player both fields are -1
		// and would compare equal.
		return pendingCellPlayer == waitingPlayer
				&& pendingCellPlayer >= 0;
	}

	@Override
	public boolean hasPendingItemTarget() {
		return pendingItemPlayer == waitingPlayer
				&& pendingItemPlayer >= 0;
	}

	@Override
	public int waitingPlayer() {
		return waitingPlayer;
	}

	@Override
	public long turnToken() {
		return turnToken;
	}

	@Override
	public long acceptedSequence() {
		return acceptedSequence;
	}

	@Override
	public byte[] pollSnapshot() {
		// Removes the snapshot, so a second call returns null until another is published.
		return snapshots.poll();
	}

	/**
	 * REJECTED leaves all counters unchanged. ACCEPTED records the sequence but keeps the turn
	 * open. TURN_CLOSED also clears the waiting hero.
	 */
	private enum ApplyResult {
		REJECTED,
		ACCEPTED,
		TURN_CLOSED
	}

}
