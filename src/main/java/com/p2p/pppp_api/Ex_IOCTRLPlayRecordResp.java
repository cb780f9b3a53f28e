/*
 * Decodes a playback reply into a command code and a result code, each a 4-byte int read with
 * ByteConverter.
 */
package com.p2p.pppp_api;

import net.zalvelix.plus.ByteConverter;

public class Ex_IOCTRLPlayRecordResp {
  public static final int LEN_HEAD = 12;
  /**
   * -1 marks a reply that has not been decoded yet or was rejected for being shorter than 12
   * bytes.
   */
  int cmd = -1;
  int result = 0;

  public Ex_IOCTRLPlayRecordResp() {
  }
  public Ex_IOCTRLPlayRecordResp(byte[] data, int index) {
    setData(data, index);
  }

  private void reset() {
    this.cmd = -1;
    this.result = 0;
  }

  public int getCmd() {
    return this.cmd;
  }

  public int getResult() {
    return this.result;
  }

  public void setData(byte[] data, int index) {
    // A null buffer or one under 12 bytes sets cmd to -1 and result to 0. Only the first 8 bytes
    // are actually read.
    if ((data == null) || (data.length < LEN_HEAD)) {
      reset();
      return;
    }
    // fields are always read from the start of the buffer
    int end = 0;
    this.cmd = ByteConverter.readInt(data, end);
    end += 4;
    this.result = ByteConverter.readInt(data, end);
  }
}
