/*
 * Reads and writes the app's settings in a private shared preferences store named "app", through
 * the get and set helpers inherited from AbstPreferences; each setting has its own key and most
 * have a default. Int settings that act as choices get protected constants plus is... helpers that
 * compare the stored value with one constant. The passcode is kept encrypted under one key, with a
 * fallback read of a plain key. deleteAllInfo writes defaults back over most settings. Two static
 * fields hold values only in memory, outside the store.
 */
package jp.prisalio.sakurapocket.pref;

import android.content.Context;
import android.os.Environment;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.adapter.row.IRowItem;
import jp.prisalio.sakurapocket.pref.base.AbstPreferences;
import jp.prisalio.sakurapocket.util.consts.AppConstants;
import jp.prisalio.sakurapocket.util.encryptor.Encryptor;

public class AppPreferences extends AbstPreferences implements AppConstants {
	private static final String PREF_NAME = "app";
    private static final int MODE = Context.MODE_PRIVATE;	
	private static final String KEY_USE_THUMBNAIL = "use_thumbnail";
	private static final String KEY_MOVE_UPPER_FOLDER = "can_move_upper_folder";
	private static final int DEFAULT_REPOSITORY_INDEX = -1;
	/**
	 * Used when the boot_local_path string resource is empty; like getBootLocalPath, it builds on
	 * the external storage root.
	 */
	private static final String DEFAULT_BOOT_LOCAL_PATH = Environment.getExternalStorageDirectory().getPath() + "/Sakura Pocket";
	private static final String DEFAULT_BOOT_SERVER_PATH = null;	
	private static int canMoveUpperFolder = 0;     // 現在表示中のフォルダ以上をたどれる状態か 0:OFF 1:ON
	private static String defaultFolderPath = "";  // local：上位フォルダオプションで利用
	
	
	public static String getDefaultFolderPath() {
		return defaultFolderPath;
	}


	/**
	 * Only the static field changes; nothing is written to the preferences store, so the value
	 * lasts only while the process runs.
	 */
	public static void setDefaultFolderPath(String defaultFolderPath) {
		AppPreferences.defaultFolderPath = defaultFolderPath;
	}


	public static boolean isUseThumbnail(Context context) {
        return getBoolean(context, PREF_NAME, MODE, KEY_USE_THUMBNAIL, false);
    }


	public static boolean setUseThumbnail(Context context, boolean value) {
        return setBoolean(context, PREF_NAME, MODE, KEY_USE_THUMBNAIL, value);
    }
	
	
	/**
	 * Reads the stored setting, defaulting to 0; the static canMoveUpperFolder field is not
	 * consulted here.
	 */
	public static int getCanMoveUpperFolder(Context context) {
        return getInt(context, PREF_NAME, MODE, KEY_MOVE_UPPER_FOLDER, 0);
    }


	public static boolean setCanMoveUpperFolder(Context context, int value) {
        return setInt(context, PREF_NAME, MODE, KEY_MOVE_UPPER_FOLDER, value);
    }
	
	
	/**
	 * Joins the external storage root with the boot_local_path resource. For a resource value of
	 * Docs the result is <root>/Docs, while an empty resource falls back to
	 * DEFAULT_BOOT_LOCAL_PATH.
	 */
	public static String getBootLocalPath(Context context) {
		String localPathFormConstants = context.getString(R.string.boot_local_path);
		return ((localPathFormConstants != null && localPathFormConstants.length() > 0)
				? Environment.getExternalStorageDirectory().getPath() + "/" + localPathFormConstants
				: DEFAULT_BOOT_LOCAL_PATH);
    }
	
	
	/**
	 * Applies the same rule as getBootLocalPath but without the storage root, giving a name with a
	 * leading slash such as /Docs.
	 */
	public static String getCreateLocalDirName(Context context) {
		String localPathFormConstants = context.getString(R.string.boot_local_path);
		return ((localPathFormConstants != null && localPathFormConstants.length() > 0)
				? "/" + localPathFormConstants
				: "/Sakura Pocket");
	}


	private static final String KEY_LOCKING = "locking";
	
	
	/**
	 * Uses the helper overload with no default argument, so a missing key yields whatever that
	 * AbstPreferences overload returns.
	 */
	public static boolean isLocking(Context context) {
        return getBoolean(context, PREF_NAME, MODE, KEY_LOCKING);
    }
	
	
	public static boolean setLocking(Context context, boolean value) {
        return setBoolean(context, PREF_NAME, MODE, KEY_LOCKING, value);
    }
	
	
	private static final String KEY_GALLERY_MODE = "gallery_mode";
	
	
	public static boolean isGalleryMode(Context context) {
        return getBoolean(context, PREF_NAME, MODE, KEY_GALLERY_MODE);
    }
	
	
	public static boolean setGalleryMode(Context context, boolean value) {
        return setBoolean(context, PREF_NAME, MODE, KEY_GALLERY_MODE, value);
    }
	
	
	/**
	 * Input is needed only when a passcode exists, encrypted or plain, and locking is on; with
	 * locking off no passcode is asked for.
	 */
	public static boolean isPasscodeInputNeeded(Context context) {
		return (getPasscode(context) != null && isLocking(context));
	}
	
	
	/**
	 * Returns null when no encrypted entry is stored or when decryption throws. The key string
	 * here must match the one used in setCryptoPasscode, or stored values cannot be read back.
	 */
	public static String getCryptoPasscode(Context context) {
		try {
			String encoded = getString(context, PREF_NAME, MODE, "crypted_passcode");
			if (encoded == null) {
				return null;
			}
			return Encryptor.decrypt(encoded, "PASSCODE_ENCRYPTION_KEY");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
		return null;
	}


	public static boolean setCryptoPasscode(Context context, String value) {
		try {
			// Clears the plain passcode entry first, so getPasscode cannot fall back to an older
			// plain value. If encryption then throws, the plain entry stays cleared and false is
			// returned.
			setString(context, PREF_NAME, MODE, "passcode", null);
			return setString(context, PREF_NAME, MODE, "crypted_passcode", Encryptor.encrypt(value, "PASSCODE_ENCRYPTION_KEY"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * Prefers the decrypted value and reads the plain passcode key only when that yields null, as
	 * when only the plain key holds a value or decryption fails.
	 */
	public static String getPasscode(Context context) {
		String cryptoPasscode = getCryptoPasscode(context);
		if (cryptoPasscode != null) {
			return cryptoPasscode;
		}
		return getString(context, PREF_NAME, MODE, "passcode");
	}


	/**
	 * Always stores through the encrypted path, which also clears the plain key.
	 */
	public static boolean setPasscode(Context context, String value) {
		return setCryptoPasscode(context, value);
	}


	/**
	 * A null stored passcode never matches, so with no passcode every value is rejected.
	 */
	public static boolean isValidPasscode(Context context, String value) {
		String cryptoPasscode = getPasscode(context);
		return (cryptoPasscode != null && cryptoPasscode.equals(value));
	}
	
	
	private static final String KEY_AUTH_LIMIT = "auth_limit";
	private static final int DEFAULT_AUTH_LIMIT = 10;
	
	
	public static int getAuthLimit(Context context) {
        return getInt(context, PREF_NAME, MODE, KEY_AUTH_LIMIT, DEFAULT_AUTH_LIMIT);
    }


	public static boolean setAuthLimit(Context context, int value) {
        return setInt(context, PREF_NAME, MODE, KEY_AUTH_LIMIT, value);
    }
	

	/**
	 * This is true only while info deletion is active. With the default limit of 10 and deletion
	 * active, authCount 10 gives true and 9 gives false. When deletion is inactive the result is
	 * false for any count.
	 */
	public static boolean isOverAuthLimit(Context context, int authCount) {
		int authLimit = getAuthLimit(context);
		return (isInfoDeletionActive(context) && authCount >= authLimit);
	}
	
	
	private static final String KEY_INFO_DELETION = "info_deletion";
	/**
	 * Stored values for the info deletion setting. A stored int other than these two makes both
	 * isInfoDeletionActive and isInfoDeletionDisactive return false.
	 */
	protected static final int INFO_DELETION_DISACTIVE = 0;
	protected static final int INFO_DELETION_ACTIVE = 1;
	private static final int DEFAULT_INFO_DELETION = INFO_DELETION_DISACTIVE;
	
	
	public static int getInfoDeletion(Context context) {
        return getInt(context, PREF_NAME, MODE, KEY_INFO_DELETION, DEFAULT_INFO_DELETION);
    }


	public static boolean setInfoDeletion(Context context, int value) {
        return setInt(context, PREF_NAME, MODE, KEY_INFO_DELETION, value);
    }
	

	protected static boolean isInfoDeletion(Context context, int value) {
		return (getInfoDeletion(context) == value);
	}
	
	
	public static boolean isInfoDeletionDisactive(Context context) {
		return isInfoDeletion(context, INFO_DELETION_DISACTIVE);
	}
	
	
	public static boolean isInfoDeletionActive(Context context) {
		return isInfoDeletion(context, INFO_DELETION_ACTIVE);
	}


	private static final String KEY_ON_FILE_TAP_SERVER = "on_file_tap_server";
	private static final String KEY_ON_FILE_TAP_LOCAL = "on_file_tap_local";
	/**
	 * Shared by the server and local tap settings, which keep separate keys but use the same
	 * values and the same default, browse.
	 */
	protected static final int ON_FILE_TAP_BROWSE = 0;
	protected static final int ON_FILE_TAP_DOWNLOAD = 1;
	private static final int DEFAULT_ON_FILE_TAP = ON_FILE_TAP_BROWSE;
	
	
	public static int getOnServerFileTap(Context context) {
        return getInt(context, PREF_NAME, MODE, KEY_ON_FILE_TAP_SERVER, DEFAULT_ON_FILE_TAP);
    }


	public static boolean setOnServerFileTap(Context context, int value) {
        return setInt(context, PREF_NAME, MODE, KEY_ON_FILE_TAP_SERVER, value);
    }
	
	
	public static int getOnLocalFileTap(Context context) {
        return getInt(context, PREF_NAME, MODE, KEY_ON_FILE_TAP_LOCAL, DEFAULT_ON_FILE_TAP);
    }


	public static boolean setOnLocalFileTap(Context context, int value) {
        return setInt(context, PREF_NAME, MODE, KEY_ON_FILE_TAP_LOCAL, value);
    }
	

	protected static boolean isOnServerFileTap(Context context, int value) {
		return (getOnServerFileTap(context) == value);
	}
	
	
	protected static boolean isOnLocalFileTap(Context context, int value) {
		return (getOnLocalFileTap(context) == value);
	}
	
	
	public static boolean isOnServerFileTapBrowse(Context context) {
		return isOnServerFileTap(context, ON_FILE_TAP_BROWSE);
	}
	
	
	public static boolean isOnServerFileTapDownload(Context context) {
		return isOnServerFileTap(context, ON_FILE_TAP_DOWNLOAD);
	}
	
	
	public static boolean isOnLocalFileTapBrowse(Context context) {
		return isOnLocalFileTap(context, ON_FILE_TAP_BROWSE);
	}
	
	
	public static boolean isOnLocalFileTapDownload(Context context) {
		return isOnLocalFileTap(context, ON_FILE_TAP_DOWNLOAD);
	}
	
	
	private static final String KEY_PORTRAIT_LAYOUT = "portrait_layout";
	/**
	 * Portrait and landscape use the same numbers, 1 and 2, but their defaults differ: vertical
	 * here and horizontal for landscape.
	 */
	protected static final int PORTRAIT_LAYOUT_HORIZONTAL = 1;
	protected static final int PORTRAIT_LAYOUT_VERTICAL = 2;
	private static final int DEFAULT_PORTRAIT_LAYOUT = PORTRAIT_LAYOUT_VERTICAL;
	
	
	public static int getPortraitLayout(Context context) {
        return getInt(context, PREF_NAME, MODE, KEY_PORTRAIT_LAYOUT, DEFAULT_PORTRAIT_LAYOUT);
    }


	public static boolean setPortraitLayout(Context context, int value) {
        return setInt(context, PREF_NAME, MODE, KEY_PORTRAIT_LAYOUT, value);
    }

	protected static boolean isPortraitLayout(Context context, int value) {
		return (getPortraitLayout(context) == value);
	}


	public static boolean isPortraitLayoutHorizontal(Context context) {
		return isPortraitLayout(context, PORTRAIT_LAYOUT_HORIZONTAL);
	}


	public static boolean isPortraitLayoutVertical(Context context) {
		return isPortraitLayout(context, PORTRAIT_LAYOUT_VERTICAL);
	}
	
	
	private static final String KEY_LANDSCAPE_LAYOUT = "landscape_layout";
	protected static final int LANDSCAPE_LAYOUT_HORIZONTAL = 1;
	protected static final int LANDSCAPE_LAYOUT_VERTICAL = 2;
	private static final int DEFAULT_LANDSCAPE_LAYOUT = LANDSCAPE_LAYOUT_HORIZONTAL;
	
	
	public static int getLandscapeLayout(Context context) {
        return getInt(context, PREF_NAME, MODE, KEY_LANDSCAPE_LAYOUT, DEFAULT_LANDSCAPE_LAYOUT);
    }


	public static boolean setLandscapeLayout(Context context, int value) {
        return setInt(context, PREF_NAME, MODE, KEY_LANDSCAPE_LAYOUT, value);
    }

	
	protected static boolean isLandscapeLayout(Context context, int value) {
		return (getLandscapeLayout(context) == value);
	}
	
	
	public static boolean isLandscapeLayoutHorizontal(Context context) {
		return isLandscapeLayout(context, LANDSCAPE_LAYOUT_HORIZONTAL);
	}
	
	
	public static boolean isLandscapeLayoutVertical(Context context) {
		return isLandscapeLayout(context, LANDSCAPE_LAYOUT_VERTICAL);
	}
	

	private static final String KEY_REPOSITORY_COUNT = "repository_count";
	private static final int DEFAULT_REPOSITORY_COUNT = 0;
	
	
	/**
	 * Read without a default argument; deleteAllInfo writes DEFAULT_REPOSITORY_COUNT, which is 0,
	 * back here.
	 */
	public static int getRepositoryCount(Context context) {
        return getInt(context, PREF_NAME, MODE, KEY_REPOSITORY_COUNT);
    }


	public static boolean setRepositoryCount(Context context, int value) {
        return setInt(context, PREF_NAME, MODE, KEY_REPOSITORY_COUNT, value);
    }

	
	/**
	 * Builds one item per index from 0 to count minus 1 via RepositoryPreferences, so the stored
	 * count alone decides how many indexes are read. A count of 0 or less gives an empty list.
	 */
	public static ArrayList<IRowItem> getRepositoryList(Context context) {
		ArrayList<IRowItem> list = new ArrayList<IRowItem>();
		int count = getRepositoryCount(context);
		for (int i = 0; i < count; i++) {
			list.add(RepositoryPreferences.getRepositoryListItemContent(context, i));
		}
		return list;
	}
	
	
	private static final String KEY_FIRST_BOOT_LOCAL_PATH = "first_boot_local_path";
	
	
	/**
	 * Defaults to DEFAULT_BOOT_SERVER_PATH, which is null, so callers get null until a path is
	 * set. deleteAllInfo sets it to getBootLocalPath.
	 */
	public static String getFirstBootLocalPath(Context context) {
        return getString(context, PREF_NAME, MODE, KEY_FIRST_BOOT_LOCAL_PATH, DEFAULT_BOOT_SERVER_PATH);
    }


	public static boolean setFirstBootLocalPath(Context context, String value) {
        return setString(context, PREF_NAME, MODE, KEY_FIRST_BOOT_LOCAL_PATH, value);
    }
	
	
	private static final String KEY_SECOND_BOOT_LOCAL_PATH = "second_boot_local_path";
	
	
	/**
	 * Unlike the first path, this falls back to the computed getBootLocalPath when unset.
	 */
	public static String getSecondBootLocalPath(Context context) {
		return getString(context, PREF_NAME, MODE, KEY_SECOND_BOOT_LOCAL_PATH, getBootLocalPath(context));
    }


	public static boolean setSecondBootLocalPath(Context context, String value) {
        return setString(context, PREF_NAME, MODE, KEY_SECOND_BOOT_LOCAL_PATH, value);
    }

	
	private static final String KEY_LAST_SELECTED_REPOSITORY_INDEX = "last_selected_repository_index";
	
	
	/**
	 * Returns -1 when no index has been stored.
	 */
	public static int getLastSelectedRepositoryIndex(Context context) {
        return getInt(context, PREF_NAME, MODE, KEY_LAST_SELECTED_REPOSITORY_INDEX, DEFAULT_REPOSITORY_INDEX);
    }

	
	public static boolean setLastSelectedRepositoryIndex(Context context, int value) {
        return setInt(context, PREF_NAME, MODE, KEY_LAST_SELECTED_REPOSITORY_INDEX, value);
    }
	
	
	private static final String TOUR_VIEWED = "TourViewed";
	
	/**
	 * Returns 0 when unset.
	 */
	public static int getTourViewed(Context context) {
		return getInt(context, PREF_NAME, MODE, TOUR_VIEWED, 0);
	}
	
	public static boolean setTourViewed(Context context,int value) {
		return setInt(context, PREF_NAME, MODE, TOUR_VIEWED, value);
	}
	
	
	/**
	 * Writes defaults over the lock, passcode, auth limit, deletion, tap, layout, first boot path,
	 * repository count and upper folder settings, in that order. Use thumbnail, gallery mode,
	 * second boot path, last selected repository index and tour viewed keep their stored values,
	 * as do the static in-memory fields. The passcode goes through setPasscode, so the plain key
	 * is cleared before the encrypted write is attempted.
	 */
	public static void deleteAllInfo(Context context) {
		setLocking(context, false);
		setPasscode(context, null);
		setAuthLimit(context, DEFAULT_AUTH_LIMIT);
		setInfoDeletion(context, DEFAULT_INFO_DELETION);
		setOnServerFileTap(context, DEFAULT_ON_FILE_TAP);
		setOnLocalFileTap(context, DEFAULT_ON_FILE_TAP);
		setPortraitLayout(context, DEFAULT_PORTRAIT_LAYOUT);
		setLandscapeLayout(context, DEFAULT_LANDSCAPE_LAYOUT);
		setFirstBootLocalPath(context, getBootLocalPath(context));
		setRepositoryCount(context, DEFAULT_REPOSITORY_COUNT);
		setCanMoveUpperFolder(context, 0);
	}
	
}
