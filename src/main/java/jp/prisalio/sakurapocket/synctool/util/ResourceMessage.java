/*
 * Both getMessage overloads ignore all arguments and return an empty string.
 */
package jp.prisalio.sakurapocket.synctool.util;

import java.util.Locale;

public class ResourceMessage {
	public static String getMessage(Locale locale, int clazz,
			String key) {
		return "";
	}

	public static String getMessage(Locale locale, int clazz,
			String key, String[] params) {
		return "";
	}
}
