/*
 * Builds the 24-byte request that lists recorded files, with the same layout as the event-list
 * request except that bytes 4..7 carry no event type or status. parseConent converts start and end
 * milliseconds into GMT calendar fields, logs them and packs each one through
 * Ex_DayTime_t.parseContent. parseConent1 builds the same layout from the current moment read in
 * the device's default time zone.
 */
package com.p2p.pppp_api;

import java.util.Calendar;
import java.util.TimeZone;

import net.zalvelix.plus.ByteConverter;

public class Ex_IOCTRLListRecordFilesReq {
    public static final int LEN_HEAD = 24;
    int channel = 0;
    byte[] startUTCTime = new byte[8];
    byte[] endUTCTime = new byte[8];

    /**
     * Span lengths in hours: 1, 6, 12, 24, 168 for one week (24*7) and 720 for thirty days
     * (24*30).
     */
    private int[] m_arrHourSpan = {1,6,12,24,24*7, 24*30};//列表时长
    /**
     * Channel goes at bytes 0..3, bytes 4..7 stay zero, the start record fills bytes 8..15 and the
     * end record fills bytes 16..23.
     */
    public static byte[] parseConent(int channel, long start,
            long end)
    {
        TimeZone tzz;  
        tzz=TimeZone.getTimeZone("gmt");
        Calendar sCalendar = Calendar.getInstance(tzz);
        Calendar eCalendar = Calendar.getInstance(tzz);  
        
        sCalendar.setTimeInMillis(start);
        eCalendar.setTimeInMillis(end);
        
        System.out.println("search camIndex=" + channel
                + " from " + sCalendar.get(Calendar.YEAR)
                + "/" + (sCalendar.get(Calendar.MONTH) + 1)
                + "/" + sCalendar.get(Calendar.DAY_OF_MONTH)
                + " " + sCalendar.get(Calendar.HOUR_OF_DAY)
                + ":" + sCalendar.get(Calendar.MINUTE)
                + ":" + sCalendar.get(Calendar.SECOND)
                );
        System.out.println("       to   " + eCalendar.get(Calendar.YEAR)
                + "/" + (eCalendar.get(Calendar.MONTH) + 1)
                + "/" + eCalendar.get(Calendar.DAY_OF_MONTH)
                + " " + eCalendar.get(Calendar.HOUR_OF_DAY)
                + ":" + eCalendar.get(Calendar.MINUTE)
                + ":" + eCalendar.get(Calendar.SECOND)
                );
        
        byte[] data = new byte[LEN_HEAD];
        System.arraycopy(ByteConverter.intToBytes(channel), 0, data, 0, 4);
        // Seconds are sent as 0, so a window is resolved to whole minutes. A start of 09:30:59 is
        // sent as 09:30:00.
        byte[] tmp = Ex_DayTime_t.parseContent(sCalendar.get(Calendar.YEAR),
                sCalendar.get(Calendar.MONTH) + 1,
                sCalendar.get(Calendar.DAY_OF_MONTH),
                sCalendar.get(Calendar.DAY_OF_WEEK),
                sCalendar.get(Calendar.HOUR_OF_DAY),
                sCalendar.get(Calendar.MINUTE), 0);
        System.arraycopy(tmp, 0, data, 8, 8);
        tmp = Ex_DayTime_t.parseContent(eCalendar.get(Calendar.YEAR),
                eCalendar.get(Calendar.MONTH) + 1,
                eCalendar.get(Calendar.DAY_OF_MONTH),
                eCalendar.get(Calendar.DAY_OF_WEEK),
                eCalendar.get(Calendar.HOUR_OF_DAY),
                eCalendar.get(Calendar.MINUTE), 0);
        System.arraycopy(tmp, 0, data, 16, 8);
        return data;
    }
    
    /**
     * Both calendars take the current time in the default zone, not in GMT. The start and end
     * records therefore carry the same minute, for example 14:05 to 14:05 if called at 14:05:37.
     */
    public static byte[] parseConent1(int channel,int hourindex)
    {
      Calendar sCalendar = Calendar.getInstance();
      Calendar eCalendar = Calendar.getInstance();  
      
      System.out.println("search camIndex=" + channel
              + " from " + sCalendar.get(Calendar.YEAR)
              + "/" + (sCalendar.get(Calendar.MONTH) + 1)
              + "/" + sCalendar.get(Calendar.DAY_OF_MONTH)
              + " " + sCalendar.get(Calendar.HOUR_OF_DAY)
              + ":" + sCalendar.get(Calendar.MINUTE)
              + ":" + sCalendar.get(Calendar.SECOND)
              );
      System.out.println("       to   " + eCalendar.get(Calendar.YEAR)
              + "/" + (eCalendar.get(Calendar.MONTH) + 1)
              + "/" + eCalendar.get(Calendar.DAY_OF_MONTH)
              + " " + eCalendar.get(Calendar.HOUR_OF_DAY)
              + ":" + eCalendar.get(Calendar.MINUTE)
              + ":" + eCalendar.get(Calendar.SECOND)
              );
      
      byte[] data = new byte[LEN_HEAD];
      // The channel is written through ByteConverter.intToBytes, so its byte order matches what
      // ByteConverter produces in the other requests.
      System.arraycopy(ByteConverter.intToBytes(channel), 0, data, 0, 4);
      byte[] tmp = Ex_DayTime_t.parseContent(sCalendar.get(Calendar.YEAR),
              sCalendar.get(Calendar.MONTH) + 1,
              sCalendar.get(Calendar.DAY_OF_MONTH),
              sCalendar.get(Calendar.DAY_OF_WEEK),
              sCalendar.get(Calendar.HOUR_OF_DAY),
              sCalendar.get(Calendar.MINUTE), 0);
      System.arraycopy(tmp, 0, data, 8, 8);
      tmp = Ex_DayTime_t.parseContent(eCalendar.get(Calendar.YEAR),
              eCalendar.get(Calendar.MONTH) + 1,
              eCalendar.get(Calendar.DAY_OF_MONTH),
              eCalendar.get(Calendar.DAY_OF_WEEK),
              eCalendar.get(Calendar.HOUR_OF_DAY),
              eCalendar.get(Calendar.MINUTE), 0);
      System.arraycopy(tmp, 0, data, 16, 8);
      return data;
  }
    
}
