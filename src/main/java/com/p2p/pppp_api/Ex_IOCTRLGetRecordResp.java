/*
 * Reads a record-type code from byte 1 of a reply. The getter maps any value outside 0..3 to 0.
 */
package com.p2p.pppp_api;

public class Ex_IOCTRLGetRecordResp {
  public static final int LEN_HEAD = 8;
  short recordType = 0;

  private void reset()
  {
    this.recordType = 0;
  }

  public int getRecordType()
  {
    // The byte is read unsigned, so values 4..255 can arrive. The getter writes 0 back into the
    // field, so later calls also return 0.
    if ((this.recordType < 0) || (this.recordType > 3)) {
      this.recordType = 0;
    }

    return this.recordType;
  }

  public void setData(byte[] data, int index) {
    if ((data == null) || (data.length < 8)) {
      reset();
      return;
    }
    int end = index + 1;
    this.recordType = (short)(data[end] & 0xFF);
  }
}
