/*
 * Formats times and tests whether a time is today, both in the device's default time zone.
 */
package com.calvavik.client.framework.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DateTimeUtil {

	private DateTimeUtil() {
	}

	/** "yyyy-MM-dd HH:mm". */
	public static String format2(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(time));
	}

	/** True when the time falls on today's calendar day. */
	public static boolean isToday(long time) {
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		Calendar now = Calendar.getInstance();
		// Year and day of year together identify a calendar day; the same day of year a year ago
		// is not today.
		return then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
	}
}
