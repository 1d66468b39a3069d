// Stand-in for the relay server that hosts and guests meet through. It reads each connection's
// ten-byte handshake (role, protocol version, room), pairs a host with a guest of the same room in
// whichever order they come, then copies bytes both ways until either side closes. It forwards no
// handshake and sends nothing of its own. Start it with:
//     java -cp target/obletra-dungeon.jar relay.RelayServer PORT
package relay;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

public class RelayServer {

	private static final int ROLE_HOST = 1;
	private static final int ROLE_GUEST = 2;

	// the connection of each role and room that waits for its partner, keyed "role#room"
	private static final HashMap<String, Socket> waiting = new HashMap<>();

	public static void main( String[] args ) throws IOException {
		if (args.length != 1) {
			System.err.println( "usage: relay.RelayServer PORT" );
			System.exit( 1 );
		}
		serve( new ServerSocket( Integer.parseInt( args[0] ) ) );
	}

	public static void serve( ServerSocket server ) throws IOException {
		System.out.println( "Relay listening on port " + server.getLocalPort() );
		while (true) {
			Socket socket = server.accept();
			start( () -> pair( socket ) );
		}
	}

	private static void pair( Socket socket ) {
		Socket partner;
		try {
			DataInputStream in = new DataInputStream( socket.getInputStream() );
			int role = in.readByte();
			in.readByte();
			long room = in.readLong();
			if (role != ROLE_HOST && role != ROLE_GUEST) throw new IOException( "unknown role" );
			synchronized (waiting) {
				partner = waiting.remove( (ROLE_HOST + ROLE_GUEST - role) + "#" + room );
				// a newer connection of the same role and room takes the older one's place
				if (partner == null) close( waiting.put( role + "#" + room, socket ) );
			}
		} catch (IOException e) {
			close( socket );
			return;
		}
		if (partner != null) {
			start( () -> copy( socket, partner ) );
			start( () -> copy( partner, socket ) );
		}
	}

	private static void copy( Socket from, Socket to ) {
		try {
			from.getInputStream().transferTo( to.getOutputStream() );
		} catch (IOException ignored) {
		}
		close( from );
		close( to );
	}

	private static void start( Runnable task ) {
		Thread thread = new Thread( task );
		thread.setDaemon( true );
		thread.start();
	}

	private static void close( Socket socket ) {
		try {
			if (socket != null) socket.close();
		} catch (IOException ignored) {
		}
	}
}
