package jp.prisalio.sakurapocket.synctool.webdav.constants;

/**
 * コレクションに関する定数インタフェース
 */
public interface CollectionConstants {

	/** システムコレクション */
	public static String SYSTEM_COL = "/system";
	/** ユーザ操作履歴コレクション */
	public static String HISTORY_COL = "/.history";
	/** ユーザ定義コレクション */
	public static String USERS = SYSTEM_COL + "/users";
	/** ロール定義コレクション */
	public static String ROLES = SYSTEM_COL + "/roles";

	/** システム操作用コレクション */
	public static String ACTIONS_COL = SYSTEM_COL
			+ "/actions";

	/** 設定情報コレクション */
	public static String CONFIG_COL = SYSTEM_COL
			+ "/proself";
	/** お知らせコレクション */
	public static String INFORMATION_COL = SYSTEM_COL
			+ "/information";
	/** クオータ定義コレクション */
	public static String QUOTA_COL = SYSTEM_COL + "/quota";
	/** LDAP情報コレクション */
	public static String LDAPCONFIG_COL = CONFIG_COL
			+ "/ldapconfig";

	/** Webパブリックコレクション */
	public static String WEBPUBLIC_COL = SYSTEM_COL
			+ "/webpublic";
	/** ファイル期限切れ情報コレクション */
	public static String FILEEXPIRE_COL = SYSTEM_COL
			+ "/fileexpire";
	/** ユーザー期限切れ情報コレクション */
	public static String USEREXPIRE_COL = SYSTEM_COL
			+ "/userexpire";

	/** オプションコレクション */
	public static String OPTION_COL = SYSTEM_COL
			+ "/option";

	/** 参照可能なプライマリグループコレクション 全体表示用 */
	public static String PRIMARY_ALL_COL = "(ALL)";

	/** 参照可能なプライマリグループコレクション 所属場所用 */
	public static String PRIMARY_TOP_COL = "(TOP)";

	/** 参照可能なプライマリグループコレクション ユーザ所属場所用 */
	public static String LOGIN_COL = "(LOGIN)";

	/** ログインIDコレクション */
	public static String LOGINID_COL = "login";

	/** ユーザアドレス帳定義コレクション */
	public static String USER_ADDRESS_COL = "address";

	/** クラスタ情報操作コレクション */
	public static String ADDRESS_OPERATE_CLUSTERINFO = CONFIG_COL
			+ "/clusterinfo";
	/** LDAP同期操作コレクション */
	public static String ADDRESS_OPERATE_SYNCLDAP = CONFIG_COL
			+ "/syncldap";
	/** LDAP再読み込みの実行コレクション */
	public static String ADDRESS_OPERATE_RELOADLDAP = CONFIG_COL
			+ "/reloadldap";

	/** クォータホルダコレクションスキャン実行コレクション */
	public static String EXEC_CHECKQUOTA = CONFIG_COL
			+ "/checkquota";

	/** バックアップ実行コレクション */
	public static String EXEC_BACKUP = CONFIG_COL
			+ "/backup";

	/** メタ情報クリーン実行コレクション */
	public static String EXEC_CLEAN_METADATA = CONFIG_COL
			+ "/cleanmetadata";

}
