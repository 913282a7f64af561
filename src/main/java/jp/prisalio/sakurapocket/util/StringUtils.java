package jp.prisalio.sakurapocket.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formatting and parsing of the sizes, numbers and dates shown in the lists and detail screens.
 * Display dates use the device time zone.
 */
public class StringUtils {

    /**
     * Display form of a date and time, e.g. "2024/01/31 09:05".
     */
    private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm";

    /**
     * Display form of an expiry date, e.g. "2024/01/31".
     */
    private static final String EXPIRE_DATE_FORMAT = "yyyy/MM/dd";

    /**
     * The form FileManager writes listing dates in, read back by dateToLong.
     */
    private static final String LIST_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

    private static final String[] SIZE_UNITS = {"KB", "MB", "GB", "TB"};

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static final String CDATA_START = "<![CDATA[";

    private static final String CDATA_END = "]]>";

    /**
     * Human-readable size with 1024 steps: below 1024 the byte count with "B" ("512 B"), above it
     * one decimal and the unit ("1.5 KB", "2.0 MB"). A negative (unknown) size gives "".
     */
    public static String sizeFormat(long size) {
        if (size < 0) {
            return "";
        }
        if (size < 1024) {
            return size + " B";
        }
        double value = size;
        int unit = -1;
        // unit starts at -1, so the first division selects KB. The loop stops at TB, so 2^50 bytes
        // gives "1,024.0 TB".
        while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // US symbols keep "." as the decimal mark and "," as the separator in any device locale.
        // 1048575 bytes is 1023.999 KB, which formats as "1,024.0 KB".
        DecimalFormat format = new DecimalFormat("#,##0.0", DecimalFormatSymbols.getInstance(Locale.US));
        return format.format(value) + " " + SIZE_UNITS[unit];
    }

    public static String sizeFormat(int size) {
        return sizeFormat((long) size);
    }

    /**
     * The number with thousands separators, e.g. 1234567 gives "1,234,567".
     */
    public static String numberFormat(long number) {
        // US symbols give "," as the separator regardless of the device locale.
        DecimalFormat format = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.US));
        return format.format(number);
    }

    /**
     * Date and time for lists and details, in "yyyy/MM/dd HH:mm" (device time zone).
     */
    public static String dateFormat(long time) {
        // 0 gives "", matching the 0 that dateToLong returns for no date. A new formatter per call
        // avoids sharing SimpleDateFormat's mutable state between threads.
        return time == 0 ? "" : new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date(time));
    }

    /**
     * Expiry date for the detail screen, in "yyyy/MM/dd" (device time zone).
     */
    public static String expireDateFormat(long time) {
        // Unlike dateFormat, 0 is not special here. It formats as the epoch day in the device
        // zone.
        return new SimpleDateFormat(EXPIRE_DATE_FORMAT, Locale.US).format(new Date(time));
    }

    /**
     * Parses a date sent by the server into epoch milliseconds. Accepted forms: RFC 1123
     * ("Mon, 01 Jan 2024 00:00:00 GMT", getlastmodified), ISO 8601 in UTC
     * ("2024-01-01T00:00:00Z", creationdate) and "yyyy/MM/dd HH:mm:ss" in the device time zone.
     * A null, empty or unreadable value gives 0, which the screens treat as "no date".
     */
    public static long dateToLong(String value) {
        if (value == null || value.trim().isEmpty()) {
            return 0;
        }
        // The forms are tried in this order, and the first that parses wins.
        String text = value.trim();
        try {
            return FileDateUtils.parseGmtdatetime(text);
        } catch (ParseException e) {
            // not RFC 1123
        }
        try {
            return FileDateUtils.parseIsodate(text);
        } catch (ParseException e) {
            // not ISO 8601
        }
        try {
            // parse(String) reads from the start and does not need the whole text, so characters
            // after the seconds are ignored.
            DateFormat format = new SimpleDateFormat(LIST_DATE_FORMAT, Locale.US);
            return format.parse(text).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Whether the text is a non-empty run of the digits 0-9 (no sign, no spaces).
     */
    public static boolean isNumber(String value) {
        // The whole string must match. A long run of digits can pass here and still overflow
        // Integer.parseInt.
        return value != null && value.matches("[0-9]+");
    }

    /**
     * Wraps the text in a CDATA section for a PROPPATCH value. A "]]>" inside the text is split
     * over two sections so that it cannot end the section early.
     */
    public static String getCDATAString(String value) {
        String text = (value == null) ? "" : value;
        // "a]]>b" gives "<![CDATA[a]]]]><![CDATA[>b]]>". The first section holds "a]]" and the
        // second ">b".
        return CDATA_START + text.replace(CDATA_END, "]]" + CDATA_END + CDATA_START + ">") + CDATA_END;
    }

    /**
     * The "publicexpire" value for a publication that ends the given number of days after today:
     * the end (23:59:59, device time zone) of that day, as an RFC 1123 GMT date. "0" gives the end
     * of today. A non-numeric value throws NumberFormatException.
     */
    public static String getExpireDateStr(String days) {
        // Surrounding spaces are allowed. A negative count gives a day in the past, and null
        // throws NullPointerException.
        int dayCount = Integer.parseInt(days.trim());
        Calendar calendar = Calendar.getInstance();
        // Adding to DAY_OF_MONTH carries over into the next month and year.
        calendar.add(Calendar.DAY_OF_MONTH, dayCount);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        // With milliseconds at zero the value is whole seconds, which is all RFC 1123 can carry.
        calendar.set(Calendar.MILLISECOND, 0);
        return FileDateUtils.toGmtdatetimeStr(calendar.getTimeInMillis());
    }

    /**
     * The largest number of days a publication may last, given the item's own "expire" date: the
     * count of days from today up to and including the expiry day (expiry today gives 1, an expiry
     * already past gives 0 or less). No expiry (null, empty or unreadable) gives
     * Integer.MAX_VALUE, i.e. no limit.
     */
    public static int getExpireDaysLimit(String expire) {
        long expireTime = dateToLong(expire);
        // Besides the 0 for an unreadable value, any time at or before the epoch also counts as no
        // limit.
        if (expireTime <= 0) {
            return Integer.MAX_VALUE;
        }
        // Both sides are moved to midnight, so only calendar days count. An expiry tomorrow at
        // 15:00 gives 1 day difference plus 1, i.e. 2.
        Calendar today = Calendar.getInstance();
        clearTime(today);
        Calendar expireDay = Calendar.getInstance();
        expireDay.setTimeInMillis(expireTime);
        clearTime(expireDay);
        // Rounding absorbs the hour gained or lost across a daylight-saving change.
        long days = Math.round((expireDay.getTimeInMillis() - today.getTimeInMillis()) / (double) DAY_MILLIS) + 1;
        // An expiry far enough ahead gives more days than an int can hold.
        if (days > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) days;
    }

    /**
     * Midnight of the calendar's own day, in the device time zone.
     */
    private static void clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
