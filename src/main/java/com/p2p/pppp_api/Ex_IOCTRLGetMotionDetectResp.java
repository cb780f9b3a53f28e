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
   * Maps 1..100 into levels 1 to 4 in 25-point steps, for example 60 gives 3. It overwrites the
   * field, so a second call maps the level again: 3 becomes 1.
   */
  public int getSensitivity() {
    if ((this.sensitivity < 0) || (this.sensitivity > 100) || (this.sensitivity == 0)) {
      this.sensitivity = 0;
    }
    else if (this.sensitivity <= 25)
      this.sensitivity = 1;
    else if (this.sensitivity <= 50)
      this.sensitivity = 2;
    else if (this.sensitivity <= 75)
      this.sensitivity = 3;
    else this.sensitivity = 4;
    return this.sensitivity;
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
