/*
 * Decodes and encodes a record whose payload is one little-endian int, kept in objValues[3]. The
 * record can be read from a mapped region at an explicit offset or from the channel's current
 * position. ITunesDb reads these records for mhod entries whose data type equals PLAYLIST_TYPE,
 * sizing them as the mhod's TOTAL_SIZE minus its SIZE.
 */
package org.lorvomex.niodemo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

public class IntHeader extends Header {

	/**
	 * The payload length must be given explicitly, so only the three-argument read can be used.
	 */
	public int read (final FileChannel chan, final int readPosition) throws IOException {
		throw new UnsupportedOperationException ();
	}

	public void readChildren (final ByteBuffer b) throws IOException {
	}

	public int read (final FileChannel chan, final int readPosition, final int size) throws IOException {
		ByteBuffer b = chan.map (FileChannel.MapMode.READ_ONLY, readPosition, size).order (ByteOrder.LITTLE_ENDIAN);
		readSpecific (b);
		return readPosition + size;
	}

	public void read (final int size, final FileChannel chan) throws IOException {
		ByteBuffer b = ByteBuffer.allocateDirect (size).order (ByteOrder.LITTLE_ENDIAN);
		chan.read (b);
		// Rewinding makes decoding start at byte 0 instead of where the channel read left the
		// position.
		b.rewind ();
		readSpecific (b);
	}

	public void readSpecific (final ByteBuffer b) {
		intValues[1] = getSize ();
		intValues[2] = intValues[1] + 4;
		objValues[3] = new Integer (b.getInt ());
	}

	public void write (final FileChannel chan) throws IOException {
		ByteBuffer b = ByteBuffer.allocateDirect (getSize () + 4).order (ByteOrder.LITTLE_ENDIAN);
		b.putInt (getSize ());
		writeSpecific (b);
		b.rewind ();
		chan.write (b);
	}

	public void writeSpecific (final ByteBuffer b) {
		if (objValues[3] != null)
			b.putInt (((Integer) objValues[3]).intValue ());
	}

	public int getSignature () {
		throw new UnsupportedOperationException ();
	}

	public int getSize () {
		return 4;
	}

	public String toString () {
		return new StringBuffer ().append ("Header data ").append (get (103)).toString ();
	}
}
