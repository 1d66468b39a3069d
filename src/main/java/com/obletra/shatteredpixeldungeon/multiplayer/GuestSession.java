/*
 * Mirrors on the guest the host's turn state, which it learns only from authoritative snapshots
 * received over the TCP transport. Commands are encoded and sent to the host, and `queued` then
 * blocks further submissions. `pumpCommands` drains the transport and keeps only the newest
 * snapshot and its events. The caller must then call `takePendingSnapshot` to copy that snapshot's
 * turn fields into the remote state and clear `queued`. The turn queries answer from that copied
 * state.
 */
package com.obletra.shatteredpixeldungeon.multiplayer;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

public class GuestSession implements MultiplayerSession {

	private final TcpMultiplayerTransport transport;

	/**
	 * Set once a command has been sent and cleared only when a snapshot is taken, so the guest
	 * submits at most one command per snapshot.
	 */
	private volatile boolean queued;
	private volatile int remoteWaitingPlayer = -1;
	private volatile long remoteTurnToken;
	private volatile long remoteAcceptedSequence;
	private volatile boolean remotePendingCellTarget;
	private volatile boolean remotePendingItemTarget;
	private volatile ArrayList<MultiplayerEvent> pendingEvents = new ArrayList<>();
	private volatile Bundle pendingSnapshot;

	public GuestSession( TcpMultiplayerTransport transport ){
		this.transport = transport;
	}

	@Override
	public void reset() {
		queued = false;
		remoteWaitingPlayer = -1;
		remoteTurnToken = 0;
		remoteAcceptedSequence = 0;
		remotePendingCellTarget = false;
		remotePendingItemTarget = false;
	}

	/**
	 * Turn state on the guest comes only from host snapshots, so local hero events change nothing
	 * here.
	 */
	@Override
	public void onHeroWaiting( Hero hero ) {
	}

	@Override
	public void onHeroReleased( Hero hero ) {
	}

	@Override
	public boolean enqueue( MultiplayerCommand command ) {
		//the guest always plays as player 1
		if( command == null
				|| command.playerId() != Multiplayer.GUEST_PLAYER )
			return false;

		byte[] encoded = MultiplayerCodec.encodeCommand( command );
		if( encoded == null
				|| transport == null
				|| !transport.send( encoded ) )
			return false;

		// Set only after the transport accepted the bytes, so a failed send leaves the guest free
		// to try again.
		queued = true;
		return true;
	}

	@Override
	public void pumpCommands() {
		if( transport == null )
			return;
		byte[] data;
		while( (data = transport.poll()) != null ){
			Bundle bundle = MultiplayerCodec.decodeBundle( data );
			// Data that fails to decode or is not an authoritative snapshot is dropped. When
			// several snapshots arrive in one pump, each replaces the last, so only the newest is
			// kept.
			if( bundle != null && Dungeon.isAuthoritativeSnapshot( bundle ) )
			{
				pendingSnapshot = bundle;
				ArrayList<MultiplayerEvent> events = new ArrayList<>();
				// Only entries of the snapshot's "events" collection that are `MultiplayerEvent`
				// instances are kept.
				for( Bundlable b : bundle.getCollection( "events" ) )
					if( b instanceof MultiplayerEvent )
						events.add( (MultiplayerEvent)b );
				pendingEvents = events;
			}
		}
	}

	public ArrayList<MultiplayerEvent> peekPendingEvents(){
		return pendingEvents;
	}

	public Bundle peekPendingSnapshot(){
		return pendingSnapshot;
	}

	/**
	 * Does nothing if no snapshot is pending. Otherwise it consumes the snapshot, so a second call
	 * before the next pump is a no-op.
	 */
	public void takePendingSnapshot(){
		Bundle bundle = pendingSnapshot;
		if( bundle == null )
			return;
		pendingSnapshot = null;
		remoteWaitingPlayer = bundle.getInt( "waiting_player" );
		remoteTurnToken = bundle.getLong( "turn_token" );
		remoteAcceptedSequence = bundle.getLong( "accepted_sequence" );
		remotePendingCellTarget = bundle.getBoolean( "pending_cell" );
		remotePendingItemTarget = bundle.getBoolean( "pending_item" );
		// A new snapshot is the host's answer to the sent command, so the guest may submit again
		// if it is now its turn.
		queued = false;
	}

	@Override
	public boolean canSubmitCurrentHero() {
		return !queued
				&& remoteWaitingPlayer == Multiplayer.GUEST_PLAYER
				&& transport != null
				&& transport.isConnected();
	}

	@Override
	public boolean hasPendingCellTarget() {
		return remotePendingCellTarget
				&& remoteWaitingPlayer == Multiplayer.GUEST_PLAYER;
	}

	@Override
	public boolean hasPendingItemTarget() {
		return remotePendingItemTarget
				&& remoteWaitingPlayer == Multiplayer.GUEST_PLAYER;
	}

	@Override
	public int waitingPlayer() {
		return remoteWaitingPlayer;
	}

	@Override
	public long turnToken() {
		return remoteTurnToken;
	}

	@Override
	public long acceptedSequence() {
		return remoteAcceptedSequence;
	}

	@Override
	public byte[] pollSnapshot() {
		// Re-encodes the pending snapshot without consuming it, so repeated calls return the same
		// data until `takePendingSnapshot` runs.
		Bundle snapshot = pendingSnapshot;
		return snapshot == null ? null : MultiplayerCodec.encodeBundle( snapshot );
	}

	public boolean networkConnected(){
		return transport != null && transport.isConnected();
	}

	public boolean networkRunning(){
		return transport != null && transport.isRunning();
	}

	public void closeNetwork(){
		if( transport != null )
			transport.close();
	}
}
