// Stand-in for the vendor P2P SDK's AVFrameHead: the 16-byte head of an audio or video frame
// (stream IO types 2 and 3), read after the 4-byte AVStreamIOHead. Offsets 0, 4 and 8 are fixed by
// how DeviceSession.writeCmdPacket/encryptPacket compose a frame; the rest is a chosen plain
// little-endian layout:
//   bytes 0..1   codec id (unsigned; 3 = H.264 video, 1279 = 0x04FF = G.711 audio)
//   byte  2      flag (0 = key frame)
//   byte  3      not read (writeCmdPacket puts its cmdCode here)
//   byte  4      XOR key of the payload
//   byte  5      online number (sessions the device serves)
//   bytes 6..7   zero
//   bytes 8..11  data size (the payload after this head)
//   bytes 12..15 time stamp in milliseconds (unsigned)
package com.p2p.pppp_api;

public class AVFrameHead {
  int codecID;
  int flag;
  byte xorKey;
  int onlineNum;
  int dataSize;
  long timeStamp;

  public void setData(byte[] data, int offset) {
    codecID = (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
    flag = data[offset + 2] & 0xFF;
    xorKey = data[offset + 4];
    onlineNum = data[offset + 5] & 0xFF;
    dataSize = readInt(data, offset + 8);
    timeStamp = readInt(data, offset + 12) & 0xFFFFFFFFL;
  }

  static int readInt(byte[] d, int i) {
    return (d[i] & 0xFF) | (d[i + 1] & 0xFF) << 8 | (d[i + 2] & 0xFF) << 16 | (d[i + 3] & 0xFF) << 24;
  }

  public int getCodecID() {
    return codecID;
  }

  public int getFlag() {
    return flag;
  }

  public byte getXorKey() {
    return xorKey;
  }

  public int getOnlineNum() {
    return onlineNum;
  }

  public int getDataSize() {
    return dataSize;
  }

  public long getTimeStamp() {
    return timeStamp;
  }
}
