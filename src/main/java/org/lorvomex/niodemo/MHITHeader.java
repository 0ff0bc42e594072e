/*
 * Maps a 160-byte mhit track record to indexed int and date fields and back, using the same
 * offset-to-index pairing in both directions so a round trip keeps each field in place.
 * readChildren then walks the record's mhod attributes and collects the header fields and
 * attribute data into the holder shared through the static MHLTHeader.amdh.
 */
package org.lorvomex.niodemo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class MHITHeader extends Header {

	protected static final int MHIT_SIGNATURE = Header.asInt ("mhit");

	public MHITHeader () {
		intValues[2] = getSize ();
	}

	public void readSpecific (final ByteBuffer b) {
		// Only the first three reads are relative; as the position comments show, they start at
		// offset 8. Every later read uses an absolute offset and leaves the position alone.
		intValues[2] = b.getInt (); // position 8
		intValues[5] = b.getInt (); // position 12: number of children
		intValues[6] = b.getInt (); // position 16: identifier
		intValues[7] = b.getInt (28); // position 28
		intValues[16] = b.getInt (36); // position 36
		intValues[8] = b.getInt (40); // position 40
		intValues[9] = b.getInt (52); // position 52
		intValues[10] = b.getInt (44); // position 44
		intValues[12] = b.getInt (56); // position 56
		intValues[11] = b.getInt (60); // position 60
		intValues[13] = b.getInt (64); // position 64
		intValues[14] = b.getInt (68); // position 68
		intValues[15] = b.getInt (72); // position 72
		// Dates are stored as int seconds shifted by dateDelta and scaled by 1000L into
		// milliseconds; for example, a stored 0 yields the instant dateDelta seconds after the
		// epoch.
		objValues[0] = new Date (1000L * (dateDelta + b.getInt (32)));
		objValues[1] = new Date (1000L * (dateDelta + b.getInt (100)));
		objValues[2] = new Date (1000L * (dateDelta + b.getInt (84)));
	}

	public void writeSpecific (final ByteBuffer b) {
		b.putInt (intValues[2]) // position 8
			.putInt (intValues[5]) // number of children
			.putInt (intValues[6]) // identifier
			.putInt (1) // constant 1
			;
		b.putInt (28, intValues[7]); // position 28
		if (objValues[0] != null)
			b.putInt (32, (int) (((Date) objValues[0]).getTime () / 1000 - dateDelta)); // position 32
		b.putInt (40, intValues[8]); // position 40
		b.putInt (52, intValues[9]);
		b.putInt (44, intValues[10]);
		b.putInt (56, intValues[12]);
		b.putInt (60, intValues[11]);
		b.putInt (64, intValues[13]);
		b.putInt (68, intValues[14]);
		b.putInt (72, intValues[15]);
	}

	public void readChildren (ByteBuffer b) throws IOException {
		MHLTHeader.amdh.set ("length", get (LENGTH));
		MHLTHeader.amdh.set ("file length", get (FILE_SIZE));
		MHLTHeader.amdh.set ("track", get (TRACK));
		MHLTHeader.amdh.set ("bitrate", get (BITRATE));
		MHLTHeader.amdh.set ("created", get (CREATE_DATE));
		MHLTHeader.amdh.set ("year", get (YEAR));
		final MHODHeader mhodHeader = new MHODHeader (); // in iPod format: "mhod"
		for (int i=0; i < getInt (NUM_ATTRIBUTES); i++) {
			mhodHeader.read (b);
			MHLTHeader.amdh.set (mhodHeader.getInt (DATA_TYPE), mhodHeader.get (DATA));
			// Skip to the end of this mhod, then slice so the next mhod starts at index 0. The
			// slice comes back big-endian, so little-endian order is applied again.
			b = (ByteBuffer) b.position (mhodHeader.getInt (TOTAL_SIZE));
			b = b.slice ().order (ByteOrder.LITTLE_ENDIAN);
		}
	}

	public int getSignature () {
		return MHIT_SIGNATURE; // in iPod format: "mhit"
	}

	public int getSize () {
		return 160;
	}

	public String toString () {
		return new StringBuffer ().append ("Header mhit size ").append (getInt (1)).append (" additional attributes ").append (getInt (5)).append (" identifier ").append (getInt (6)).append (" created ").append (get (100)).append (" modified ").append (get (101)).toString ();
	}
}
