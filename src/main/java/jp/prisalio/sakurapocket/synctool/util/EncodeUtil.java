package jp.prisalio.sakurapocket.synctool.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.DecoderException;

/**
 * Percent-encoding of URL paths, one segment at a time, in UTF-8. The "/" separators are kept as
 * they are, so encodePath("/a b/c") gives "/a%20b/c".
 */
public final class EncodeUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private EncodeUtil() {
	}

	/**
	 * Encodes every byte except the unreserved characters (A-Z a-z 0-9 - . _ ~) and "/". A null
	 * path gives null.
	 */
	public static String encodePath(String path) {
		if (path == null) {
			return null;
		}
		byte[] bytes = path.getBytes(StandardCharsets.UTF_8);
		StringBuilder sb = new StringBuilder(bytes.length);
		for (int i = 0; i < bytes.length; i++) {
			// The byte is masked to 0..255 so bytes of multibyte characters are not negative. For
			// example, "é" gives C3 A9 and becomes "%C3%A9".
			int b = bytes[i] & 0xff;
			if ((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9')
					|| b == '-' || b == '.' || b == '_' || b == '~' || b == '/') {
				sb.append((char) b);
			} else {
				sb.append('%');
				// High nibble first, then low. b is 0..255, so both values index HEX in range.
				sb.append(HEX[b >> 4]);
				sb.append(HEX[b & 0x0f]);
			}
		}
		return sb.toString();
	}

	/**
	 * Decodes every "%XX" as a UTF-8 byte; other characters, "+" included, stay as they are. A
	 * truncated or non-hex escape throws DecoderException. A null path gives null.
	 */
	public static String decodePath(String path) throws DecoderException {
		if (path == null) {
			return null;
		}
		// Without '%' the same string object is returned unchanged.
		if (path.indexOf('%') < 0) {
			return path;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(path.length());
		int i = 0;
		while (i < path.length()) {
			char c = path.charAt(i);
			if (c == '%') {
				// An escape needs two characters after '%'. "a%2" throws, while "a%20" decodes to
				// "a ".
				if (i + 2 >= path.length()) {
					throw new DecoderException("Invalid URL encoding: " + path);
				}
				int hi = Character.digit(path.charAt(i + 1), 16);
				int lo = Character.digit(path.charAt(i + 2), 16);
				if (hi < 0 || lo < 0) {
					throw new DecoderException("Invalid URL encoding: " + path);
				}
				out.write((hi << 4) + lo);
				i += 3;
			} else {
				int end = i;
				while (end < path.length() && path.charAt(end) != '%') {
					end++;
				}
				// Plain runs are turned into UTF-8 bytes so they join the escaped bytes in one
				// final UTF-8 decode.
				byte[] bytes = path.substring(i, end).getBytes(StandardCharsets.UTF_8);
				out.write(bytes, 0, bytes.length);
				i = end;
			}
		}
		// Byte sequences that are not valid UTF-8 become U+FFFD instead of throwing.
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
