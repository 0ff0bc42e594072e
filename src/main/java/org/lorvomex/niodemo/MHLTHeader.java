/*
 * Reads an mhlt record holding an entry count in slot 4, then reads that many mhit entries and
 * records each one in MHBDHeader.directory, replacing any map built earlier.
 */
package org.lorvomex.niodemo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/**
 * This class represents mhlt signatures. Subclasses <code>Header<code>.
 */
public class MHLTHeader extends Header {
  protected static final int MHLT_SIGNATURE = Header.asInt("mhlt");
  protected static AudioMetaDataHolder amdh; 
 
  public void readSpecific(ByteBuffer bb) {
    intValues[4] = bb.getInt();
  }

  public void readChildren(ByteBuffer bb) throws IOException {
    MHBDHeader.directory = new HashMap<>(getInt(4));
    MHITHeader mhit = new MHITHeader();
    
    for (int ii = 0; ii < getInt(4); ii++) {
      // A new holder goes into the static field before each mhit.read and is then stored under
      // mhit.get(6); a repeated key makes put replace the earlier holder.
      amdh = new AudioMetaDataHolder();
      mhit.read(bb);
      MHBDHeader.directory.put(mhit.get(6), amdh);
      // The one mhit object is reused, so its values are overwritten on every pass; only the
      // stored holders outlast the loop.
      bb = ((ByteBuffer) bb.position(mhit.getInt(2))).slice().order(
          ByteOrder.LITTLE_ENDIAN);
    }
  }

  public void writeSpecific(ByteBuffer bb) {
    bb.putInt(intValues[4]);
  }

  public int getSignature() {
    return MHLT_SIGNATURE;
  }

  public int getSize() {
    return 92;
  }

  public String toString() {
    return new StringBuffer("Header mhlt size ").append(getInt(1)).append(
        " num entries ").append(getInt(4)).toString();
  }
}//~ END MHLTHeader CLASS =====================================================
