/*
 * Decodes and encodes a string record: a 16-byte header with two ints at its start, followed by
 * the string as chars. It reads from a mapped file region, from the channel's current position, or
 * from a buffer another header passes in, and writes header and chars in one buffer.
 */
package org.lorvomex.niodemo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

/**
 * This class reads and writes a string header: a 16 byte header followed by
 * the characters of the string.
 */
public class StringHeader extends Header {

  public StringHeader(String value) {
    intValues[4] = 1;
    // Each char takes two bytes, so "abc" gives a data length of 6.
    intValues[8] = value.length() * 2; //char is 2 bytes
    intValues[2] = intValues[8] + intValues[1];
    objValues[3] = value;
  }

  public StringHeader() {
  }

  public int read(FileChannel fc, int position) throws IOException {
    throw new UnsupportedOperationException();
  }

  public void readChildren(ByteBuffer bb) throws IOException {
  }

  public int read(FileChannel fc, int position, int length) throws IOException {
    ByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY,
      position, length).order(ByteOrder.LITTLE_ENDIAN);
    readSpecific(bb);
    return position+length;
  }

  public void read(int length, FileChannel fc) throws IOException {
    ByteBuffer bb = ByteBuffer.allocateDirect(length).order(ByteOrder.LITTLE_ENDIAN);
    fc.read(bb);
    // Rewinding returns to byte 0, so readSpecific sees the ints that fc.read just filled.
    bb.rewind();
    readSpecific(bb);
  }

  public void readSpecific(ByteBuffer bb) {
    intValues[1] = getSize();
    intValues[4] = bb.getInt();
    intValues[8] = bb.getInt(); //get length of data field
    intValues[2] = intValues[8] + intValues[1];
    // The data always lies from byte 16 to 16 plus the length, wherever the two ints ended, and is
    // decoded in bb's byte order; a 10-byte length yields 5 chars and a total size of 26.
    objValues[3] = ((ByteBuffer) bb.position(intValues[1]).limit(intValues[1] + intValues[8])).asCharBuffer().toString();
  }

  public void write(FileChannel fc) throws IOException {
    ByteBuffer bb =
      ByteBuffer.allocateDirect(getSize()+getInt(8)).order(ByteOrder.LITTLE_ENDIAN);
    bb.putInt(getInt(4));
    bb.putInt(getInt(8));
    // The slice makes the chars start at byte 16, and the order is set again because slice() drops
    // it; bytes 8 to 15 stay zero from allocation.
    writeSpecific(((ByteBuffer)bb.position(getSize())).slice().order(ByteOrder.LITTLE_ENDIAN));
    bb.rewind();
    fc.write(bb);
  }

  public void writeSpecific(ByteBuffer bb) {
    if(objValues[3] != null)
      bb.asCharBuffer().put((String)objValues[3]);
  }

  public int getSignature() {
    throw new UnsupportedOperationException();
  }

  public int getSize() {
    return 16;
  }

  public String toString() {
    return new StringBuffer()
      .append("Header data length ")
      .append(getInt(8))
      .append(" data ")
      .append(get(103))
      .toString();
  }
}//~ END StringHeader CLASS ===========================================================
