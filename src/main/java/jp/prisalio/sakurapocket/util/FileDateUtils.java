/*
 * Reads and sets file timestamps, and converts epoch milliseconds to and from two fixed text
 * formats in GMT. On Android O and later, creation and modification times go through java.nio file
 * attributes. On older versions, creation time falls back to the modification time, and setting it
 * does nothing. The two SimpleDateFormat instances are shared static state, so every use locks on
 * the instance, because SimpleDateFormat is not thread-safe.
 */
package jp.prisalio.sakurapocket.util;

import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class FileDateUtils {
    /**
     * Once the static block sets the zone, timestamp 0 renders as "Thu, 01 Jan 1970 00:00:00 GMT".
     * Locale.US keeps day and month names in English.
     */
    private static final DateFormat gmtFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    /**
     * Timestamp 0 gives "1970-01-01T00:00:00Z". The Z is a quoted literal, so parsing relies on
     * the GMT zone set below, not on the text.
     */
    private static final DateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    static {
        // Both formats must be set to GMT before any call, or they would format and parse in the
        // device's zone.
        TimeZone tz = TimeZone.getTimeZone("GMT");
        gmtFormat.setTimeZone(tz);
        isoFormat.setTimeZone(tz);
    }

    public static long lastmodified(String path) {
        return lastmodified(new File(path));
    }

    public static long lastmodified(File file) {
        return file.lastModified();
    }

    /**
     * java.nio.file is used only from Android O, so older versions report the modification time
     * instead.
     */
    public static long createDate(String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return createDate(Paths.get(path));
        } else {
            return lastmodified(new File(path));
        }
    }

    public static long createDate(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return createDate(file.toPath());
        } else {
            return lastmodified(file);
        }
    }

    /**
     * If the attributes cannot be read, the modification time is returned. On file systems that
     * keep no creation time, creationTime may return an implementation-chosen default.
     */
    private static long createDate(Path path) {
        try {
            BasicFileAttributes attr = Files.readAttributes(path, BasicFileAttributes.class);
            return attr.creationTime().toMillis();
        } catch (IOException e) {
            return lastmodified(path.toFile());
        }
    }

    public static void setLastmodified(String path, long timestamp) {
        setLastmodified(new File(path), timestamp);
    }

    public static void setLastmodified(File file, long timestamp) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setLastmodified(file.toPath(), timestamp);
        } else {
            // Before Android O, the boolean result is dropped, so a failure is silent, as on the O
            // path.
            file.setLastModified(timestamp);
        }
    }

    private static void setLastmodified(Path path, long timestamp) {
        try {
            BasicFileAttributeView attr = Files.getFileAttributeView(path, BasicFileAttributeView.class);
            FileTime fileTime = FileTime.fromMillis(timestamp);
            // setTimes takes last-modified, last-access and creation times in that order. null
            // leaves a time unchanged, so only the modification time is written.
            attr.setTimes(fileTime, null, null);
        } catch (IOException e) {
            // ignored
        }
    }

    /**
     * Before Android O, this does nothing, and callers get no signal that the creation time was
     * not set.
     */
    public static void setCreateDate(String path, long timestamp) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setCreateDate(Paths.get(path), timestamp);
        }
    }

    public static void setCreateDate(File file, long timestamp) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setCreateDate(file.toPath(), timestamp);
        }
    }

    private static void setCreateDate(Path path, long timestamp) {
        try {
            BasicFileAttributeView attr = Files.getFileAttributeView(path, BasicFileAttributeView.class);
            FileTime fileTime = FileTime.fromMillis(timestamp);
            // Only the creation slot is passed. A file system without creation times may ignore
            // it, and any IOException is swallowed.
            attr.setTimes(null, null, fileTime);
        } catch (IOException e) {
            // ignored
        }
    }

    public static String toGmtdatetimeStr(long timestamp) {
        synchronized (gmtFormat) {
            return gmtFormat.format(timestamp);
        }
    }

    public static long parseGmtdatetime(String timestampStr) throws ParseException {
        // A null or empty string yields the current time rather than an error. Other text that
        // cannot be parsed throws ParseException to the caller.
        if (timestampStr == null || timestampStr.isEmpty()) {
            return System.currentTimeMillis();
        } else {
            synchronized (gmtFormat) {
                return gmtFormat.parse(timestampStr).getTime();
            }
        }
    }

    public static String toIsodateStr(long timestamp) {
        synchronized (isoFormat) {
            return isoFormat.format(timestamp);
        }
    }

    public static long parseIsodate(String timestampStr) throws ParseException {
        // Same empty-input rule as parseGmtdatetime; "1970-01-01T00:00:10Z" parses to 10000.
        if (timestampStr == null || timestampStr.isEmpty()) {
            return System.currentTimeMillis();
        } else {
            synchronized (isoFormat) {
                return isoFormat.parse(timestampStr).getTime();
            }
        }
    }
}
