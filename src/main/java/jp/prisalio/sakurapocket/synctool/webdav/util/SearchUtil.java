package jp.prisalio.sakurapocket.synctool.webdav.util;

/**
 * Helpers for DASL search requests.
 */
public final class SearchUtil {

	private SearchUtil() {
	}

	/**
	 * Turns a name pattern with "*" wildcards into a DASL LIKE literal: "\", "%" and "_" are
	 * escaped with "\" and each "*" becomes "%". For example, "a_b*" gives "a\_b%".
	 */
	public static String replaceLike(String pattern) {
		// A null pattern stays null.
		if (pattern == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(pattern.length() + 8);
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			switch (c) {
			// Escaping the backslash keeps a literal "\" in a name from escaping the character
			// after it.
			case '\\':
			case '%':
			case '_':
				sb.append('\\').append(c);
				break;
			case '*':
				sb.append('%');
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
