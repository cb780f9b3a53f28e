// Stand-in for the vendor P2P SDK's AVStreamIOHead: the 4-byte head before every packet on a
// channel. Layout, as DeviceSession composes it (ByteConverter.intToBytes(size + 16) then byte 3 set):
//   bytes 0..2  data size, unsigned little-endian (the bytes after this head)
//   byte  3     stream IO type (1 = auth, 2 = video frame, 3 = audio frame, 4 = IO control)
package com.p2p.pppp_api;

public class AVStreamIOHead {
  int dataSize;
  int streamIOType;

  public void setData(byte[] data) {
    dataSize = (data[0] & 0xFF) | (data[1] & 0xFF) << 8 | (data[2] & 0xFF) << 16;
    streamIOType = data[3] & 0xFF;
  }

  public int getDataSize() {
    return dataSize;
  }

  public int getStreamIOType() {
    return streamIOType;
  }
}
