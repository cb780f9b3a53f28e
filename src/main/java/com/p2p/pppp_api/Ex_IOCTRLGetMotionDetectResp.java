package com.p2p.pppp_api;

/**
 * Response whose sensitivity is a 4-byte little-endian int at offset index + 4.
 */
public class Ex_IOCTRLGetMotionDetectResp {
  public static final int LEN_HEAD = 8;
  int sensitivity = 0;

  private void reset() {
    this.sensitivity = 0;
  }

  /**
   * Maps 1..100 into levels 1 to 4 in 25-point steps, for example 60 gives 3. The field keeps the
   * raw value, so a second call gives the same level.
   */
  public int getSensitivity() {
    int level;
    if ((this.sensitivity < 0) || (this.sensitivity > 100) || (this.sensitivity == 0)) {
      level = 0;
    }
    else if (this.sensitivity <= 25)
      level = 1;
    else if (this.sensitivity <= 50)
      level = 2;
    else if (this.sensitivity <= 75)
      level = 3;
    else level = 4;
    return level;
  }

  public void setData(byte[] data, int index) {
    if ((data == null) || (data.length < 8)) {
      reset();
      return;
    }
    int end = index + 4;
    // Assembled little-endian by hand, independent of ByteConverter.
    this.sensitivity = (data[(end + 3)] & 0xFF) << 24 | (data[(end + 2)] & 0xFF) << 16 | (data[(end + 1)] & 0xFF) << 8 | data[end] & 0xFF;
  }
}
