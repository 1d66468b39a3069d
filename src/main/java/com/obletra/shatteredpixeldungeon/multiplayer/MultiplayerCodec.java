package com.obletra.shatteredpixeldungeon.multiplayer;

import com.watabou.utils.Bundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Turns commands and bundles into the bytes that go between players, and back. A command travels
 * as the bundle its storeInBundle writes. Anything that cannot be encoded or read gives null.
 */
public final class MultiplayerCodec {

	private MultiplayerCodec() {}

	public static byte[] encodeCommand(MultiplayerCommand command) {
		if (command == null) return null;
		Bundle bundle = new Bundle();
		command.storeInBundle(bundle);
		return encodeBundle(bundle);
	}

	public static MultiplayerCommand decodeCommand(byte[] data) {
		Bundle bundle = decodeBundle(data);
		if (bundle == null) return null;
		MultiplayerCommand command = new MultiplayerCommand();
		command.restoreFromBundle(bundle);
		return command;
	}

	public static byte[] encodeBundle(Bundle bundle) {
		if (bundle == null) return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Bundle.write(bundle, out);
			return out.toByteArray();
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	public static Bundle decodeBundle(byte[] data) {
		if (data == null) return null;
		try {
			return Bundle.read(new ByteArrayInputStream(data));
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}
}
