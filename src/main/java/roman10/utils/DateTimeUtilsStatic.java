/*
 * Helpers that format the current time as a compact or a readable string, and that convert or
 * compare compact timestamps. Format1 ("yyyyMMddHHmmss") is the shared form: both the conversion
 * and the difference methods expect it.
 */
package roman10.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeUtilsStatic {
	private static final String DATE_TIME_FORMAT1 = "yyyyMMddHHmmss";
	private static final String DATE_TIME_FORMAT2 = "yyyy MMM dd, HH:mm:ss";
	/**
	 * Indexed by month number minus one. These English names are fixed, unlike format2, whose
	 * SimpleDateFormat takes month names from the default locale.
	 */
	private static final String[] MONTH_NAMES = new String[] {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
	
	//format1, 20110316203230
	public static String get_current_date_time_format1_str() {
		Calendar cal = Calendar.getInstance();
	    // A new formatter on each call avoids sharing one, since SimpleDateFormat is not
	    // thread-safe. Times use the default time zone.
	    SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT1);
	    return sdf.format(cal.getTime());
	}
	
	public static String get_current_date_time_format2_str() {
		//format2, 2011 Apr 16, 14:30:23
		Calendar cal = Calendar.getInstance();
	    SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT2);
	    return sdf.format(cal.getTime());
	}
	
	public static  String convert_date_in_format1_str_to_format3_str(String date) {
		String res = "";
		res += date.substring(0, 4) + " ";
		// Input must be a format1 string of at least 14 characters, else substring throws; month
		// "00" or above "12" throws an index error. Example: "20110316203230" gives "2011 Mar 16
		// 20:32:30".
		res += MONTH_NAMES[Integer.parseInt(date.substring(4, 6)) - 1] + " ";
		res += date.substring(6, 8) + " ";
		res += date.substring(8, 10) + ":";
		res += date.substring(10, 12) + ":";
		res += date.substring(12, 14);
		
		return res;
	}
	
	public static long get_time_different_format1(String t1, String t2) {
		DateFormat df = new SimpleDateFormat(DATE_TIME_FORMAT1);
		try {
			Date time1 = df.parse(t1);
			Date time2 = df.parse(t2);
			long diff = time1.getTime() -  time2.getTime();
			// Milliseconds become whole days, truncated toward zero. For example, t1 =
			// 20110318120000 and t2 = 20110316203230 differ by 1 day 15:27:30, which gives 1. The
			// result is negative when t1 is earlier. On a parse failure the trace is printed and 0
			// is returned, the same as for times under a day apart.
			return diff / 1000 / 60/ 60/ 24;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return 0L;
	}
}
