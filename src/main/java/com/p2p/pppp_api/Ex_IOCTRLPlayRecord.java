/*
 * Builds the 24-byte playback control request and offers a hex dump helper for logging buffers.
 * The request holds the channel, a playback command and a GMT start time packed by
 * Ex_DayTime_t.parseContent.
 */
package com.p2p.pppp_api;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import net.zalvelix.plus.ByteConverter;

public class Ex_IOCTRLPlayRecord {

  private static final String HEXES = "0123456789ABCDEF";
  public static final int LEN_HEAD = 24;

  int camIndex = 0;
  int playbackCmd = 0;
  int playbackPara = 0;
  byte[] stUTCTime = new byte[8];

  /**
   * Prints at most len bytes as uppercase hex pairs, each followed by a space, so {0x1F, 0xA0}
   * with len 1 gives "1F ". The count is checked after a byte is appended, so len 0 still prints
   * the first byte. A null array returns null.
   */
  public static String getHex(byte[] raw, int len) {
    if (raw == null) {
      return null;
    }
    StringBuilder hex = new StringBuilder(2 * raw.length);
    int i = 0;
    for (byte b : raw) {
      hex.append("0123456789ABCDEF".charAt((b & 0xF0) >> 4)).append("0123456789ABCDEF".charAt(b & 0xF)).append(" ");
      if (++i >= len) {
        break;
      }
    }
    return hex.toString();
  }
  /**
   * Channel goes at bytes 0..3 and the command at bytes 4..7. Bytes 8..11 stay zero, the time
   * record fills bytes 12..19 and bytes 20..23 stay zero.
   */
  public static byte[] parseConent(int channel, int playbackCmd, long start) {
    TimeZone tzz;
    tzz = TimeZone.getTimeZone("gmt");
    Calendar sCalendar = Calendar.getInstance(tzz);

    sCalendar.setTimeInMillis(start);

    byte[] data = new byte[24];
    Arrays.fill(data, (byte)0);
    System.arraycopy(ByteConverter.intToBytes(channel), 0, data, 0, 4);
    System.arraycopy(ByteConverter.intToBytes(playbackCmd), 0, data, 4, 4);
    // The numeric arguments are Calendar's YEAR, MONTH (+1), DAY_OF_MONTH, DAY_OF_WEEK,
    // HOUR_OF_DAY, MINUTE and SECOND. Unlike the list requests, seconds are sent here.
    byte[] tmp = Ex_DayTime_t.parseContent(sCalendar.get(1), 1 + sCalendar.get(2), sCalendar.get(5), sCalendar.get(7), sCalendar.get(11), sCalendar.get(12), sCalendar.get(13));
    System.arraycopy(tmp, 0, data, 12, 8);
    return data;
  }
}
