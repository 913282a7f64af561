/*
 * Checks how StringUtils reads the server's dates and builds texts for the server and the screen.
 * The date test sets the locale and time zone to Japan and Tokyo, and its finally block puts both
 * JVM-wide defaults back so later tests are unaffected.
 */
package jp.prisalio.sakurapocket.util;

import static org.junit.Assert.assertEquals;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Reading the server's dates and writing the texts sent back to it.
 */
public class StringUtilsTest {

	@Test
	public void readsTheServersDatesUnderAnyLocale() {
		Locale locale = Locale.getDefault();
		TimeZone zone = TimeZone.getDefault();
		try {
			Locale.setDefault(Locale.JAPAN);
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
			long newYear = 1704067200000L; // 2024-01-01T00:00:00Z
			assertEquals(newYear, StringUtils.dateToLong("Mon, 01 Jan 2024 00:00:00 GMT"));
			assertEquals(newYear, StringUtils.dateToLong("2024-01-01T00:00:00Z"));
			assertEquals(0, StringUtils.dateToLong(""));
			// Tokyo is UTC+9, so midnight UTC is shown as 09:00 on the same day.
			assertEquals("2024/01/01 09:00", StringUtils.dateFormat(newYear));
		} finally {
			Locale.setDefault(locale);
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void textsForTheServerAndTheScreen() {
		// A comment holding "]]>" still makes one well-formed CDATA value.
		assertEquals("<![CDATA[a]]]]><![CDATA[>b]]>", StringUtils.getCDATAString("a]]>b"));
		assertEquals(1, StringUtils.getExpireDaysLimit(StringUtils.getExpireDateStr("0")));
		assertEquals(Integer.MAX_VALUE, StringUtils.getExpireDaysLimit(""));
		assertEquals("1.5 KB", StringUtils.sizeFormat(1536L));
		assertEquals("1,234,567", StringUtils.numberFormat(1234567));
	}
}
