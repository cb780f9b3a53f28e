// Stand-in for the vendor P2P SDK's Ex_IOCTRLSetWifiReq: the body of the set-Wi-Fi request (IO
// control 29). Chosen plain layout, 100 bytes:
//   bytes 0..31   SSID, zero-padded (longer input is cut)
//   bytes 32..95  password, zero-padded (longer input is cut)
//   byte  96      mode
//   byte  97      encryption type
//   bytes 98..99  zero
package com.p2p.pppp_api;

public class Ex_IOCTRLSetWifiReq {
  public static byte[] toBytes(byte[] ssid, byte mode, byte enctype, byte[] password) {
    byte[] data = new byte[100];
    System.arraycopy(ssid, 0, data, 0, Math.min(ssid.length, 32));
    System.arraycopy(password, 0, data, 32, Math.min(password.length, 64));
    data[96] = mode;
    data[97] = enctype;
    return data;
  }
}
