/*
 * Converts a date and time to and from an 8-byte record: a 2-byte year handled through
 * ByteConverter, then one byte each for month, day, weekday, hour, minute and second. The request
 * classes call parseContent to build this record from plain ints. The constructor reads a record
 * back into the public fields. getTime and getTimeInMillis load those fields into a GMT Calendar
 * to turn them into an instant.
 */
package com.p2p.pppp_api;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import net.zalvelix.plus.ByteConverter;

public class Ex_DayTime_t
{
	/**
	 * Held as a signed short, so the year must fit in 16 bits; parseContent narrows the year the
	 * same way.
	 */
	public short year;
	public byte month;
	public byte day;
	public byte wday;
	public byte hour;
	public byte minute;
	public byte second;

	/**
	 * Needs at least 8 bytes in para, read from offset 0. The byte order is whatever
	 * ByteConverter.readShort uses.
	 */
	public Ex_DayTime_t(byte[] para)
	{
		int index = 0;
		year = ByteConverter.readShort(para, index);
		index += 2;
		month = para[index++];
		day = para[index++];
		wday = para[index++];
		hour = para[index++];
		minute = para[index++];
		second = para[index++];
	}

	public Date getTime()
	{
		TimeZone tzz;  
		// Java resolves an ID it does not recognise to GMT, so this zone is GMT in every case.
		tzz=TimeZone.getTimeZone("gmt");
		Calendar c = Calendar.getInstance(tzz);
		// The fields go straight into Calendar.set with no adjustment, so the result depends on
		// how the sender numbered month and day.
		c.set(year, month, day, hour, minute, second);
		return c.getTime();
	}
	
	public long getTimeInMillis() {
	    TimeZone tzz;  
        tzz=TimeZone.getTimeZone("gmt");
        Calendar c = Calendar.getInstance(tzz);
        c.set(year, month, day, hour, minute, second);
        return c.getTimeInMillis();
	}

	public static byte[] parseContent(int year, int month, int day, int wday,
			int hour, int minute, int second)
	{
		// The layout matches what the constructor reads: bytes 0..1 hold the year and bytes 2..7
		// hold month, day, wday, hour, minute and second.
		byte[] data = new byte[8];
		byte[] yearData = ByteConverter.shortToBytes((short) year);
		System.arraycopy(yearData, 0, data, 0, 2);
		int index = 2;
		// Each cast keeps only the low 8 bits, so 300 would be stored as 44.
		data[index++] = (byte) month;
		data[index++] = (byte) day;
		data[index++] = (byte) wday;
		data[index++] = (byte) hour;
		data[index++] = (byte) minute;
		data[index++] = (byte) second;
		return data;
	}

}
