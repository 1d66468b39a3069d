/*
 * Checks how Address.parse splits HOST[:PORT][#ROOM] and when it marks an address as a relay.
 */
package com.obletra.shatteredpixeldungeon.multiplayer;

import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.multiplayer.TcpMultiplayerTransport.Address;
import org.junit.Test;

import static org.junit.Assert.*;

public class AddressTest {

	@Test
	public void parsesHostPortAndRoom() {
		Address plain = Address.parse(" host ");
		assertEquals("host", plain.host);
		assertEquals(SPDSettings.mpPort(), plain.port);
		assertFalse(plain.relay);

		Address relay = Address.parse("host:1234#7");
		assertEquals("host", relay.host);
		assertEquals(1234, relay.port);
		assertEquals(7, relay.room);
		assertTrue(relay.relay);

		assertEquals(1234, Address.parse("host:1234").port);
		// A port that is not a number stays part of the host name.
		assertEquals("host:abc", Address.parse("host:abc").host);
		// A room of 0 does not make the address a relay.
		assertFalse(Address.parse("host#0").relay);
		// A room that is not a number becomes its string hash, read as unsigned.
		assertEquals(0xFFFFFFFFL & "lobby".hashCode(), Address.parse("host#lobby").room);
		assertNull(Address.parse(""));
		assertNull(Address.parse(":1234#7"));
	}
}
