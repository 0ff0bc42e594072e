/*
 * Reads an mhod record: its total size in slot 2 and a type in slot 17, then a value read by a
 * StringHeader or, for type 100, an IntHeader, which is copied into objValues[3].
 */
package org.lorvomex.niodemo;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This class represents mhod signatures. Subclasses <code>Header<code>.
 */
public class MHODHeader extends Header {
  public static final int MHOD_SIGNATURE = Header.asInt("mhod");
  public static final int PLAYLIST_TYPE = 100;

  /**
   * Until a read replaces it, the total size defaults to the 24-byte header length.
   */
  public MHODHeader () { intValues[2] = getSize(); }

  public void readSpecific(ByteBuffer bb) {
    intValues[2] = bb.getInt();
    intValues[17] = bb.getInt();
  }

  public void readChildren(ByteBuffer bb) throws IOException { 
    // Only type 100 takes the integer path; every other type, known or not, is decoded as a
    // string, so type 1 goes to StringHeader.
    if (MHODHeader.PLAYLIST_TYPE != getInt(17)) {
      StringHeader sh = new StringHeader();
      sh.readSpecific(bb);
      objValues[3] = sh.get(103); 
    } else {
      IntHeader ih = new IntHeader();
      ih.readSpecific(bb);
      objValues[3] = ih.get(103); 
    }
  }

  public void writeSpecific(ByteBuffer bb) {
    bb.putInt(intValues[2]);
    bb.putInt(intValues[17]);
  }

  public int getSignature() {
    return MHOD_SIGNATURE;
  }

  public int getSize() {
    return 24;
  }

  public String toString() {
    return new StringBuffer("Header mhod size ").append(getInt(1)).append(" total size ").append(getInt(2)).append(
      " type ").append(getInt(17)).append(" value ").append(get(103)).toString();
  }
}//~ END MHODHeader CLASS =====================================================
