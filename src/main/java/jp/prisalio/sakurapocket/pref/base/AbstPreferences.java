package jp.prisalio.sakurapocket.pref.base;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Preferencesをまとめた基底クラス
 * 
 *
 */
public class AbstPreferences {
	/**
	 * 暗号化時鍵
	 */
	public static final String CRYPTO_KEY = "CRYPTO_KEY_PLACEHOLDER";

	/**
	 * Preferenceを取得する
	 * @param context コンテキスト
	 * @param prefName preferenceファイル名
	 * @param appModePrivate プライベートモード
	 * @return Preference
	 */
	public static SharedPreferences getPreferences(Context context, String prefName, int appModePrivate) {
		// Returns null when the context is null. Every getter then returns its default and every
		// setter returns false, so callers need no null check of their own.
		SharedPreferences pref = null;
		if(context != null)
			pref = context.getApplicationContext().getSharedPreferences(prefName, appModePrivate);
		return pref;
	}
	
	/**
	 * 文字列を取得する(デフォルト値指定)
	 * @param context コンテキスト
	 * @param prefName preferenceファイル名
	 * @param appModePrivate プライベートモード
	 * @param key キー
	 * @param defValue デフォルト値
	 * @return 文字列
	 */
	protected static String getString(Context context, String prefName, int appModePrivate, String key, String defValue) {
		// Starts as the default so that a missing preferences object returns the caller's default
		// unchanged.
		String value = defValue;
		SharedPreferences pref = getPreferences(context, prefName, appModePrivate);
		if(pref != null) {
			// SharedPreferences throws ClassCastException if the key holds a value of another
			// type. The same applies to every getter below.
			value = pref.getString(key, defValue);
		}
		return value;
	}
	
	/**
	 * 文字列を取得する(デフォルト値指定なし:nullとなる)
	 * @param context コンテキスト
	 * @param prefName preferenceファイル名
	 * @param appModePrivate プライベートモード
	 * @param key キー
	 * @return 文字列
	 */
	protected static String getString(Context context, String prefName, int appModePrivate, String key) {
		// With a null default, both a missing key and a missing context give null.
		return getString(context, prefName, appModePrivate, key, null);
	}

	/**
	 * 文字列をセットする
	 * @param context コンテキスト
	 * @param prefName preferenceファイル名
	 * @param appModePrivate プライベートモード
	 * @param key キー
	 * @param value 文字列
	 * @return 成功・失敗
	 */
	protected static boolean setString(Context context, String prefName, int appModePrivate, String key, String value) {
		boolean ret = false;
		SharedPreferences pref = getPreferences(context, prefName, appModePrivate);
		if(pref != null) {
			// True only means the preferences were available. The boolean that commit() returns is
			// not passed back to the caller.
			ret = true;
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(key, value);
			// commit() writes synchronously, so the value is persisted before this method returns.
			// Avoid calling these setters in tight loops on the main thread.
			editor.commit();
		}
		return ret;
	}
	
	/**
	 * 真偽値を取得する(デフォルト値指定)
	 * @param context コンテキスト
	 * @param prefName preferenceファイル名
	 * @param appModePrivate プライベートモード
	 * @param key キー
	 * @param defValue デフォルト値
	 * @return 真偽値
	 */
	protected static boolean getBoolean(Context context, String prefName, int appModePrivate, String key, boolean defValue) {
		boolean value = defValue;
		SharedPreferences pref = getPreferences(context, prefName, appModePrivate);
		if(pref != null) {
			value = pref.getBoolean(key, defValue);
		}
		return value;
	}
	
	/**
	 * 真偽値を取得する(デフォルト値指定なし:falseとなる)
	 * @param context コンテキスト
	 * @param prefName preferenceファイル名
	 * @param appModePrivate プライベートモード
	 * @param key キー
	 * @return 真偽値
	 */
	protected static boolean getBoolean(Context context, String prefName, int appModePrivate, String key) {
		// A missing key and a missing context both read as false, the same as a stored false.
		return getBoolean(context, prefName, appModePrivate, key, false);
	}

	/**
	 * 真偽値をセットする
	 * @param context コンテキスト
	 * @param prefName preferenceファイル名
	 * @param appModePrivate プライベートモード
	 * @param key キー
	 * @param value 真偽値
	 * @return 成功・失敗
	 */
	protected static boolean setBoolean(Context context, String prefName, int appModePrivate, String key, boolean value) {
		boolean ret = false;
		SharedPreferences pref = getPreferences(context, prefName, appModePrivate);
		if(pref != null) {
			ret = true;
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean(key, value);
			editor.commit();
		}
		return ret;
	}
	
	/**
	 * 整数値を取得する(デフォルト値指定)
	 * @param context コンテキスト
	 * @param prefName preferenceファイル名
	 * @param appModePrivate プライベートモード
	 * @param key キー
	 * @param defValue デフォルト値
	 * @return 整数値
	 */
	protected static int getInt(Context context, String prefName, int appModePrivate, String key, int defValue) {
		int value = defValue;
		SharedPreferences pref = getPreferences(context, prefName, appModePrivate);
		if(pref != null) {
			value = pref.getInt(key, defValue);
		}
		return value;
	}
	
	/**
	 * 整数値を取得する(デフォルト値指定なし:0となる)
	 * @param context コンテキスト
	 * @param prefName preferenceファイル名
	 * @param appModePrivate プライベートモード
	 * @param key キー
	 * @return 整数値
	 */
	protected static int getInt(Context context, String prefName, int appModePrivate, String key) {
		// A missing key cannot be told apart from a stored 0.
		return getInt(context, prefName, appModePrivate, key, 0);
	}

	/**
	 * 整数値をセットする
	 * @param context コンテキスト
	 * @param prefName preferenceファイル名
	 * @param appModePrivate プライベートモード
	 * @param key キー
	 * @param value 整数値
	 * @return 成功・失敗
	 */
	protected static boolean setInt(Context context, String prefName, int appModePrivate, String key, int value) {
		boolean ret = false;
		SharedPreferences pref = getPreferences(context, prefName, appModePrivate);
		if(pref != null) {
			ret = true;
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(key, value);
			editor.commit();
		}
		return ret;
	}
	
	/**
	 * 整数値を取得する(デフォルト値指定)
	 * @param context コンテキスト
	 * @param prefName preferenceファイル名
	 * @param appModePrivate プライベートモード
	 * @param key キー
	 * @param defValue デフォルト値
	 * @return 整数値
	 */
	protected static long getLong(Context context, String prefName, int appModePrivate, String key, long defValue) {
		long value = defValue;
		SharedPreferences pref = getPreferences(context, prefName, appModePrivate);
		if(pref != null) {
			value = pref.getLong(key, defValue);
		}
		return value;
	}
	
	/**
	 * 整数値を取得する(デフォルト値指定なし:0となる)
	 * @param context コンテキスト
	 * @param prefName preferenceファイル名
	 * @param appModePrivate プライベートモード
	 * @param key キー
	 * @return 整数値
	 */
	protected static long getLong(Context context, String prefName, int appModePrivate, String key) {
		// The int literal 0 widens to 0L.
		return getLong(context, prefName, appModePrivate, key, 0);
	}

	/**
	 * 整数値をセットする
	 * @param context コンテキスト
	 * @param prefName preferenceファイル名
	 * @param appModePrivate プライベートモード
	 * @param key キー
	 * @param value 整数値
	 * @return 成功・失敗
	 */
	protected static boolean setLong(Context context, String prefName, int appModePrivate, String key, long value) {
		boolean ret = false;
		SharedPreferences pref = getPreferences(context, prefName, appModePrivate);
		if(pref != null) {
			ret = true;
			SharedPreferences.Editor editor = pref.edit();
			editor.putLong(key, value);
			editor.commit();
		}
		return ret;
	}
	
	
	/**
	 * 小数値を取得する(デフォルト値指定)
	 * @param context コンテキスト
	 * @param prefName preferenceファイル名
	 * @param appModePrivate プライベートモード
	 * @param key キー
	 * @param defValue デフォルト値
	 * @return 小数値
	 */
	protected static float getFloat(Context context, String prefName, int appModePrivate, String key, float defValue) {
		float value = defValue;
		SharedPreferences pref = getPreferences(context, prefName, appModePrivate);
		if(pref != null) {
			value = pref.getFloat(key, defValue);
		}
		return value;
	}
	
	/**
	 * 小数値を取得する(デフォルト値指定なし:0となる)
	 * @param context コンテキスト
	 * @param prefName preferenceファイル名
	 * @param appModePrivate プライベートモード
	 * @param key キー
	 * @return 小数値
	 */
	protected static float getFloat(Context context, String prefName, int appModePrivate, String key) {
		// The int literal 0 widens to 0.0f.
		return getFloat(context, prefName, appModePrivate, key, 0);
	}

	/**
	 * 小数値をセットする
	 * @param context コンテキスト
	 * @param prefName preferenceファイル名
	 * @param appModePrivate プライベートモード
	 * @param key キー
	 * @param value 小数値
	 * @return 成功・失敗
	 */
	protected static boolean setFloat(Context context, String prefName, int appModePrivate, String key, float value) {
		boolean ret = false;
		SharedPreferences pref = getPreferences(context, prefName, appModePrivate);
		if(pref != null) {
			ret = true;
			SharedPreferences.Editor editor = pref.edit();
			editor.putFloat(key, value);
			editor.commit();
		}
		return ret;
	}
	
	/**
	 * Stringセットを取得する(デフォルト値指定)
	 * @param context コンテキスト
	 * @param prefName preferenceファイル名
	 * @param appModePrivate プライベートモード
	 * @param key キー
	 * @param defValue デフォルト値
	 * @return Stringセット
	 */
	protected static Set<String> getStringSet(Context context, String prefName,
			int appModePrivate, String key, Set<String> defValue) {
		Set<String> value = defValue;
		SharedPreferences pref = getPreferences(context, prefName, appModePrivate);
		if(pref != null) {
			value = pref.getStringSet(key, defValue);
		}
		return value;
	}
	
	/**
	 * Stringセットを取得する(デフォルト値指定なし:空のセットとなる)
	 * @param context コンテキスト
	 * @param prefName preferenceファイル名
	 * @param appModePrivate プライベートモード
	 * @param key キー
	 * @return Stringセット
	 */
	protected static Set<String> getStringSet(Context context, String prefName, int appModePrivate, String key) {
		// A new HashSet is built on every call, so no two callers ever share the same default
		// instance.
		return getStringSet(context, prefName, appModePrivate, key, new HashSet<String>());
	}

	/**
	 * Stringセットをセットする
	 * @param context コンテキスト
	 * @param prefName preferenceファイル名
	 * @param appModePrivate プライベートモード
	 * @param key キー
	 * @param value Stringセット
	 * @return 成功・失敗
	 */
	protected static boolean setStringSet(Context context, String prefName, int appModePrivate, String key, Set<String> value) {
		boolean ret = false;
		SharedPreferences pref = getPreferences(context, prefName, appModePrivate);
		if(pref != null) {
			ret = true;
			SharedPreferences.Editor editor = pref.edit();
			// Passing a null set removes the key, just as putString with null does.
			editor.putStringSet(key, value);
			editor.commit();
		}
		return ret;
	}
}
