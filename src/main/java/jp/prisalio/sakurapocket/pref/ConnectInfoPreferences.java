/*
 * Stores one set of connection details (index, user, password, path and display name) in a private
 * shared preferences store named "connect_info" via the AbstPreferences helpers. Each getter and
 * setter pair must use the same key literal. The setters return the boolean from the helper.
 */
package jp.prisalio.sakurapocket.pref;

import android.content.Context;

import jp.prisalio.sakurapocket.pref.base.AbstPreferences;
import jp.prisalio.sakurapocket.util.consts.AppConstants;

public class ConnectInfoPreferences extends AbstPreferences implements AppConstants {
	private static final String PREF_NAME = "connect_info";
    private static final int MODE = Context.MODE_PRIVATE;	
	
	
    /**
     * No default is passed, so an unset index reads as whatever getInt returns in that case.
     */
    public static int getIndex(Context context) {
        return getInt(context, PREF_NAME, MODE, "index");
    }

    public static String getUser(Context context) {
        return getString(context, PREF_NAME, MODE, "user");
    }
    
    public static String getPassword(Context context) {
        return getString(context, PREF_NAME, MODE, "password");
    }
    
    public static String getPath(Context context) {
        return getString(context, PREF_NAME, MODE, "path");
    }
    
    public static String getDisplayName(Context context) {
        return getString(context, PREF_NAME, MODE, "displayname");
    }

    
    public static boolean setIndex(Context context, int value) {
        return setInt(context, PREF_NAME, MODE, "index", value);
    }
    
    public static boolean setUser(Context context, String value) {
        return setString(context, PREF_NAME, MODE, "user", value);
    }

    /**
     * Passes the value to setString as given; this class does no encoding.
     */
    public static boolean setPassword(Context context, String value) {
        return setString(context, PREF_NAME, MODE, "password", value);
    }
    
    public static boolean setPath(Context context, String value) {
        return setString(context, PREF_NAME, MODE, "path", value);
    }

    public static boolean setDisplayName(Context context, String value) {
        return setString(context, PREF_NAME, MODE, "displayname", value);
    }

}
