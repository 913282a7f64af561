/*
 * Keeps each repository's server settings in its own private SharedPreferences file, named from
 * the repository index, and turns them back into the property map the sync layer reads.
 * getPropertyMap adds proxy entries first, then splits the stored URL into protocol, host, port,
 * domain and path, then copies a fixed list of server keys. Passwords are stored encrypted with
 * Encryptor under one shared key in "crypted_*" entries, and the plain entries are blanked.
 * Readers fall back to the plain entry when the encrypted one is empty. Deleting a repository
 * shifts every later index down one slot and lowers the count kept by AppPreferences.
 */
package jp.prisalio.sakurapocket.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.data.PropertyMap;
import jp.prisalio.sakurapocket.data.RepositoryListItemContent;
import jp.prisalio.sakurapocket.pref.base.AbstPreferences;
import jp.prisalio.sakurapocket.synctool.util.AbstPropertyMap;
import jp.prisalio.sakurapocket.util.CertificateUtils;
import jp.prisalio.sakurapocket.util.PathUtils;
import jp.prisalio.sakurapocket.util.consts.AppConstants;
import jp.prisalio.sakurapocket.util.encryptor.Encryptor;

public class RepositoryPreferences extends AbstPreferences implements AppConstants {
	private static final int MODE = Context.MODE_PRIVATE;
	/** 保存するパスワードの暗号化キー. */
	private static final String PASSWORD_KEY = "ENCRYPTION_KEY_PLACEHOLDER"; //$NON-NLS-1$
	private final Context context;
	private final int index;

	private RepositoryPreferences(final Context context, final int index) {
		// Stores the application context rather than the caller's, so a long-lived instance does
		// not hold on to a shorter-lived context.
		this.context = context.getApplicationContext();
		this.index = index;
	}

	public static RepositoryPreferences newInstance(final Context context, final int index) {
		return new RepositoryPreferences(context, index);
	}

	public RepositoryListItemContent getRepositoryListItemContent() {
		return RepositoryPreferences.getRepositoryListItemContent(context, index);
	}

	public static String getPrefsName(final int index) {
		// The index is zero-padded to ten digits, so index 7 gives "repo_0000000007". Locale.JAPAN
		// fixes the digit formatting whatever the device locale is.
		return String.format(Locale.JAPAN, "repo_%1$010d", Integer.valueOf(index)); //$NON-NLS-1$
	}

	public static String getKeyStoreName(final int index) {
		// Same padding as the prefs name: index 7 gives "ks_0000000007".
		return String.format(Locale.JAPAN, "ks_%1$010d", Integer.valueOf(index)); //$NON-NLS-1$
	}

	public static String getTrustStoreName(final int index) {
		// Same padding again: index 7 gives "ts_0000000007".
		return String.format(Locale.JAPAN, "ts_%1$010d", Integer.valueOf(index)); //$NON-NLS-1$
	}

	public static SharedPreferences getPrefs(final Context context, final int index) {
		return getPreferences(context, getPrefsName(index), MODE);
	}

	public static RepositoryListItemContent getRepositoryListItemContent(final Context context, final int index) {
		RepositoryListItemContent content = new RepositoryListItemContent();

		SharedPreferences pref = getPrefs(context, index);
		// A null file leaves name and url unset on the returned content instead of failing.
		if (pref != null) {
			String name = pref.getString("name", ""); //$NON-NLS-1$
			String url = pref.getString("url", ""); //$NON-NLS-1$

			content.setName(name);
			content.setUrl(url);
		}

		return content;
	}

	public static AbstPropertyMap getPropertyMap(final Context context, final int index, final String proxyUserName, final String proxyUserPassword) {
		PropertyMap propertyMap = new PropertyMap();
		HashMap<String, String> propertyHashmap = new HashMap<String, String>();
		SharedPreferences pref = getPrefs(context, index);

		// Order matters here. initProxyInfo may set the protocol to "https", but initUrlInfo runs
		// after it and overwrites the protocol with the URL scheme whenever the URL contains
		// "://".
		initProxyInfo(propertyHashmap, pref, proxyUserName, proxyUserPassword);
		initUrlInfo(propertyHashmap, pref);

		// Each key is copied under its own name with "" as the default, so an absent setting still
		// appears in the map as an empty string.
		initProperty(propertyHashmap, pref, "proself.primary.delimiter");
		initProperty(propertyHashmap, pref, "proself.primary.position");
		initProperty(propertyHashmap, pref, "proself.default.home");
		initProperty(propertyHashmap, pref, "proself.default.home.current");
		initProperty(propertyHashmap, pref, "proself.sendmail.mode");
		initProperty(propertyHashmap, pref, "proself.public.host");
		initProperty(propertyHashmap, pref, "proself.limitsize.warning");
		initProperty(propertyHashmap, pref, "proself.thumbnail.pixel");
		initProperty(propertyHashmap, pref, "proself.thumbnail.noimage.path");
		initProperty(propertyHashmap, pref, "proself.thumbnail.noimage.contenttype");
		initProperty(propertyHashmap, pref, "proself.thumbnail.visible");
		initProperty(propertyHashmap, pref, "proself.primary.userdelimiter");
		initProperty(propertyHashmap, pref, "proself.server.index");
		initProperty(propertyHashmap, pref, "proself.ldap.enable");
		initProperty(propertyHashmap, pref, "proself.ldap.userfullname");
		initProperty(propertyHashmap, pref, "proself.ldap.mailaddress");
		initProperty(propertyHashmap, pref, "proself.ldap.comment");
		initProperty(propertyHashmap, pref, "proself.ldap.primary");
		initProperty(propertyHashmap, pref, "proself.ldap.userenable");
		initProperty(propertyHashmap, pref, "proself.ldap.webpublic");
		initProperty(propertyHashmap, pref, "proself.ldap.sendmail");
		initProperty(propertyHashmap, pref, "proself.ldap.readonly");
		initProperty(propertyHashmap, pref, "proself.ldap.nofileexpire");
		initProperty(propertyHashmap, pref, "proself.ldap.group.member");
		initProperty(propertyHashmap, pref, "proself.ldap.user.delete");
		initProperty(propertyHashmap, pref, "proself.ldap.group.delete");
		initProperty(propertyHashmap, pref, "proself.user.capacity");
		initProperty(propertyHashmap, pref, "proself.user.submailaddress.capacity");
		initProperty(propertyHashmap, pref, "proself.mail.popbeforesmtp.waitbeforesmtp");
		initProperty(propertyHashmap, pref, "proself.download.resume");

		propertyMap.setPropertyMap(propertyHashmap);

		return propertyMap;
	}

	private static void initProxyInfo(
			HashMap<String, String> propertyMap,
			SharedPreferences pref,
			final String proxyUserName,
			final String proxyUserPassword) {
		String host;
		String port;
		// With the proxy switched off, no proxy keys are added at all, not even empty ones.
		if (pref.getBoolean("setting_proxy", false)) {
			host = pref.getString("proxy_host", ""); //$NON-NLS-1$
			// A missing proxy port becomes "0".
			port = pref.getString("proxy_port", "0"); //$NON-NLS-1$

			propertyMap.put("proself.client.proxy.host", host);
			propertyMap.put("proself.client.proxy.port", port);

			if (pref.getBoolean("proxy_https", false)) {
				propertyMap.put("proself.server.protocol", "https");
			}

			// The proxy credentials come from the arguments, not from this file. They are stored
			// as given, and HashMap accepts null.
			propertyMap.put("proself.client.proxy.user", proxyUserName);
			propertyMap.put("proself.client.proxy.password", proxyUserPassword);
		}
	}

	private static void initUrlInfo(
			HashMap<String, String> propertyMap,
			SharedPreferences pref) {
		String url = pref.getString("url", "");
		// The limit of 2 splits only at the first "://". For scheme https with remainder
		// host:8443/a/b, the protocol is "https" and the rest is parsed below.
		String[] urlSplit = url.split("://", 2);
		// A URL without "://" adds no server keys at all, so later lookups such as getPath get
		// null.
		if (urlSplit.length > 1) {
			propertyMap.put("proself.server.protocol", urlSplit[0]);

			String[] hostAndPath = urlSplit[1].split("/", 2);
			// For host:8443 this gives host "host" and port "8443". Without a colon, the port
			// falls back to 443 for "https" and to 80 for any other scheme.
			String[] sbSplit = hostAndPath[0].split(":", 2);
			if (sbSplit.length > 1) {
				propertyMap.put("proself.server.host", sbSplit[0]);
				propertyMap.put("proself.server.port", sbSplit[1]);
			} else {
				propertyMap.put("proself.server.host", hostAndPath[0]);
				if ("https".equals(urlSplit[0])) {
					propertyMap.put("proself.server.port", "443");
				} else {
					propertyMap.put("proself.server.port", "80");
				}
			}

			// A null domain means none has been stored yet. An empty string counts as stored,
			// which is what isDomainInitialized tests.
			String domain = pref.getString("domain", null);
			if (hostAndPath.length > 1) {
				// With a stored domain, PathUtils strips it from the normalized path to give the
				// server path.
				String pathWithDomain = PathUtils.getNormalizedPath(hostAndPath[1]);
				if (domain != null) {
					propertyMap.put("proself.server.domain", domain);
					propertyMap.put("proself.server.path", PathUtils.removeDomain(domain, pathWithDomain));
				} else {
					// With no stored domain and no path, "" is persisted, so the domain counts as
					// initialized on later calls.
					if (pathWithDomain == null || "".equals(pathWithDomain)) {
						saveDomain(pref, "");
						propertyMap.put("proself.server.domain", "");
						propertyMap.put("proself.server.path", "");
					} else {
						// With no stored domain but a path, the whole normalized path is used as
						// the domain and the server path is "/". This is not persisted.
						propertyMap.put("proself.server.domain", pathWithDomain);
						propertyMap.put("proself.server.path", "/");
					}
				}
			} else {
				// A URL with nothing after the host also persists "" as the domain.
				saveDomain(pref, "");
				propertyMap.put("proself.server.domain", "");
				propertyMap.put("proself.server.path", "");
			}
		}
	}

	public static boolean isDomainInitialized(final Context context, final int index) {
		// Only a missing key counts as uninitialized. An empty domain counts as initialized.
		return getDomain(context, index) != null;
	}

	public static String getDomain(final Context context, final int index) {
		SharedPreferences pref = getPrefs(context, index);
		return pref != null ? pref.getString("domain", null) : null;
	}

	public static boolean saveDomain(final Context context, final int index, final String domain) {
		return saveDomain(getPrefs(context, index), domain);
	}

	public static boolean saveDomain(final SharedPreferences pref, final String domain) {
		boolean result = false;
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("domain", domain);
		// commit writes synchronously and returns whether the write succeeded. That value is
		// passed back to the caller.
		result = editor.commit();
		return result;
	}

	public static KeyStore getKeyStore(final Context context, final int index) {
		// certificate_name is null when it was never saved, and it is passed to CertificateUtils
		// as it is.
		return CertificateUtils.getKeyStore(context, getPrefs(context, index).getString("certificate_name", null));
	}

	public static KeyStore getTrustStore(final Context context, final int index) {
		return CertificateUtils.getTrustStore(context, getPrefs(context, index).getString("certificate_name", null));
	}

	public static void initProperty(final HashMap<String, String> propertyMap, final SharedPreferences pref, final String key) {
		initProperty(propertyMap, pref, key, ""); //$NON-NLS-1$
	}

	public static void initProperty(final HashMap<String, String> propertyMap, final SharedPreferences pref, final String key, final String defaultValue) {
		if (pref != null) {
			// getString returns defaultValue when the key is absent.
			propertyMap.put(key, pref.getString(key, defaultValue));
		} else {
			// A null file still gives every key, each set to its default.
			propertyMap.put(key, defaultValue);
		}
	}

	public static boolean save(
			final Context appContext,
			final int index,
			final String name,
			final String url,
			final boolean saveAuthInfo,
			final String user,
			final String password,
			final boolean settingProxy,
			final String proxyHost,
			final String proxyPort,
			final boolean proxyHttps,
			final boolean saveProxyAuthInfo,
			final String proxyUser,
			final String proxyPassword,
			final String certificateName,
			final String certificatePassword) {
		// Passes null as the domain. A null putString removes the key, so this overload clears any
		// saved domain and isDomainInitialized becomes false.
		return save(
				appContext,
				index,
				name,
				url,
				saveAuthInfo,
				user,
				password,
				settingProxy,
				proxyHost,
				proxyPort,
				proxyHttps,
				saveProxyAuthInfo,
				proxyUser,
				proxyPassword,
				certificateName,
				certificatePassword,
				null);
	}

	/**
	 * 保存する.
	 *
	 * @param appContext コンテキスト
	 * @param index レポジトリのインデックス
	 * @param name サーバー名
	 * @param url サーバーのURL
	 * @param saveAuthInfo 認証情報を保存するかどうか
	 * @param user ユーザー名
	 * @param password パスワード
	 * @param settingProxy プロクシ情報を設定するかどうか
	 * @param proxyHost プロクシのホスト名
	 * @param proxyPort プロクシのポート
	 * @param proxyHttps HTTPSを使う場合はtrue
	 * @param saveProxyAuthInfo プロクシの認証情報を保存するかどうか
	 * @param proxyUser プロクシのユーザー名
	 * @param proxyPassword プロクシのパスワード
	 * @param certificateName 証明書の名前
	 * @param certificatePassword 証明書のパスワード
	 * @param domain ドメイン
	 * @return 結果
	 */
	public static boolean save(
			final Context appContext,
			final int index,
			final String name,
			final String url,
			final boolean saveAuthInfo,
			final String user,
			final String password,
			final boolean settingProxy,
			final String proxyHost,
			final String proxyPort,
			final boolean proxyHttps,
			final boolean saveProxyAuthInfo,
			final String proxyUser,
			final String proxyPassword,
			final String certificateName,
			final String certificatePassword,
			final String domain) {
		// The result becomes true once commit has been called, whatever commit returns. Any
		// exception, for example from Encryptor, stops the method before commit, is logged, and
		// gives false.
		boolean result = false;
		try {
			SharedPreferences pref = getPrefs(appContext, index);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("name", name);
			editor.putString("url", url);
			editor.putBoolean("save_auth_info", saveAuthInfo);
			editor.putString("user", user);
			// The password is encrypted and stored even when saveAuthInfo is false. The plain key
			// is blanked so that getPassword reads the encrypted value.
			editor.putString("crypted_password", Encryptor.encrypt(password, PASSWORD_KEY));
			editor.putString("password", ""); //$NON-NLS-1$
			editor.putBoolean("setting_proxy", settingProxy);
			editor.putString("proxy_host", proxyHost);
			editor.putString("proxy_port", proxyPort);
			editor.putBoolean("proxy_https", proxyHttps);
			editor.putBoolean("save_proxy_auth_info", saveProxyAuthInfo);
			editor.putString("proxy_user", proxyUser);
			editor.putString("crypted_proxy_password", Encryptor.encrypt(proxyPassword, PASSWORD_KEY));
			editor.putString("proxy_password", ""); //$NON-NLS-1$
			editor.putString("certificate_name", certificateName);
			editor.putString("crypted_certificate_password", Encryptor.encrypt(certificatePassword, PASSWORD_KEY));
			editor.putString("certificate_password", ""); //$NON-NLS-1$
			// A null domain removes the key, which marks the domain as uninitialized.
			editor.putString("domain", domain);
			editor.commit();
			result = true;
		} catch (Exception e) {
			Log.w(RepositoryPreferences.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage()); //$NON-NLS-1$
		}
		return result;
	}

	/**
	 * サーバー名とURLを初期値で上書きする.
	 *
	 * @param appContext アプリケーションコンテキスト
	 * @param index レポジトリのインデックス
	 */
	public static boolean init(final Context appContext, final int index) {
		// Only name and url are reset to the resource defaults. Every other key in the file is
		// left as it was.
		boolean result = false;
		try {
			SharedPreferences pref = getPrefs(appContext, index);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("name", appContext.getString(R.string.default_server_name));
			editor.putString("url", appContext.getString(R.string.default_server_url));
			editor.commit();
			result = true;
		} catch (Exception e) {
			Log.w(RepositoryPreferences.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage()); //$NON-NLS-1$
		}
		return result;
	}

	public static void initLogin(final Context appContext) {
		// This is a separate file, not tied to any repository index, that holds the saved login
		// state.
		SharedPreferences prefs = appContext.getSharedPreferences(
				"save_login_info",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("username", ""); //$NON-NLS-1$
		editor.putString("password", ""); //$NON-NLS-1$
		editor.putBoolean("isSaveLoginInfo", false);
		editor.commit();
	}

	public static boolean isSaveAuthInfo(final Context context, final int index) {
		return getPrefs(context, index).getBoolean("save_auth_info", false);
	}

	public static boolean isSaveProxyAuthInfo(final Context context, final int index) {
		return getPrefs(context, index).getBoolean("save_proxy_auth_info", false);
	}

	public static String[] getAuthInfo(final Context context, final int index) {
		// Element 0 is the user and element 1 is the decrypted password. Both are "" when nothing
		// is stored.
		String[] authInfo = { "", "" }; //$NON-NLS-1$ //$NON-NLS-2$
		authInfo[0] = getPrefs(context, index).getString("user", ""); //$NON-NLS-1$
		authInfo[1] = getPassword(context, index);
		return authInfo;
	}

	public static String getUser(final Context context, final int index) {
		return getPrefs(context, index).getString("user", ""); //$NON-NLS-1$
	}

	public static String getPassword(final Context context, final int index) {
		String password = ""; //$NON-NLS-1$
		SharedPreferences prefs = getPrefs(context, index);
		String cryptedPassword = prefs.getString("crypted_password", ""); //$NON-NLS-1$
		// An empty encrypted value means the entry was written with the plain key, so that key is
		// read instead. If decryption fails, the stack trace is printed and "" is returned.
		if (cryptedPassword.length() == 0) {
			password = prefs.getString("password", ""); //$NON-NLS-1$
		} else {
			try {
				password = Encryptor.decrypt(cryptedPassword, PASSWORD_KEY);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
			}
		}
		return password;
	}

	public static String getProxyUser(final Context context, final int index) {
		return getPrefs(context, index).getString("proxy_user", ""); //$NON-NLS-1$
	}

	public static String getProxyPassword(final Context context, final int index) {
		String password = ""; //$NON-NLS-1$
		SharedPreferences prefs = getPrefs(context, index);
		String cryptedPassword = prefs.getString("crypted_proxy_password", ""); //$NON-NLS-1$
		// Same fallback and failure handling as getPassword, but for the proxy password keys.
		if (cryptedPassword.length() == 0) {
			password = prefs.getString("proxy_password", ""); //$NON-NLS-1$
		} else {
			try {
				password = Encryptor.decrypt(cryptedPassword, PASSWORD_KEY);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
			}
		}
		return password;
	}

	public static String getPath(final Context context, final int index) {
		SharedPreferences pref = getPrefs(context, index);
		HashMap<String, String> propertyMap = new HashMap<String, String>();
		// Reuses the URL parsing from getPropertyMap, so the path is derived the same way. It
		// returns null when the URL has no "://", and it may persist "" as the domain as a side
		// effect.
		initUrlInfo(propertyMap, pref);
		return propertyMap.get("proself.server.path");
	}

	public static void deletePrefs(final Context context, final int targetIndex) {
		// Trace with count 3 and target 1: the file for 1 is deleted, 2 moves to 1 and 3 moves to
		// 2, then the count becomes 2 and slot 2 is reset to defaults.
		int iEntrySize = AppPreferences.getRepositoryCount(context);
		// If the file cannot be deleted, nothing is shifted and the count stays the same.
		if (deletePrefs(context, getPrefsName(targetIndex))) {
			boolean result = true;
			for (int i = targetIndex + 1; i <= iEntrySize; ++i) {
				if (!movePrefs(context, i, i - 1)) {
					result = false;
					break;
				}
			}
			// If any move fails, the loop stops, the count is not lowered and the remaining slots
			// stay where they are.
			if (result) {
				iEntrySize--;
				deleteLastPrefs(context, iEntrySize);
				AppPreferences.setRepositoryCount(context, iEntrySize);
			}
		}
	}

	public static String getPrefsPath(final Context context, final String fileName) {
		StringBuilder path = new StringBuilder();
		// For "repo_0000000001" this builds <dataDir>/shared_prefs/repo_0000000001.xml, which is
		// the file that backs that SharedPreferences name.
		path.append(context.getApplicationContext().getApplicationInfo().dataDir);
		path.append(File.separator);
		path.append("shared_prefs");
		path.append(File.separator);
		path.append(fileName);
		path.append(".xml");
		return path.toString();
	}

	public static boolean deletePrefs(final Context context, final String fileName) {
		boolean result = false;
		try {
			File file = new File(getPrefsPath(context, fileName));
			// Success needs both a true delete and the file being gone. A missing file reports
			// length 0, so the length check passes once it is deleted.
			if (file.delete() && !file.exists() && file.length() <= 0) {
				result = true;
			}
		} catch (Exception e) {
			Log.w(RepositoryPreferences.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage()); //$NON-NLS-1$
		}
		return result;
	}

	private static void deleteLastPrefs(final Context context, final int iLastIndex) {
		// Leaves the last slot with an empty name, the default URL, all flags false, empty
		// credentials, and no certificate name or domain, because null removes those keys.
		save(
				context,
				iLastIndex,
				"", //$NON-NLS-1$
				context.getString(R.string.default_server_url),
				false,
				"", //$NON-NLS-1$
				"", //$NON-NLS-1$
				false,
				"", //$NON-NLS-1$
				"", //$NON-NLS-1$
				false,
				false,
				"", //$NON-NLS-1$
				"", //$NON-NLS-1$
				null,
				null,
				null);
	}

	private static boolean movePrefs(final Context context, final int fromIndex, final int toIndex) {
		boolean result = false;
		try {
			SharedPreferences prefs = getPrefs(context, fromIndex);

			// The certificate password has no getter, so it is read here with the same fallback as
			// getPassword. Unlike getPassword, a decrypt failure here aborts the whole move and
			// makes it return false.
			String strCertificatePassword = prefs.getString("crypted_certificate_password", null);
			if (strCertificatePassword == null || strCertificatePassword.length() == 0) {
				strCertificatePassword = prefs.getString("certificate_password", null);
			} else {
				strCertificatePassword = Encryptor.decrypt(strCertificatePassword, PASSWORD_KEY);
			}

			// The move goes through save, so the target's passwords are encrypted again and its
			// plain keys blanked. save's own result is ignored.
			save(
					context,
					toIndex,
					prefs.getString("name", ""), //$NON-NLS-1$
					prefs.getString("url", ""), //$NON-NLS-1$
					prefs.getBoolean("save_auth_info", false),
					prefs.getString("user", ""), //$NON-NLS-1$
					RepositoryPreferences.getPassword(context, fromIndex),
					prefs.getBoolean("setting_proxy", false),
					prefs.getString("proxy_host", ""), //$NON-NLS-1$
					prefs.getString("proxy_port", ""), //$NON-NLS-1$
					prefs.getBoolean("proxy_https", false),
					prefs.getBoolean("save_proxy_auth_info", false),
					prefs.getString("proxy_user", ""), //$NON-NLS-1$
					RepositoryPreferences.getProxyPassword(context, fromIndex),
					prefs.getString("certificate_name", null),
					strCertificatePassword,
					prefs.getString("domain", null));
			// Resets the source slot's name and url. Its other keys stay until a later move or
			// deleteLastPrefs writes over them.
			init(context, fromIndex);
			result = true;
		} catch (Exception e) {
			Log.w(RepositoryPreferences.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage()); //$NON-NLS-1$
		}
		return result;

	}

	public static void deleteAllPrefs(final Context context) {
		// The login file is cleared before any repository is touched.
		initLogin(context);
		int iRepositoryCount = AppPreferences.getRepositoryCount(context);
		// Runs from the highest index down to 0. Each entry has its name and url reset before
		// deletePrefs removes its file and shifts anything above it.
		for (int i = iRepositoryCount - 1; i >= 0; --i) {
			init(context, i);
			deletePrefs(context, i);
		}
	}
}
