package net.sourceforge.midevio.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time utility class.
 * 
 */
public class TimeUtil {

	private static int gmtOffset;

	static {
		// initialize the gmt offset for quick use
		Calendar cal = Calendar.getInstance();
		// set the calendar to the current time
		cal.setTimeInMillis(System.currentTimeMillis());
		// The offset is computed once for the current time. Each calculating method below
		// overwrites it.
		gmtOffset = cal.get(Calendar.DST_OFFSET) - cal.get(Calendar.ZONE_OFFSET);
	}

	/**
	 * Returns a long reperesenting the calendars time in UTC.
	 * 
	 * @param cal
	 * @return
	 */
	public static long calcUTCTime(Calendar cal) {
		// For a zone with ZONE_OFFSET 3,600,000 and no DST, the offset is -3,600,000. The calendar's
		// time is already in UTC, so it is returned as it is and the calendar is left unchanged.
		gmtOffset = cal.get(Calendar.DST_OFFSET) - cal.get(Calendar.ZONE_OFFSET);
		return cal.getTime().getTime();
	}

	/**
	 * Get a String representation of an aware calendar. Could be changed to
	 * SimpleDateFormatter.
	 * 
	 * @param cal Calendar
	 * @return String
	 */
	public static String getTimeString(Calendar cal) {
		StringBuilder calStr = new StringBuilder();
		// date
		calStr.append(cal.get(Calendar.MONTH) + 1);
		calStr.append('/');
		calStr.append(cal.get(Calendar.DAY_OF_MONTH));
		calStr.append('/');
		calStr.append(cal.get(Calendar.YEAR));
		calStr.append(' ');
		// time
		// the 12-hour field is 0 at noon and midnight, which read as 12
		calStr.append(cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR));
		calStr.append(':');
		calStr.append(cal.get(Calendar.MINUTE));
		calStr.append(':');
		calStr.append(cal.get(Calendar.SECOND));
		calStr.append(' ');
		if (cal.get(Calendar.AM_PM) == Calendar.AM) {
			// Both markers end in two spaces.
			calStr.append("AM  ");
		} else {
			calStr.append("PM  ");
		}

		return calStr.toString();
	}

	/**
	 * 
	 * @param lastRequestTime Last network time the image was snapped
	 * @return String representation of the image network time
	 */
	public static String getGMTStringForHTTP(long lastRequestTime) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(lastRequestTime);
		// The offset comes from the given instant, so DST is taken at that time, not now.
		gmtOffset = cal.get(Calendar.DST_OFFSET) - cal.get(Calendar.ZONE_OFFSET);
		// HTTP dates are in English with hours 00-23, formatted in GMT
		SimpleDateFormat formater = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		formater.setTimeZone(TimeZone.getTimeZone("GMT"));
		return formater.format(cal.getTime());
	}

	/**
	 * Returns the gmt offset in milliseconds for use when applying a timezone offset.
	 * 
	 * @return Integer value of the offset in just milliseconds
	 */
	public static int getGMTOffset() {
		// Returns the value left by the last calculation, or the value from class load if there
		// was none.
		return gmtOffset;
	}

}
