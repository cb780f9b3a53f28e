/*
 * Holds a raw device id found by a LAN search and returns it as text up to its first zero byte.
 */
package com.p2p.pppp_api;

public class SearchLAN_Result {
  byte[] dev_id = null;

  public SearchLAN_Result() {
  }

  public SearchLAN_Result(byte[] name) {
    this.dev_id = name;
  }

  /**
   * Decodes with the platform charset; if there is no zero byte, the whole array is used.
   */
  private String bytesToString(byte[] data) {
    int index = 0;
    while (index < data.length && data[index] != 0)
      index++;
    if (index == 0) return "";
    return new String(data, 0, index);
  }

  public String getDevId() {
    // A holder with no id, such as one made by the no-argument constructor, returns "".
    if (this.dev_id == null) return "";
    return bytesToString(this.dev_id);
  }
}
