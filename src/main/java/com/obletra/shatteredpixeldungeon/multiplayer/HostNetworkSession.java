package com.obletra.shatteredpixeldungeon.multiplayer;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Signal;

/**
 * Host-side loopback session with TCP transport.
 * Local host commands go through the in-process queue.
 * Remote guest commands arrive via the network transport (player 1).
 */
public class HostNetworkSession extends LoopbackMultiplayerSession {

	private final TcpMultiplayerTransport transport;
	private final GLogRecorder logRecorder = new GLogRecorder();
	// Set while a command from the guest waits in player 1's queue.
	private boolean guestCommandQueued;

	public HostNetworkSession( TcpMultiplayerTransport transport ){
		this.transport = transport;
		GLog.update.add( logRecorder );
	}

	@Override
	public synchronized boolean enqueue( MultiplayerCommand command ){
		if( command == null )
			return false;

		//player 1 is the remote guest; its commands only arrive via the network
		if( command.playerId() == Multiplayer.GUEST_PLAYER )
			return false;

		return super.enqueue( command );
	}

	@Override
	public void pumpCommands(){
		// The network is drained first, so a guest command that has just arrived can be applied in
		// this same call.
		pumpNetwork();
		boolean guestCommandPumped = guestCommandQueued && waitingPlayer() == Multiplayer.GUEST_PLAYER;
		super.pumpCommands();
		if( !guestCommandPumped )
			return;
		guestCommandQueued = false;
		// A guest command that left player 1's turn open (refused, or a selector opened) is
		// answered with a snapshot, since only that lets the guest submit again.
		if( waitingPlayer() == Multiplayer.GUEST_PLAYER )
			publishSnapshot( MultiplayerCodec.encodeBundle( Dungeon.createAuthoritativeSnapshot() ) );
	}

	private void pumpNetwork(){
		if( transport == null )
			return;

		byte[] data;
		// deliverEncodedCommand refuses anything while player 1 already has a command queued. Such
		// extra messages are dropped, not retried.
		while( (data = transport.poll()) != null )
			guestCommandQueued |= deliverEncodedCommand( Multiplayer.GUEST_PLAYER, data );
	}

	@Override
	protected void publishSnapshot( byte[] data ){
		// The guest receives every snapshot passed in here, including ones the base class skips as
		// identical to the previous one.
		super.publishSnapshot( data );
		if( transport != null && data != null )
			transport.send( data );
	}

	public boolean networkConnected(){
		return transport != null && transport.isConnected();
	}

	public boolean networkRunning(){
		return transport != null && transport.isRunning();
	}

	public void closeNetwork(){
		// Removes the listener the constructor added to GLog.update.
		GLog.update.remove( logRecorder );
		if( transport != null )
			transport.close();
	}

	private static class GLogRecorder implements Signal.Listener<String> {
		@Override
		public boolean onSignal( String text ) {
			Multiplayer.recordLog( text );
			return false;
		}
	}
}
