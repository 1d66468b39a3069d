package com.obletra.shatteredpixeldungeon.multiplayer;

import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.ObleTraDungeon;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ConcurrentLinkedQueue;

//Multiplayer connection over TCP. Three modes:
// - HOST_DIRECT: bind 0.0.0.0:port and wait for one peer (needs port forwarding).
// - HOST_RELAY: open an outbound connection to the relay, sending our room number.
// - GUEST: open an outbound connection to the given address.
//Frames are a size-prefixed byte payload, read by a single receive thread over a single socket.
public class TcpMultiplayerTransport {

	public static final int PROTOCOL_VERSION = 1;

	//Role bytes exchanged immediately after connecting, followed by the protocol version and room.
	public static final byte ROLE_HOST = 1;
	public static final byte ROLE_GUEST = 2;
	/**
	 * Ten bytes: the role byte, the protocol byte, then the room as the 8-byte long written by
	 * writeLong.
	 */
	public static final int HANDSHAKE_SIZE = 1 /*role*/ + 1 /*protocol*/ + 8 /*room*/;

	//Hard cap on a single frame, so a corrupt length field can never allocate unbounded memory.
	private static final int MAX_FRAME_SIZE = 32 * 1024 * 1024;

	public enum Mode { HOST_DIRECT, HOST_RELAY, GUEST }

	private final Mode mode;
	private final String address;   //host or relay address for outbound modes
	private final int port;
	private final long room;       //room number for relay pairing (0 = none)

	private ServerSocket serverSocket;
	private Socket socket;
	private DataInputStream input;
	private DataOutputStream output;
	private final Object writeLock = new Object();

	private volatile boolean running;
	private volatile boolean connected;

	private final ConcurrentLinkedQueue<byte[]> incoming = new ConcurrentLinkedQueue<>();

	private Thread acceptThread;
	private Thread readThread;

	private TcpMultiplayerTransport( Mode mode, String address, int port, long room ){
		this.mode = mode;
		this.address = address;
		this.port = port;
		this.room = room;
	}

	//--- factories ---

	public static TcpMultiplayerTransport hostDirect( int port ){
		TcpMultiplayerTransport t = new TcpMultiplayerTransport(Mode.HOST_DIRECT, null, port, 0);
		t.start();
		return t;
	}

	public static TcpMultiplayerTransport hostRelay( String address, int port, long room ){
		TcpMultiplayerTransport t = new TcpMultiplayerTransport(Mode.HOST_RELAY, address, port, room);
		t.start();
		return t;
	}

	public static TcpMultiplayerTransport guest( String address, int port, long room ){
		TcpMultiplayerTransport t = new TcpMultiplayerTransport(Mode.GUEST, address, port, room);
		t.start();
		return t;
	}

	//--- lifecycle ---

	private void start(){
		running = true;
		switch (mode){
			case HOST_DIRECT:
				try {
					serverSocket = new ServerSocket();
					// Reuse must be set before bind to take effect; it lets the port be bound
					// again soon after an earlier socket on it closed.
					serverSocket.setReuseAddress(true);
					serverSocket.bind(new InetSocketAddress(port));
				} catch (IOException e){
					ObleTraDungeon.reportException(e);
					running = false;
					return;
				}
				startListener();
				break;
			case HOST_RELAY:
			case GUEST:
				connectOut();
				break;
		}
	}

	//direct hosting: accept one peer; any further connections are closed right away
	private void startListener(){
		acceptThread = new Thread("SHPD MP Accept"){
			@Override
			public void run(){
				try {
					while (running){
						// Blocks until a peer connects; close() closing serverSocket ends this
						// wait with an exception, which is not reported because running is already
						// false.
						Socket client = serverSocket.accept();
						if (socket != null){
							//only one peer per game
							try { client.close(); } catch (IOException ignored){}
							continue;
						}
						setupConnection(client, /*hostRole*/true);
					}
				} catch (IOException e){
					if (running) {
						ObleTraDungeon.reportException(e);
					}
					running = false;
				}
			}
		};
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	private void connectOut(){
		Thread connectThread = new Thread("SHPD MP Connect"){
			@Override
			public void run(){
				try {
					Socket client = new Socket();
					// Gives up after 8000 ms if the connection cannot be made.
					client.connect(new InetSocketAddress(address, port), 8000);
					setupConnection(client, /*hostRole*/false);
				} catch (IOException e){
					if (running) {
						ObleTraDungeon.reportException(e);
					}
					running = false;
				}
			}
		};
		connectThread.setDaemon(true);
		connectThread.start();
	}

	/**
	 * Synchronized with closeConnection, so a close cannot run while socket and streams are being
	 * set.
	 */
	private synchronized void setupConnection( Socket client, boolean hostRole ){
		try {
			client.setTcpNoDelay(true);
			socket = client;
			input = new DataInputStream(client.getInputStream());
			output = new DataOutputStream(client.getOutputStream());
			// The handshake goes out before connected is set, so send() cannot put a frame on the
			// wire ahead of it.
			sendHandshake();
			connected = true;

			readThread = new Thread("SHPD MP Read"){
				@Override
				public void run(){
					// Both ends of a direct connection (a guest with room 0) read the peer's
					// handshake; the relay forwards none, so through it frames start straight away.
					readLoop(/*expectPeerHandshake*/hostRole || (mode == Mode.GUEST && room == 0));
				}
			};
			readThread.setDaemon(true);
			readThread.start();
		} catch (IOException e){
			ObleTraDungeon.reportException(e);
			closeConnection();
		}
	}

	private void sendHandshake() throws IOException {
		byte role = (mode == Mode.GUEST) ? ROLE_GUEST : ROLE_HOST;
		synchronized (writeLock){
			output.writeByte(role);
			output.writeByte(PROTOCOL_VERSION);
			output.writeLong(room);
			output.flush();
		}
	}

	private void readLoop( boolean expectPeerHandshake ){
		try {
			if (expectPeerHandshake){
				byte[] handshake = new byte[HANDSHAKE_SIZE];
				input.readFully(handshake);
				if (handshake[1] != PROTOCOL_VERSION){
					throw new IOException("protocol version mismatch");
				}
				if (mode == Mode.HOST_DIRECT && handshake[0] != ROLE_GUEST){
					throw new IOException("unexpected peer role");
				}
			}
			while (running){
				int size = input.readInt();
				// Zero is rejected as well as negative values from a corrupt length; send() never
				// writes an empty frame, so the two sides agree.
				if (size <= 0 || size > MAX_FRAME_SIZE){
					throw new IOException("bad frame size");
				}
				byte[] payload = new byte[size];
				input.readFully(payload);
				// Frames wait here until the game thread takes them with poll(), which never
				// blocks.
				incoming.offer(payload);
			}
		} catch (EOFException | SocketException e){
			//peer disconnected or we closed; not an error worth reporting
		} catch (IOException e){
			if (running) {
				ObleTraDungeon.reportException(e);
			}
		} finally {
			// Any way out of the loop drops the connection; running is left as it was.
			closeConnection();
		}
	}

	//--- data ---

	public boolean send( byte[] payload ){
		// Uses the same limits as the reader, so the peer never rejects a frame we managed to
		// send.
		if (!connected || payload == null || payload.length == 0 || payload.length > MAX_FRAME_SIZE){
			return false;
		}
		try {
			// Length and payload are written under one lock, so sends from different threads
			// cannot interleave their frames.
			synchronized (writeLock){
				output.writeInt(payload.length);
				output.write(payload);
				output.flush();
			}
			return true;
		} catch (IOException e){
			// A failed write drops the connection, but running stays true.
			closeConnection();
			return false;
		}
	}

	//next received payload, or null if none are waiting
	public byte[] poll(){
		return incoming.poll();
	}

	public boolean isConnected(){
		return connected;
	}

	public boolean isRunning(){
		return running;
	}

	public void close(){
		// Cleared first, so exceptions from closing sockets under blocked threads are not
		// reported.
		running = false;
		closeConnection();
		try {
			if (serverSocket != null) serverSocket.close();
		} catch (IOException ignored){}
	}

	private synchronized void closeConnection(){
		connected = false;
		try {
			if (socket != null) socket.close();
		} catch (IOException ignored){}
		socket = null;
	}

	//--- address parsing ---

	//parses the address field the player types: "host", "host:port" or "host:port#room".
	//A missing port defaults to SPDSettings.mpPort(); a missing room means "no room" (direct only).
	public static class Address {
		public final String host;
		public final int port;
		public final long room;
		public final boolean relay;

		public Address( String host, int port, long room, boolean relay ){
			this.host = host;
			this.port = port;
			this.room = room;
			this.relay = relay;
		}

		//returns null if the input is unusable
		public static Address parse( String input ){
			if (input == null) return null;
			input = input.trim();
			if (input.isEmpty()) return null;

			//split off an optional room suffix
			String hostPart = input;
			long room = 0;
			int hashIndex = hostPart.indexOf('#');
			if (hashIndex != -1){
				room = parseRoom(hostPart.substring(hashIndex + 1));
				hostPart = hostPart.substring(0, hashIndex);
			}

			//split off an optional port
			int port = SPDSettings.mpPort();
			// The last colon is the one used; if the text after it is not a number, the colon
			// stays in the host, so "host:abc" keeps "host:abc" as the host.
			int colonIndex = hostPart.lastIndexOf(':');
			if (colonIndex != -1){
				try {
					port = Integer.parseInt(hostPart.substring(colonIndex + 1));
					hostPart = hostPart.substring(0, colonIndex);
				} catch (NumberFormatException ignored){
					//not a port after all, keep it as part of the host
				}
			}

			if (hostPart.isEmpty()) return null;
			if (port < 0 || port > 0xFFFF) return null;
			// Relay is chosen only when the room is nonzero, so "host#0" connects directly.
			return new Address(hostPart, port, room, room != 0);
		}

		//maps any room text onto a stable unsigned 32-bit room id. The result is stored in signed long.
		private static long parseRoom( String text ){
			if (text == null || text.isEmpty()) return 0;
			try {
				// Only the low 32 bits are kept: "-1" gives 4294967295, and "4294967296" gives 0,
				// which means no room. Text that is not a number, or too large for a long, is
				// hashed instead. Its hash can also come out as 0.
				return 0xFFFFFFFFL & Long.parseLong(text.trim());
			} catch (NumberFormatException ignored){
				return 0xFFFFFFFFL & text.hashCode();
			}
		}
	}
}
