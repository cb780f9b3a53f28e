/*
 * Decodes a video settings reply of six consecutive unsigned bytes: camera index, bit field,
 * quality, orientation, environment and install direction. Each getter keeps the value only inside
 * its own range (quality 0..5, orientation 0..3, environment 0..2, install direction 0 or 1).
 * Anything else is written back as 0 and returned as 0. A null buffer or one shorter than 8 bytes
 * clears every field.
 */
package com.p2p.pppp_api;

public class Ex_IOCTRLGetVideoParameterResp {
  public static final int LEN_HEAD = 8;
  short cam_index = 0;
  short bit_field = 0;
  short quality = 0;
  short orientation = 0;
  short environment = 0;
  short installDirect = 0;

  private void reset() {
    this.cam_index = 0;
    this.bit_field = 0;
    this.quality = 0;
    this.orientation = 0;
    this.environment = 0;
    this.installDirect = 0;
  }

  public int getEnvironment() {
    if ((this.environment < 0) || (this.environment > 2)) {
      this.environment = 0;
    }
    return this.environment;
  }

  public int getInstallDirect() {
    // Any value other than 0 or 1, for example 2, is stored back as 0.
    if ((this.installDirect != 0) && (this.installDirect != 1)) {
      this.installDirect = 0;
    }
    return this.installDirect;
  }

  public int getOrientation() {
    if ((this.orientation < 0) || (this.orientation > 3)) {
      this.orientation = 0;
    }
    return this.orientation;
  }

  public int getQuality() {
    if ((this.quality < 0) || (this.quality > 5)) {
      this.quality = 0;
    }
    return this.quality;
  }

  public void setData(byte[] data, int index) {
    if ((data == null) || (data.length < 8)) {
      reset();
      return;
    }

    // Reads six bytes from index onward. The length check covers only the whole buffer, so the
    // caller must leave six bytes after index.
    int end = index;
    this.cam_index = (short)(data[end] & 0xFF);
    end++;
    this.bit_field = (short)(data[end] & 0xFF);
    end++;

    this.quality = (short)(data[end] & 0xFF);
    end++;

    this.orientation = (short)(data[end] & 0xFF);
    end++;

    this.environment = (short)(data[end] & 0xFF);
    end++;

    this.installDirect = (short)(data[end] & 0xFF);
  }
}
