/*
 * Reads an mhsd record whose slot 3 type picks its single child: type 1 reads an mhlt file list,
 * type 2 an mhlp playlist, and any other type fails with an IOException naming it.
 */
package org.lorvomex.niodemo;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This class represents mhsd signatures. Subclasses <code>Header<code>.
 */
public class MHSDHeader extends Header {
  public static final int TYPE_FILE_LIST = 1;
  public static final int TYPE_PLAY_LIST = 2;

  protected static final int MHSD_SIGNATURE = Header.asInt("mhsd");

  /**
   * Total size starts at the 96-byte header length until readSpecific replaces it.
   */
  public MHSDHeader () { intValues[2] = getSize(); }

  public void readSpecific(ByteBuffer bb) {
    intValues[2] = bb.getInt();
    intValues[3] = bb.getInt();
  }

  public int getSignature() {
    return MHSD_SIGNATURE;
  }

  public void readChildren(ByteBuffer bb) throws IOException {
    // With type 3, neither branch matches and reading stops with "Unsupported mhsd type 3".
    if ( getInt(3) == TYPE_FILE_LIST ) {
      MHLTHeader mhlt = new MHLTHeader();
      mhlt.read(bb);
    } else if ( getInt(3) == TYPE_PLAY_LIST ) {
      MHLPHeader mhlp = new MHLPHeader();
      mhlp.read(bb);
    } else
      throw new IOException(new StringBuffer("Unsupported mhsd type ").append(getInt(3)).toString());
  }

  /**
   * Writes total size then type, the same order in which readSpecific reads them.
   */
  public void writeSpecific(ByteBuffer bb) {
    bb.putInt(intValues[2]);
    bb.putInt(intValues[3]);
  }

  public int getSize() {
    return 96;
  }

  public String toString() {
    return new StringBuffer("Header mhsd size ").append(getInt(1)).append(" total size ").append(getInt(2)).append(
      " type ").append(getInt(3)).toString();
  }
}//~ END MHSDHeader CLASS =====================================================
