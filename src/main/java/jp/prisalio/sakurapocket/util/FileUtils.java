package jp.prisalio.sakurapocket.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Locale;

/**
 * Helpers for local files: MIME type, shared-content names, text encoding and recursive delete.
 */
public class FileUtils {

    /**
     * How much of a file detectCharset reads.
     */
    private static final int CHARSET_SAMPLE_SIZE = 64 * 1024;

    /**
     * Candidates tried by detectCharset after the byte-order marks, in this order. EUC-JP is tried
     * before Shift_JIS because Shift_JIS decoding accepts most EUC-JP byte sequences.
     */
    private static final String[] CHARSET_CANDIDATES = {"UTF-8", "ISO-2022-JP", "EUC-JP", "Shift_JIS"};

    /**
     * The MIME type for the extension of the path (the text after the last dot of the last
     * segment, compared in lower case), or null when there is no extension or it is unknown.
     */
    public static String getMimeType(String path) {
        if (path == null) {
            return null;
        }
        String name = PathUtils.getResourceName(path);
        // Only the last segment is searched, so a dot in a folder name does not count. A name
        // ending in a dot has no extension.
        int index = name.lastIndexOf(".");
        if (index == -1 || index == name.length() - 1) {
            return null;
        }
        // Locale.ROOT keeps the lower-casing the same in every locale; under Turkish rules "I"
        // would not become "i".
        String ext = name.substring(index + 1).toLowerCase(Locale.ROOT);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }

    /**
     * The name to use for picked or shared content: for a content: Uri its display name (the last
     * segment of the Uri when the provider has none), for any other Uri its path.
     */
    public static String getPath(Context context, Uri uri) {
        // A Uri with no scheme also takes this branch and gives its path.
        if (!"content".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String name = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
            // The display name is read from the first row only. A missing column leaves name null.
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (column != -1) {
                    name = cursor.getString(column);
                }
            }
        } catch (RuntimeException e) {
            // The provider could not be queried; the Uri's own last segment is used instead.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (name == null || name.isEmpty()) {
            name = uri.getLastPathSegment();
        }
        // Some providers return a path as the display name; only its last segment is a name.
        return (name == null) ? null : new File(name).getName();
    }

    /**
     * Guesses the text encoding of a local file for the WebView: a UTF-8 or UTF-16 byte-order mark
     * decides at once; otherwise the first 64 KB are decoded strictly as UTF-8, ISO-2022-JP, EUC-JP
     * and Shift_JIS in turn and the first that decodes without error is returned (so plain ASCII
     * gives "UTF-8"). Returns null when the file cannot be read or nothing fits.
     */
    public static String detectCharset(String path) {
        byte[] data;
        int length;
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            data = new byte[CHARSET_SAMPLE_SIZE];
            length = 0;
            int read;
            // Loops because read may return fewer bytes than asked for. It stops at 64 KB or end
            // of file.
            while (length < data.length && (read = in.read(data, length, data.length - length)) != -1) {
                length += read;
            }
        } catch (IOException e) {
            // A missing or unreadable file gives null rather than an exception.
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        // Byte-order marks are checked on the raw bytes before any trial decode.
        if (length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF) {
            return "UTF-8";
        }
        if (length >= 2 && (data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF) {
            return "UTF-16BE";
        }
        if (length >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE) {
            return "UTF-16LE";
        }
        // An empty file decodes without error as UTF-8, so it gives "UTF-8", not null.
        for (String charsetName : CHARSET_CANDIDATES) {
            if (decodes(data, length, charsetName)) {
                return charsetName;
            }
        }
        return null;
    }

    /**
     * Decodes strictly; the sample may end inside a multi-byte character, so the input is not
     * treated as complete and a cut-off last character is not an error.
     */
    private static boolean decodes(byte[] data, int length, String charsetName) {
        if (!Charset.isSupported(charsetName)) {
            return false;
        }
        if ("ISO-2022-JP".equals(charsetName) && !containsEscape(data, length)) {
            // Without escape sequences ISO-2022-JP text is plain ASCII, which UTF-8 already took.
            return false;
        }
        CharsetDecoder decoder = Charset.forName(charsetName).newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        // These charsets give at most one char per input byte, so the buffer is large enough. An
        // overflow result would not count as an error anyway.
        CharBuffer out = CharBuffer.allocate(length + 1);
        return !decoder.decode(ByteBuffer.wrap(data, 0, length), out, false).isError();
    }

    private static boolean containsEscape(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            // 0x1B is ESC, which starts every ISO-2022-JP charset switch.
            if (data[i] == 0x1B) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes a file, or a folder with everything in it. A missing file does nothing.
     */
    public static void deleteRecursive(File file) {
        // Children go first, because File.delete removes a folder only when it is empty.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // listFiles gives null when the folder cannot be listed. A non-empty folder then
            // stays, because the delete below fails.
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        // The result of delete is ignored, so a failure goes unnoticed.
        file.delete();
    }
}
