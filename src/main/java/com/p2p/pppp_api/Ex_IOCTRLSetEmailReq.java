/*
 * Encodes mail settings into the same 264-byte layout that Ex_IOCTRLGetEmailResp decodes. The
 * setters ignore null strings, so an empty default stays in place. getBytes then zero-fills the
 * buffer and copies each field into its fixed slot.
 */
package com.p2p.pppp_api;

import java.util.Arrays;

import net.zalvelix.plus.ByteConverter;

public class Ex_IOCTRLSetEmailReq {
  public static final int LEN_HEAD = 264;
  String smtp_svr = "";
  int smtp_port = 25;
  byte bSSL = 0;
  String username = "";
  String password = "";
  String receiver_email = "";

  public byte[] getBytes() {
    // The buffer starts all zero, which also fills the padding bytes and the string terminators.
    byte[] data = new byte[264];
    Arrays.fill(data, (byte) 0);
    int index = 0;
    // getBytes() uses the platform default charset, so a non-ASCII name may take more bytes than
    // it has characters.
    byte[] bytes = this.smtp_svr.getBytes();
    // At most 63 bytes are copied, so the slot's last byte stays zero as a terminator. A 70-byte
    // server name is cut to its first 63 bytes.
    int lenCopy = 64 - 1;
    if (bytes.length <= lenCopy) {
      lenCopy = bytes.length;
    }
    System.arraycopy(bytes, 0, data, index, lenCopy);
    index += 64;

    bytes = ByteConverter.intToBytes(this.smtp_port);
    System.arraycopy(bytes, 0, data, index, 4);
    index += 4;

    byte bTmp = this.bSSL;
    data[index] = bTmp;
    // 1 byte flag followed by 3 bytes of padding
    index += 4;

    bytes = this.username.getBytes();
    lenCopy = 80 - 1;
    if (bytes.length <= lenCopy) {
      lenCopy = bytes.length;
    }
    System.arraycopy(bytes, 0, data, index, lenCopy);
    index += 80;

    bytes = this.password.getBytes();
    lenCopy = 32 - 1;
    if (bytes.length <= lenCopy) {
      lenCopy = bytes.length;
    }
    System.arraycopy(bytes, 0, data, index, lenCopy);
    index += 32;

    bytes = this.receiver_email.getBytes();
    lenCopy = 80 - 1;
    if (bytes.length <= lenCopy) {
      lenCopy = bytes.length;
    }
    System.arraycopy(bytes, 0, data, index, lenCopy);

    return data;
  }

  public void setReceiver(String r) {
    if (r != null) this.receiver_email = r;
  }

  public void setSSL(boolean ssl) {
    this.bSSL = (byte)(ssl ? 1 : 0);
  }

  public void setSmtpSvr(String svr, int port) {
    if (svr != null) this.smtp_svr = svr;
    this.smtp_port = port;
  }

  public void setUserPwd(String user, String pwd) {
    if (user != null) this.username = user;
    if (pwd != null) this.password = pwd;
  }
}
