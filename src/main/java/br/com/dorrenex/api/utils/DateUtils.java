/*
 * Static helpers that convert between strings and java.util.Date, plus day-boundary,
 * day-difference and offset-string helpers. Each parsing or formatting call builds its own
 * SimpleDateFormat, so no formatter is shared between calls or threads. getDate picks a pattern
 * from the string's length and separators. Its useUTC flag sets the parser's zone only in some
 * branches; the other branches, like toDate, format, atStartOfDay and atEndOfDay, use the JVM
 * default zone.
 */
package br.com.dorrenex.api.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

	/**
	 * Shifts the given Date in place and returns that same object. The shift is the gap between
	 * the JVM offset and 180 minutes, the offset getTimeZone shows as "-03:00". getTimezoneOffset
	 * counts minutes behind UTC, so under UTC min is 0, 180 minutes are subtracted, and 15:00
	 * becomes 12:00. A null date throws NullPointerException.
	 */
	public static Date fixTimezone(Date date) {
		int min = date.getTimezoneOffset();
		if (min != 180) {
			date.setMinutes(date.getMinutes() + (min - 180));
		}

		return date;

	}

	/**
	 * Null or blank input gives null, and so does a failed parse, whose stack trace is printed.
	 * SimpleDateFormat is lenient by default, so a day of 32 in "dd/MM/yyyy" rolls into the next
	 * month. Text after a match is ignored.
	 */
	public static Date toDate(String strDate, String inFormat) {
		Date date = null;

		if (strDate != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(inFormat);
			if (strDate.trim().length() == 0)
				return date;
			try {
				date = dateFormat.parse(strDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		return date;
	}
	
	/**
	 * Null gives an empty string rather than null. The date is written in the JVM default zone.
	 */
	public static String format(Date date, String inFormat) {
		if (date != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(inFormat);
			return dateFormat.format(date);
		} else {
			return "";
		}
	}

	public static Date getDate(final Object objDate) {
		return getDate(objDate, false);
	}

	/**
	 * Dispatches on length. Lengths 8, 10, 14, 16, 19 and 25 each pick a pattern, and a '-' or '/'
	 * after index 0 chooses between year-first and day-first layouts. Strings under 8 characters
	 * and unmatched layouts give null; a ParseException is printed and also gives null. A Date
	 * argument comes back as the same object.
	 */
	public static Date getDate(final Object objDate, final boolean useUTC) {
		if (objDate == null)
			return null;

		if (objDate instanceof Date)
			return (Date) objDate;

		try {
			String strDate = String.valueOf(objDate);
			if (strDate.equals("") || strDate.length() < 8)
				return null;

			if (strDate.length() == 8) { // yyyyMMdd
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
				return dateFormat.parse(strDate);
			}
			if (strDate.length() == 10) {
				if (strDate.indexOf('-') > 0) { // yyyy-MM-dd
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
					return dateFormat.parse(strDate);
				} else if (strDate.indexOf('/') > 0) { // dd/MM/yyyy
					SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
					return dateFormat.parse(strDate);
				}
			}
			if (strDate.length() == 14) { // yyyyMMddHHmmss
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
				// useUTC is applied only here and in the 25-character, 'T' and final 19-character
				// branches. The 8, 10, 16 and first 19-character branches always parse in the
				// default zone.
				if (useUTC)
					dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

				return dateFormat.parse(strDate);
			}
			if (strDate.length() == 16) {
				if (strDate.indexOf('-') > 0) { // yyyy-MM-dd HH:mm
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					return dateFormat.parse(strDate);
				} else if (strDate.indexOf('/') > 0) { // dd/MM/yyyy HH:mm
					SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
					return dateFormat.parse(strDate);
				}
			}
			if (strDate.length() == 19) {
				if (strDate.indexOf('-') > 0) { // yyyy-MM-dd HH:mm:ss
					// Turns a 'T' separator into a space so one pattern covers both forms of the
					// year-first 19-character layout.
					strDate = strDate.replace('T', ' ');
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

					return dateFormat.parse(strDate);
				} else if (strDate.indexOf('/') > 0) { // dd/MM/yyyy HH:mm:ss
					SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					return dateFormat.parse(strDate);
				}
			}
			// 25 characters fits a 19-character date-time followed by a 6-character offset such as
			// "+hh:mm". The pattern stops at the seconds and the parser ignores the rest, so the
			// offset is not applied and the zone comes from useUTC alone.
			if (strDate.length() == 25) {
				String format = "";
				if (strDate.indexOf("-") == 4) { // yyyy-MM-ddTHH:mm:ss ou yyyy-MM-dd HH:mm:ss
					if (strDate.charAt(10) == 'T') {
						format = "yyyy-MM-dd'T'HH:mm:ss";
					} else
						format = "yyyy-MM-dd HH:mm:ss";

				} else { // dd/MM/yyyy HH:mm:ss
					format = "dd/MM/yyyy HH:mm:ss";
				}
				SimpleDateFormat dateFormat = new SimpleDateFormat(format);
				if (useUTC)
					dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

				return dateFormat.parse(strDate);
			}
			// Other lengths with a 'T', such as a 23-character value with milliseconds, are cut to
			// their first 19 characters, which drops fractions and offsets.
			if (strDate.indexOf('T') > 0) {
				if (strDate.length() > 19) {
					strDate = strDate.substring(0, 19);
				}

				SimpleDateFormat dateFormat;
				if (strDate.indexOf('/') > 0) { // dd/MM/yyyyTHH:mm:ss
					dateFormat = new SimpleDateFormat("dd/MM/yyyy'T'HH:mm:ss");
				} else {
					dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				}
				if (useUTC)
					dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

				return dateFormat.parse(strDate);
			}
			// Reached only by 19-character strings with no '-', '/' or 'T' after index 0, since
			// the earlier 19-character and 'T' branches return for all others.
			if (strDate.length() == 19) {
				String format = "";
				if (strDate.indexOf("-") > 3) { // yyyy-MM-dd HH:mm:ss
					format = "yyyy-MM-dd HH:mm:ss";
				} else { // dd/MM/yyyy HH:mm:ss
					format = "dd/MM/yyyy HH:mm:ss";
				}
				SimpleDateFormat dateFormat = new SimpleDateFormat(format);
				if (useUTC)
					dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

				return dateFormat.parse(strDate);
			}
			return null;
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Verifica o fuso hor\u00e1rio atual e retorna um em formato String: <br>
	 * -01:00, -02:00, -03:00, -04:00, -05:00
	 * 
	 * @return Fusohorario atual
	 */
	public static String getTimeZone() {
		// Adds the zone's standard and daylight offsets for the current moment and takes the
		// absolute value in minutes, so the sign is lost: UTC+02:00 gives 120 and returns
		// "-02:00". Any other offset, including 0, returns "-03:00".
		Calendar cal = Calendar.getInstance();

		int tz = cal.get(Calendar.ZONE_OFFSET);
		int dst = cal.get(Calendar.DST_OFFSET);

		int offset = Math.abs(((tz + dst) / 1000 / 60));

		switch (offset) {
			case 60:
				return "-01:00";

			case 120:
				return "-02:00";

			case 180:
				return "-03:00";

			case 240:
				return "-04:00";

			case 300:
				return "-05:00";

			default:// BRASILIA
				return "-03:00";
		}
	}

	/**
	 * Returns a new Date at 23:59:59.999 of the same calendar day in the JVM default zone, leaving
	 * the argument unchanged.
	 */
	public static Date atEndOfDay(Date date) {
		if(date == null)
			return null;
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);

		return cal.getTime();
	}

	/**
	 * Mirrors atEndOfDay but sets 00:00:00.000.
	 */
	public static Date atStartOfDay(Date date) {
		if(date == null)
			return null;
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		return cal.getTime();
	}

	/**
	 * Positive when d2 is later than d1. Integer division truncates toward zero, so 36 hours gives
	 * 1 and minus 36 hours gives -1. Each day counts as a fixed 86,400,000 ms, so a 23-hour span
	 * across a daylight-saving change gives 0. A null argument throws NullPointerException.
	 */
	public static int getDifferenceDays(Date d1, Date d2) {
		long diff = d2.getTime() - d1.getTime();
		return (int) (diff / (24 * 60 * 60 * 1000));
	}	
}
