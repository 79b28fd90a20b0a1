/*
 * Checks DateUtils.getDate on each text layout it accepts, plus pattern parsing, formatting and
 * day arithmetic. text() renders in the default zone to the second, so most assertions compare
 * wall-clock times.
 */
package br.com.dorrenex.api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.Instant;
import java.util.Date;

import org.junit.jupiter.api.Test;

class DateUtilsTest {

	private static String text(Date date) {
		return DateUtils.format(date, "yyyy-MM-dd HH:mm:ss");
	}

	@Test
	void getDateOnEachLayout() {
		// Date-only layouts give midnight.
		assertEquals("2025-01-15 00:00:00", text(DateUtils.getDate("20250115")));
		assertEquals("2025-01-15 00:00:00", text(DateUtils.getDate("2025-01-15")));
		assertEquals("2025-01-15 00:00:00", text(DateUtils.getDate("15/01/2025")));
		assertEquals("2025-01-15 10:30:00", text(DateUtils.getDate("20250115103000")));
		assertEquals("2025-01-15 10:30:00", text(DateUtils.getDate("2025-01-15 10:30")));
		assertEquals("2025-01-15 10:30:00", text(DateUtils.getDate("15/01/2025 10:30")));
		assertEquals("2025-01-15 10:30:05", text(DateUtils.getDate("2025-01-15 10:30:05")));
		assertEquals("2025-01-15 10:30:05", text(DateUtils.getDate("2025-01-15T10:30:05")));
		assertEquals("2025-01-15 10:30:05", text(DateUtils.getDate("15/01/2025 10:30:05")));
		// Neither an offset nor a trailing Z moves the clock time: 10:30:05 with -03:00 still
		// reads 10:30:05.
		assertEquals("2025-01-15 10:30:05", text(DateUtils.getDate("2025-01-15T10:30:05-03:00")));
		assertEquals("2025-01-15 10:30:05", text(DateUtils.getDate("2025-01-15T10:30:05.123Z")));
		// With true the clock fields are read as UTC: 10:30:00 in the text is the instant
		// 10:30:00Z, and the offset is dropped here too.
		assertEquals(Date.from(Instant.parse("2025-01-15T10:30:00Z")), DateUtils.getDate("20250115103000", true));
		assertEquals(Date.from(Instant.parse("2025-01-15T10:30:05Z")), DateUtils.getDate("2025-01-15T10:30:05-03:00", true));
		Date now = new Date();
		assertEquals(now, DateUtils.getDate(now));
		// Layouts outside the accepted list give null rather than throwing.
		assertNull(DateUtils.getDate("2025/01/15 10"));
		assertNull(DateUtils.getDate("xx/yy/zzzz"));
		assertNull(DateUtils.toDate(" ", "yyyy-MM-dd"));
	}

	@Test
	void dayHelpers() {
		Date date = DateUtils.toDate("2025-03-10 14:20:30", "yyyy-MM-dd HH:mm:ss");
		assertEquals("10/03/2025", DateUtils.format(date, "dd/MM/yyyy"));
		// A null date formats as an empty string.
		assertEquals("", DateUtils.format(null, "dd/MM/yyyy"));
		assertEquals("2025-03-10 00:00:00.000", DateUtils.format(DateUtils.atStartOfDay(date), "yyyy-MM-dd HH:mm:ss.SSS"));
		assertEquals("2025-03-10 23:59:59.999", DateUtils.format(DateUtils.atEndOfDay(date), "yyyy-MM-dd HH:mm:ss.SSS"));
		// The count truncates toward zero: 36 hours is 1.5 days, giving 1 forward and -1 backward.
		// Calendar dates would give 2 here, since the start is 14:20.
		assertEquals(1, DateUtils.getDifferenceDays(date, new Date(date.getTime() + 36 * 3600 * 1000L)));
		assertEquals(-1, DateUtils.getDifferenceDays(date, new Date(date.getTime() - 36 * 3600 * 1000L)));
	}
}
