// Stand-in for the engine's Game: no window; one scene at a time is created and updated about
// thirty times a second, and the lines typed on standard input are handed to it, one a frame
// ("back" calls its back action).
package com.watabou.noosa;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.LinkedBlockingQueue;

public class Game {

	public static int width = 240;
	public static int height = 160;
	// seconds since the previous frame
	public static float elapsed;

	public static Scene scene;
	// the scene to show from the next frame on
	public static Class<? extends Scene> requestedScene;

	private static final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();

	public static void switchScene( Class<? extends Scene> c ) {
		requestedScene = c;
	}

	public static void run( Class<? extends Scene> first ) throws Exception {
		switchScene( first );
		Thread reader = new Thread( () -> {
			BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );
			try {
				for (String line; (line = in.readLine()) != null; ) lines.add( line.trim() );
			} catch (IOException ignored) {
			}
		}, "input" );
		reader.setDaemon( true );
		reader.start();

		long last = System.nanoTime();
		while (true) {
			if (requestedScene != null) {
				scene = requestedScene.getDeclaredConstructor().newInstance();
				requestedScene = null;
				scene.create();
			}
			long now = System.nanoTime();
			elapsed = (now - last) / 1e9f;
			last = now;
			scene.update();
			// one line a frame, so that a command is pumped before the next line is read
			String line = lines.poll();
			if (line == null || line.isEmpty()) {
			} else if (line.equals( "back" )) {
				scene.onBackPressed();
			} else if (!scene.onInput( line )) {
				System.out.println( "unknown: " + line );
			}
			Thread.sleep( 33 );
		}
	}
}
