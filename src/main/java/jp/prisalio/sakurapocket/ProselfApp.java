/*
 * Holds process-wide state that the screens share. Static members keep the version name, the
 * domain and a thread-synchronized cache of login results. Per-instance maps, keyed by a pane's
 * parent container ID, keep repository credentials, upload destination details and sort orders.
 * onCreate reads the version name, sets up notifications and preloads LoginActivity.url from
 * repository 0's saved settings. Credential getters resolve a value in order: the pane's own entry
 * or else the server pane's entry, then the values captured at login, then saved preferences.
 * Callers build a key with createKeyString before using the cache's get, set and remove methods.
 */
package jp.prisalio.sakurapocket;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.work.Configuration;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.prisalio.sakurapocket.activity.LoginActivity;
import jp.prisalio.sakurapocket.pref.RepositoryPreferences;
import jp.prisalio.sakurapocket.service.base.AbstProselfService;
import jp.prisalio.sakurapocket.util.login.RepositoryLogin;
import jp.prisalio.sakurapocket.util.sort.SortUtils;

/**
 * アプリケーション全体で共有する状態を保持するクラス
 * <p>
 * リポジトリ（サーバー）の接続情報とアップロード先の情報は、フラグメントの親コンテナーID
 * (R.id.first_content / R.id.second_content) ごとに保持します。
 */
public class ProselfApp extends Application implements Configuration.Provider {
	/** ローカルプロキシ（再生用の内部HTTPサーバー）のBasic認証ユーザー名 */
	public static String localServerUser = new BigInteger(130, new SecureRandom()).toString(32);
	/** ログインキャッシュのキーの区切り文字 */
	private static final String KEY_SEPARATOR = "\t";
	/** ドメイン */
	private static String domain = null;
	/** バージョン名 */
	private static String versionName = null;
	/** ログイン情報のキャッシュ */
	private static final Map<String, RepositoryLogin> repositoryLoginMap
			= Collections.synchronizedMap(new HashMap<String, RepositoryLogin>());

	/**
	 * コンテナーごとのリポジトリ接続情報
	 */
	private static class RepositoryInfo {
		/**
		 * -1 means no repository is selected, and the credential getters then skip every fallback
		 * and return only what was entered in this pane.
		 */
		int index = -1;
		/**
		 * null means nothing was entered for this pane, which is what lets the getters fall back
		 * to login-time or saved values; an empty string counts as entered.
		 */
		String user = null;
		String password = null;
		String proxyUser = null;
		String proxyPassword = null;
	}

	/**
	 * コンテナーごとのアップロード先情報
	 */
	private static class UploadInfo {
		/**
		 * -1 until setUploadIndex is called; clearUploadInfo puts this default back.
		 */
		int index = -1;
		String user = null;
		String password = null;
		String proxyUser = null;
		String proxyPassword = null;
		/**
		 * Destination folder for the upload; null until setUploadPath is called.
		 */
		String path = null;
	}

	/** リポジトリ接続情報（キー：親コンテナーID） */
	private final HashMap<Integer, RepositoryInfo> repositoryInfoMap = new HashMap<Integer, RepositoryInfo>();
	/** アップロード先情報（キー：親コンテナーID） */
	private final HashMap<Integer, UploadInfo> uploadInfoMap = new HashMap<Integer, UploadInfo>();
	/** リポジトリ一覧のソート順（キー：親コンテナーID） */
	private final HashMap<Integer, SortUtils.SortOrder> repositorySortOrderMap = new HashMap<Integer, SortUtils.SortOrder>();
	/** 端末一覧のソート順（キー：親コンテナーID） */
	private final HashMap<Integer, SortUtils.SortOrder> uploadSortOrderMap = new HashMap<Integer, SortUtils.SortOrder>();
	/** ログインしたリポジトリのインデックス */
	private int firstRepositoryIndex = 0;
	/** ログインしたユーザー名 */
	private String firstRepositoryUser = null;
	/** ログインしたパスワード */
	private String firstRepositoryPassword = null;
	/** 表示中のパス */
	private String path = null;
	/** Web公開が可能か */
	private boolean publicwebEnable = false;
	/** アップロード先選択後にアップロードするデータ */
	private Intent data = null;
	/** アップロード先の選択が完了したか */
	private boolean endUploadDestination = false;

	/* (非 Javadoc)
	 * @see android.app.Application#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// If the package lookup throws, versionName stays null and getVersionName returns
			// null.
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Notification setup is done here so it runs once each time the process starts.
		AbstProselfService.initailzeNotification(this);
		// Preloads repository 0's URL so LoginActivity.url has a value before the login screen
		// runs initView; it stays null when no URL is saved.
		LoginActivity.url = RepositoryPreferences.getPrefs(this, 0).getString("url", null);
	}

	/* (非 Javadoc)
	 * @see androidx.work.Configuration.Provider#getWorkManagerConfiguration()
	 */
	@Override
	public Configuration getWorkManagerConfiguration() {
		// WorkManager asks the Application for its configuration through Configuration.Provider;
		// this supplies the library defaults unchanged.
		return new Configuration.Builder().build();
	}

	/**
	 * バージョン名を取得します。
	 * @return バージョン名
	 */
	public static String getVersionName() {
		// Null until onCreate has read the package info, and also when that lookup failed.
		return versionName;
	}

	/**
	 * ドメインを取得します。
	 * @return ドメイン
	 */
	public static String getDomain() {
		// Null until setDomain has been called.
		return domain;
	}

	/**
	 * ドメインを設定します。
	 * @param domain ドメイン
	 */
	public static void setDomain(String domain) {
		ProselfApp.domain = domain;
	}

	/**
	 * ログイン情報のキャッシュのキーを作成します。
	 * 接続情報のどれかが変わるとキーも変わります。
	 */
	public static String createKeyString(int type, String user, String password,
			String proxyUser, String proxyPassword, String path) {
		// StringBuilder writes null arguments as the text null. Example: type 0, user "u1",
		// password "p", no proxy values, path "/u1/" gives 0, u1, p, null, null and /u1/ joined by
		// tabs.
		StringBuilder builder = new StringBuilder();
		builder.append(type);
		builder.append(KEY_SEPARATOR).append(user);
		builder.append(KEY_SEPARATOR).append(password);
		builder.append(KEY_SEPARATOR).append(proxyUser);
		builder.append(KEY_SEPARATOR).append(proxyPassword);
		builder.append(KEY_SEPARATOR).append(path);
		return builder.toString();
	}

	/**
	 * キャッシュ済みのログイン情報を取得します。
	 * @param key キー
	 * @return ログイン情報（ない場合はnull）
	 */
	public static RepositoryLogin getRepositoryLogin(String key) {
		// The map is a synchronizedMap, so each single get, put or remove is atomic across
		// threads, but a get followed by a put is not one atomic step.
		return repositoryLoginMap.get(key);
	}

	/**
	 * ログイン情報をキャッシュします。
	 * @param key キー
	 * @param repositoryLogin ログイン情報
	 */
	public static void setRepositoryLogin(String key, RepositoryLogin repositoryLogin) {
		repositoryLoginMap.put(key, repositoryLogin);
	}

	/**
	 * キャッシュ済みのログイン情報を破棄します。
	 * @param key キー
	 */
	public static void removeRepositoryLogin(String key) {
		// Removing a key that is not in the cache does nothing.
		repositoryLoginMap.remove(key);
	}

	/**
	 * キャッシュ済みのログイン情報をすべて破棄します。
	 */
	public static void clearRepositoryLogins() {
		// LoginActivity.login calls this before every attempt, so no earlier login result is
		// reused.
		repositoryLoginMap.clear();
	}

	/**
	 * 指定したコンテナーのリポジトリ接続情報を取得します。
	 * コンテナーの情報がない場合（ペインの外で開かれた画面や、端末側ペインのアップロード先選択）は、
	 * サーバー側ペイン(R.id.first_content)の情報を使います。
	 */
	private RepositoryInfo getRepositoryInfo(int parentContainerId) {
		// Example: a container that never had an entry, or whose entry was removed by
		// clearRepositoryInfo, reads the server pane's entry instead.
		RepositoryInfo info = repositoryInfoMap.get(parentContainerId);
		if (info == null) {
			// obtain rather than get, so the server pane's entry is created on first use; the
			// user, password and proxy setters also reach this path, so for a container without
			// its own entry they write into the server pane's entry.
			info = obtainRepositoryInfo(R.id.first_content);
		}
		return info;
	}

	/**
	 * 指定したコンテナー自身のリポジトリ接続情報を取得します（なければ作成します）。
	 */
	private RepositoryInfo obtainRepositoryInfo(int parentContainerId) {
		RepositoryInfo info = repositoryInfoMap.get(parentContainerId);
		if (info == null) {
			info = new RepositoryInfo();
			// The new entry starts with index -1 and all credentials null.
			repositoryInfoMap.put(parentContainerId, info);
		}
		return info;
	}

	/**
	 * 指定したコンテナーのアップロード先情報を取得します（なければ作成します）。
	 */
	private UploadInfo obtainUploadInfo(int parentContainerId) {
		UploadInfo info = uploadInfoMap.get(parentContainerId);
		if (info == null) {
			info = new UploadInfo();
			uploadInfoMap.put(parentContainerId, info);
		}
		return info;
	}

	/**
	 * リポジトリ接続情報を初期化します（リポジトリ未選択の状態）。
	 * @param parentContainerId 親コンテナーID
	 */
	public void clearRepositoryInfo(int parentContainerId) {
		// After removal, getRepositoryInfo falls back to the server pane's entry; for the server
		// pane itself a fresh entry with index -1 is created on the next read.
		repositoryInfoMap.remove(parentContainerId);
	}

	public int getRepositoryIndex(int parentContainerId) {
		// Returns -1 when no repository is selected for the resolved entry.
		return getRepositoryInfo(parentContainerId).index;
	}

	public void setRepositoryIndex(int parentContainerId, int index) {
		// Creates the container's own entry, unlike the user, password and proxy setters, which go
		// through the fallback to the server pane.
		obtainRepositoryInfo(parentContainerId).index = index;
	}

	/**
	 * ユーザー名を取得します。
	 * 未入力の場合は、ログインしたリポジトリならログイン時のユーザー名を、
	 * そうでなければ保存された認証情報を返します。
	 */
	public String getRepositoryUser(int parentContainerId) {
		RepositoryInfo info = getRepositoryInfo(parentContainerId);
		String user = info.user;
		// Example: after logging into repository 0, firstRepositoryIndex is 0, so a pane showing
		// repository 0 with no typed user gets the login user; a pane showing repository 2 gets
		// its saved user only when saving auth info is enabled, and null otherwise.
		if (user == null && info.index >= 0) {
			if (info.index == firstRepositoryIndex && firstRepositoryUser != null) {
				user = firstRepositoryUser;
			} else if (RepositoryPreferences.isSaveAuthInfo(this, info.index)) {
				user = RepositoryPreferences.getUser(this, info.index);
			}
		}
		return user;
	}

	public void setRepositoryUser(int parentContainerId, String user) {
		// A null user re-enables the fallback in getRepositoryUser.
		getRepositoryInfo(parentContainerId).user = user;
	}

	/**
	 * パスワードを取得します。補完の規則はユーザー名と同じです。
	 */
	public String getRepositoryPassword(int parentContainerId) {
		RepositoryInfo info = getRepositoryInfo(parentContainerId);
		String password = info.password;
		// The login-time password is used only when the pane's index equals firstRepositoryIndex
		// and a login password has been set.
		if (password == null && info.index >= 0) {
			if (info.index == firstRepositoryIndex && firstRepositoryPassword != null) {
				password = firstRepositoryPassword;
			} else if (RepositoryPreferences.isSaveAuthInfo(this, info.index)) {
				password = RepositoryPreferences.getPassword(this, info.index);
			}
		}
		return password;
	}

	public void setRepositoryPassword(int parentContainerId, String password) {
		getRepositoryInfo(parentContainerId).password = password;
	}

	/**
	 * プロキシのユーザー名を取得します。未入力の場合は保存されたプロキシ認証情報を返します。
	 */
	public String getRepositoryProxyUser(int parentContainerId) {
		RepositoryInfo info = getRepositoryInfo(parentContainerId);
		String proxyUser = info.proxyUser;
		// Unlike user and password, there is no fallback to login-time values; only saved proxy
		// credentials are used, and only when saving them is enabled.
		if (proxyUser == null && info.index >= 0
				&& RepositoryPreferences.isSaveProxyAuthInfo(this, info.index)) {
			proxyUser = RepositoryPreferences.getProxyUser(this, info.index);
		}
		return proxyUser;
	}

	public void setRepositoryProxyUser(int parentContainerId, String proxyUser) {
		getRepositoryInfo(parentContainerId).proxyUser = proxyUser;
	}

	/**
	 * プロキシのパスワードを取得します。未入力の場合は保存されたプロキシ認証情報を返します。
	 */
	public String getRepositoryProxyPassword(int parentContainerId) {
		RepositoryInfo info = getRepositoryInfo(parentContainerId);
		String proxyPassword = info.proxyPassword;
		// A null result means no proxy password was entered and none is saved for this index.
		if (proxyPassword == null && info.index >= 0
				&& RepositoryPreferences.isSaveProxyAuthInfo(this, info.index)) {
			proxyPassword = RepositoryPreferences.getProxyPassword(this, info.index);
		}
		return proxyPassword;
	}

	public void setRepositoryProxyPassword(int parentContainerId, String proxyPassword) {
		getRepositoryInfo(parentContainerId).proxyPassword = proxyPassword;
	}

	/**
	 * ログインしたリポジトリのインデックスを設定します。サーバー側ペインもこのリポジトリを表示します。
	 * @param index インデックス
	 */
	public void setFirstRepositoryIndex(int index) {
		// Both the remembered index and the server pane's own entry are updated, so the server
		// pane's user and password fall back to the login values.
		this.firstRepositoryIndex = index;
		setRepositoryIndex(R.id.first_content, index);
	}

	/**
	 * ログインしたユーザー名を設定します。
	 * @param user ユーザー名
	 */
	public void setFirstRepositoryUser(String user) {
		// Consulted by getRepositoryUser only for a pane whose index equals firstRepositoryIndex.
		this.firstRepositoryUser = user;
	}

	/**
	 * ログインしたパスワードを設定します。
	 * @param password パスワード
	 */
	public void setFirstRepositoryPassword(String password) {
		// Consulted by getRepositoryPassword under the same index match.
		this.firstRepositoryPassword = password;
	}

	public SortUtils.SortOrder getRepositorySortOrder(int parentContainerId) {
		SortUtils.SortOrder order = repositorySortOrderMap.get(parentContainerId);
		// Falls back to ascending by name when this container has no stored order.
		return (order != null) ? order : SortUtils.SortOrder.SORT_BY_NAME_ASC;
	}

	public void setRepositorySortOrder(int parentContainerId, SortUtils.SortOrder order) {
		repositorySortOrderMap.put(parentContainerId, order);
	}

	/**
	 * アップロード先情報を初期化します。
	 * @param parentContainerId 親コンテナーID
	 */
	public void clearUploadInfo(int parentContainerId) {
		// Replaces the entry with a fresh one (index -1, all fields null) instead of removing it,
		// unlike clearRepositoryInfo.
		uploadInfoMap.put(parentContainerId, new UploadInfo());
	}

	public void setUploadIndex(int parentContainerId, int index) {
		// The upload setters use obtainUploadInfo, so each writes to this container's own entry
		// and creates it on first write.
		obtainUploadInfo(parentContainerId).index = index;
	}

	public void setUploadUser(int parentContainerId, String user) {
		obtainUploadInfo(parentContainerId).user = user;
	}

	public void setUploadPassword(int parentContainerId, String password) {
		obtainUploadInfo(parentContainerId).password = password;
	}

	public void setUploadProxyUser(int parentContainerId, String proxyUser) {
		obtainUploadInfo(parentContainerId).proxyUser = proxyUser;
	}

	public void setUploadProxyPassword(int parentContainerId, String proxyPassword) {
		obtainUploadInfo(parentContainerId).proxyPassword = proxyPassword;
	}

	public void setUploadPath(int parentContainerId, String path) {
		obtainUploadInfo(parentContainerId).path = path;
	}

	public SortUtils.SortOrder getUploadSortOrder(int parentContainerId) {
		SortUtils.SortOrder order = uploadSortOrderMap.get(parentContainerId);
		// Falls back to ascending by name, as for the repository list.
		return (order != null) ? order : SortUtils.SortOrder.SORT_BY_NAME_ASC;
	}

	public void setUploadSortOrder(int parentContainerId, SortUtils.SortOrder order) {
		uploadSortOrderMap.put(parentContainerId, order);
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		// LoginActivity and ScrollActivity.logout both set this to null before opening the next
		// screen.
		this.path = path;
	}

	public boolean isPublicwebEnable() {
		return publicwebEnable;
	}

	public void setPublicwebEnable(boolean publicwebEnable) {
		// Only stored here; the value is taken as given.
		this.publicwebEnable = publicwebEnable;
	}

	/**
	 * アップロード先選択後にアップロードするデータを取得します。
	 * @return データ
	 */
	public Intent getData() {
		return data;
	}

	/**
	 * アップロード先選択後にアップロードするデータを設定します。
	 * @param data データ
	 */
	public void setData(Intent data) {
		// ScrollActivity.onResume copies this Intent's extras into its own intent when
		// endUploadDestination is true.
		this.data = data;
	}

	/**
	 * アップロード先の選択が完了したかを取得します。
	 * @return 完了した場合true
	 */
	public boolean isEndUploadDestination() {
		return endUploadDestination;
	}

	/**
	 * アップロード先の選択が完了したかを設定します。
	 * @param endUploadDestination 完了した場合true
	 */
	public void setEndUploadDestination(boolean endUploadDestination) {
		// ScrollActivity.onResume reads this flag and resets it to false, so each completed
		// selection is handled once.
		this.endUploadDestination = endUploadDestination;
	}
}
