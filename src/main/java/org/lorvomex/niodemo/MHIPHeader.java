/*
 * Encodes and decodes a fixed 76-byte mhip record, a play list entry that carries a file
 * identifier and an attribute count; ITunesDb looks up that identifier in its directory map.
 */
package org.lorvomex.niodemo;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MHIPHeader extends Header {

	protected static final int MHIP_SIGNATURE = Header.asInt ("mhip");

	public MHIPHeader () {
		intValues[2] = getSize ();
	}

	public void readSpecific (final ByteBuffer b) {
		intValues[2] = b.getInt ();
		intValues[5] = b.getInt ();
		// This is an absolute read at offset 24, so the buffer position stays where the two
		// relative reads left it.
		intValues[6] = b.getInt (24); // identifier
	}

	public void writeSpecific (final ByteBuffer b) {
		b.putInt (intValues[2])
			.putInt (intValues[5])
			.putInt (24, intValues[6])
			.putInt (28, 0xbafe18e8)
			;
	}

	public void readChildren (final ByteBuffer b) throws IOException {
	}

	public int getSignature () {
		return MHIP_SIGNATURE; // in iPod format: "mhip"
	}

	public int getSize () {
		return 76;
	}

	public String toString () {
		return new StringBuffer ().append ("Header mhip size ").append (getInt (1)).append (" total size ").append (getInt (2)).append (" identifier ").append (getInt (6)).append (" num attributes ").append (getInt (5)).toString ();
	}
}
