/*
 * Builds the 24-byte event-list request for a channel and a time window given in epoch
 * milliseconds. Both instants are split into GMT calendar fields and printed to standard output.
 * They are then packed with Ex_DayTime_t.parseContent, so this class depends on that 8-byte record
 * layout. The instance fields record the layout but are not read while building the request.
 */
package com.p2p.pppp_api;

import java.util.Calendar;
import java.util.TimeZone;

import net.zalvelix.plus.ByteConverter;

public class Ex_IOCTRLListEventReq {
    public static final int LEN_HEAD = 24;
    int channel = 0;
    byte eventType = 0;
    byte status = 0;
    byte[] reversed = new byte[2];
    byte[] startUTCTime = new byte[8];
    byte[] endUTCTime = new byte[8];

    /**
     * The layout is channel at bytes 0..3, eventType at byte 4, status at byte 5, and bytes 6..7
     * left as zero from array creation. The start time goes at bytes 8..15 and the end time at
     * bytes 16..23.
     */
    public static byte[] parseConent(int channel, long start,
            long end, byte eventType, byte status)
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
        data[4] = eventType;
        data[5] = status;
        // The month is sent 1-based (January is 1) and the weekday uses Calendar's 1=Sunday to
        // 7=Saturday numbering. Seconds are always sent as 0, so a start at 10:15:42 is sent as
        // 10:15:00.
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
