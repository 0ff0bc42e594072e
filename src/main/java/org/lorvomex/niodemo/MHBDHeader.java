package org.lorvomex.niodemo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Map;

public class MHBDHeader extends Header {

	public static final int MHBD_SIGNATURE = Header.asInt ("mhbd");

	protected static Map directory; // FileID -> amdh
	protected static Map playLists;

	/**
	 * Total size starts at the own 104 bytes, so write can add child totals onto it.
	 */
	public MHBDHeader () {
		intValues[2] = getSize ();
	}

	public void readSpecific (final ByteBuffer b) {
		intValues[2] = b.getInt ();
	}

	public void writeSpecific (final ByteBuffer b) {
		b.putInt (intValues[2]) // position 8
			.putInt (1) // position 12
			.putInt (5) // position 16
			.putInt (2) // position 20: constant 2
			;
	}

	/**
	 * Read the complete iTunes database. The file is expected to follow the layout of an iTunesDB file on an iPod.
	 */
	public void readR (final FileChannel chan) throws IOException {
		final long timeStamp = System.currentTimeMillis ();
		// Read header
		read (chan);
		// Read data
		ByteBuffer b = chan.map (FileChannel.MapMode.READ_ONLY, getInt (1), getInt (2) - getInt (1)).order (ByteOrder.LITTLE_ENDIAN);
		// Maps everything after the header, e.g. header 104 and total 5000 give 4896 bytes from
		// offset 104.
		readChildren (b);
		System.out.println (new StringBuffer ("!Total time:").append (System.currentTimeMillis () - timeStamp).append ("ms."));
	}

	public void readChildren (ByteBuffer b) throws IOException {
		final MHSDHeader headerMHSD = new MHSDHeader (); // in iPod format: "mhsd"
		headerMHSD.read (b);
		// Skips the first section by its total size, then slices so the second starts at offset 0.
		// A slice is big-endian, hence the order call again.
		b = (ByteBuffer) b.position (headerMHSD.getInt (2));
		b = b.slice ().order (ByteOrder.LITTLE_ENDIAN);
		headerMHSD.read (b);
	}

	public int getSignature () {
		return MHBD_SIGNATURE; // in iPod format: "mhbd"
	}

	public int getSize () {
		return 104;
	}

	public String toString () {
		return new StringBuffer ().append ("Header mhbd size ").append (getInt (1)).append (" total size ").append (getInt (2)).toString ();
	}
}
