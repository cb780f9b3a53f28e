// Stand-in for the vendor P2P SDK's Ex_AuthHead: the 16-byte head of an auth packet (stream IO
// type 1, never encrypted), read after the 4-byte AVStreamIOHead. Same plain little-endian layout
// as the auth replies DeviceSession.sendIoCtrl writes:
//   bytes 0..1  auth type (unsigned; 1 = challenge, 3 = OK, 4 = failed, 6 = full, 8 = privilege limit)
//   bytes 2..3  data size (unsigned; the payload after this head, e.g. the 16-byte challenge or key)
//   bytes 4..15 zero
package com.p2p.pppp_api;

public class Ex_AuthHead {
  int authType;
  int dataSize;

  public void setData(byte[] data) {
    authType = (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
    dataSize = (data[2] & 0xFF) | (data[3] & 0xFF) << 8;
  }

  public int getAuthType() {
    return authType;
  }

  public int getDataSize() {
    return dataSize;
  }
}
