/*
 * Reads an mhlp record whose only specific field is a list count in slot 4, then reads that many
 * mhyp children packed back to back; writeSpecific writes the same count.
 */
package org.lorvomex.niodemo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class represents mhlp signatures. Subclasses <code>Header<code>.
 */
public class MHLPHeader extends Header {
  protected static final int MHLP_SIGNATURE = Header.asInt("mhlp");

  public void readSpecific(ByteBuffer bb) {
    intValues[4] = bb.getInt();
  }

  public void readChildren(ByteBuffer bb) throws IOException {
    for (int ii = 0; ii < getInt(4); ii++) {
      MHYPHeader mhyp = new MHYPHeader();
      mhyp.read(bb);
      // Re-slicing at the child's total size, getInt(2), makes the next mhyp start at offset 0;
      // slice() resets byte order to big-endian, so little-endian must be set again.
      bb = ((ByteBuffer) bb.position(mhyp.getInt(2))).slice().order(ByteOrder.LITTLE_ENDIAN);
    }
  }

  public void writeSpecific(ByteBuffer bb) {
    bb.putInt(intValues[4]);
  }

  public int getSignature() {
    return MHLP_SIGNATURE;
  }

  public int getSize() {
    return 92;
  }

  public String toString() {
    return new StringBuffer("Header mhlp size ").append(getInt(1)).append(" num lists ").append(
        getInt(4)).toString();
  }
}//~ END MHLPHeader CLASS ====================================================
