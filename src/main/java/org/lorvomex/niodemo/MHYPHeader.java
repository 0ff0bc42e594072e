/*
 * Reads an mhyp playlist record: total size, attribute count, entry count and type, then its
 * children. The playlist's own mhod attributes come first, then each mhip entry directly followed
 * by that entry's mhod records, all packed back to back, each read from a fresh little-endian
 * slice that starts where the previous child ended.
 */
package org.lorvomex.niodemo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class represents mhyp signatures. Subclasses <code>Header<code>.
 */
public class MHYPHeader extends Header {
  public static final int TYPE_VISIBLE_PLAY_LIST = 0;
  public static final int TYPE_MAIN_PLAY_LIST = 1;
  protected static final int MHYP_SIGNATURE = Header.asInt("mhyp");

  public MHYPHeader() {
    intValues[2] = getSize();
  }

  /**
   * Fields come in stream order: total size into slot 2, attribute count into 5, entry count into
   * 4, type into 3; writeSpecific keeps the same order.
   */
  public void readSpecific(ByteBuffer bb) {
    intValues[2] = bb.getInt();
    intValues[5] = bb.getInt();
    intValues[4] = bb.getInt();
    intValues[3] = bb.getInt();
  }

  public void readChildren(ByteBuffer bb) throws IOException {
    MHODHeader mhod;
    MHIPHeader mhip;

    for (int ii = 0; ii < getInt(5); ii++) {
      mhod = new MHODHeader();
      mhod.read(bb);
      bb = ((ByteBuffer) bb.position(mhod.getInt(2))).slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    for (int ii = 0; ii < getInt(4); ii++) {
      mhip = new MHIPHeader();
      mhip.read(bb);
      bb = ((ByteBuffer) bb.position(mhip.getInt(2))).slice().order(ByteOrder.LITTLE_ENDIAN);

      // mhip.getInt(5) is that entry's own mhod count, so with 2 entries of 1 mhod each, the reads
      // run mhip, mhod, mhip, mhod.
      for (int kk = 0; kk < mhip.getInt(5); kk++) {
        mhod = new MHODHeader();
        mhod.read(bb);
        bb = ((ByteBuffer) bb.position(mhod.getInt(2))).slice().order(ByteOrder.LITTLE_ENDIAN);
      }
    }
  }

  public void writeSpecific(ByteBuffer bb) {
    bb.putInt(intValues[2]);
    bb.putInt(intValues[5]);
    bb.putInt(intValues[4]);
    bb.putInt(intValues[3]);
    bb.putInt(0xbafe18d8);
  }

  public int getSignature() {
    return MHYP_SIGNATURE;
  }

  public int getSize() {
    return 112;
  }

  public String toString() {
    return new StringBuffer("Header mhyp size ").append(getInt(1)).append(" total size ").append(getInt(2)).append(" type ").append(getInt(3)).append(" num attributes ").append(getInt(5)).append(" num entries ").append(getInt(4)).toString();
  }
} //~ END MHYPHeader CLASS =====================================================
