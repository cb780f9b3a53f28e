// Stand-in for the vendor P2P SDK's AVIOCtrlHead: the 16-byte head of an IO control packet (stream
// IO type 4), read after the 4-byte AVStreamIOHead. Layout, as DeviceSession.sendIoCtrl and
// encryptPacket compose it (little-endian):
//   bytes 0..1  IO control type (unsigned)
//   bytes 2..3  data size (unsigned; the payload after this head)
//   byte  4     XOR key of the payload
//   bytes 5..15 zero
package com.p2p.pppp_api;

public class AVIOCtrlHead {
  int ioCtrlType;
  int dataSize;
  byte xorKey;

  public void setData(byte[] data, int offset) {
    ioCtrlType = (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
    dataSize = (data[offset + 2] & 0xFF) | (data[offset + 3] & 0xFF) << 8;
    xorKey = data[offset + 4];
  }

  public int getIOCtrlType() {
    return ioCtrlType;
  }

  public int getDataSize() {
    return dataSize;
  }

  public byte getXorKey() {
    return xorKey;
  }
}
