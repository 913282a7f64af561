/*
 * Name of a SharedPreferences file and one key string.
 */
package jp.prisalio.sakurapocket.util.consts;

public interface SharedPreferencesConstants {
    String PREFS_NAME = "shared_preference_name";

    String EXISTS_SYSTEM_BAR = "exists_system_bar";
}
