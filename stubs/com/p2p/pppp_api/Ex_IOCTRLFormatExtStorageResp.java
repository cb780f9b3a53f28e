// Stand-in for the vendor P2P SDK's Ex_IOCTRLFormatExtStorageResp: the 8-byte reply to the
// format-storage request (IO control 39 asks, 40 answers). Chosen plain little-endian layout,
// mirroring the 8-byte request:
//   bytes 0..3  storage index
//   bytes 4..7  result (signed: 0 = done, -1 = not supported, 1 = no SD card, 2 = read-only,
//               3 = hardware error, 4 = failed)
package com.p2p.pppp_api;

public class Ex_IOCTRLFormatExtStorageResp {
  int result;

  public void setData(byte[] data, int offset) {
    result = AVFrameHead.readInt(data, offset + 4);
  }

  public int getResult() {
    return result;
  }
}
