/*
 * Decodes a 264-byte mail settings reply into strings and numbers that the getters expose. The
 * layout is a 64-byte server name, a 4-byte port, a 1-byte SSL flag, 3 padding bytes, an 80-byte
 * user name, a 32-byte password and an 80-byte receiver address. 64+4+4+80+32+80 gives 264. If the
 * buffer is too short, every field goes back to its default, with port 25 and empty strings.
 */
package com.p2p.pppp_api;

import net.zalvelix.plus.ByteConverter;

public class Ex_IOCTRLGetEmailResp {
  public static final int LEN_HEAD = 264;
  String smtp_svr = "";
  int smtp_port = 25;
  byte bSSL = 0;//是否为SSL加密模式，例如SSL的服务器端口一般是465，常用的邮件发送协议(SMTP，也就是非SSL加密的邮件发送协议)，一般服务器端口是25，
  //当然有些邮件服务器协议是支持465和25的，并且可以互相转化。
  String username = "";
  String password = "";
  String receiver_email = "";

  /**
   * Scans at most maxLen bytes for a zero terminator and decodes the bytes before it with the
   * platform charset. For example, "abc" followed by 0 inside a 64-byte field stops at start+3 and
   * returns "abc". A field with no zero returns all maxLen bytes. A zero in the first byte returns
   * "".
   */
  public static String bytesToString(byte[] data, int start, int maxLen) {
    int index = start;
    int count = maxLen;
    //获得实际字符串数据长度
    while ((index < start + count) && (data[index] != 0)) {
      index++;
    }
    //字符串长度为0
    if (index == start) return "";
    return new String(data, start, index - start);
  }

  private void reset() {
    this.smtp_svr = "";
    this.smtp_port = 25;
    this.bSSL = 0;
    this.username = "";
    this.password = "";
    this.receiver_email = "";
  }

  public String getEmailSvr() {
    return this.smtp_svr;
  }

  public int getEmailSvrPort() {
    return this.smtp_port;
  }

  public String getPassword() {
    return this.password;
  }

  public String getRecverMail() {
    return this.receiver_email;
  }

  public String getUsername() {
    return this.username;
  }

  public boolean isSSL() {
    return this.bSSL != 0;
  }

  public void setData(byte[] data, int index) {
    // The check looks only at the total length, so with index above 0 the reads near the end rely
    // on the caller to leave 264 bytes after index.
    if ((data == null) || (data.length < 264)) {
      reset();
      return;
    }
    int end = index;
    int lenStr = 64;
    //邮件SMTP服务器的地址
    this.smtp_svr = bytesToString(data, end, lenStr);
    end += lenStr;
    lenStr = 4;
    //邮件SMTP服务器的地址端口
    this.smtp_port = ByteConverter.readInt(data, end);
    end += lenStr;
    //邮件SMTP服务器是否为SSL加密模式
    this.bSSL = data[end];
    end++;
    //跳过3字节
    end += 3;
    lenStr = 80;
    //发送邮箱用户名
    this.username = bytesToString(data, end, lenStr);
    end += lenStr;
    lenStr = 32;
    //发送邮箱密码
    this.password = bytesToString(data, end, lenStr);
    end += lenStr;
    lenStr = 80;
    //接收邮箱
    this.receiver_email = bytesToString(data, end, lenStr);
  }
}
