/*
 * Gathers setting keys, the settings file name proself.properties, and a regular expression for
 * ${name} placeholders. Keys are dotted strings grouped by prefix: proself.server for host, port,
 * protocol and paths; proself.ldap for LDAP-driven settings; proself.mail for POP3 and SMTP ports
 * and timeouts; proself.ajax for list limits; and the import.inputcode and export.inputcode keys
 * for file encodings. Apart from REGEX_PARAM, every value begins with "proself", the string held
 * by PROSELF_PATH.
 */
package jp.prisalio.sakurapocket.synctool.webdav.constants;

/**
 * REGEX_PARAM captures the whole placeholder in group 1 and the name in group 2. The name class
 * allows letters, digits, underscore, space, tab and dot, and optional spaces may follow "${". For
 * "${ user.name }", the leading space goes to the optional spaces, but the trailing space falls
 * inside the class, so group 2 is "user.name " and must be trimmed for an exact name. Identifiers
 * such as USER_PROPERTY_DOWNLOAD_REDUME and USER_PROPERTY_THUBMNAIL_PIXEL are spelled differently
 * from their values "proself.download.resume" and "proself.thumbnail.pixel", so search by value.
 */
public interface UserPropertiesConstants {

	/** プロパティ名の接頭辞 */
	public static final String PROSELF_PATH = "proself";

	/**
	 * ProperitesファイルにてWeblinkのホストを指定するプロパティ
	 *
	 */
	public static final String USER_PROPERTY_SERVER_WEBLINK = "proself.server.weblink";

	/**
	 * ProSelfが自ホストを確認するためのプロパティ。
	 *
	 */
	public static final String USER_PROPERTY_HOST = "proself.server.host";

	/**
	 * ProSelfが自ホストのポートを確認するためのプロパティ。
	 *
	 */
	public static final String USER_PROPERTY_PORT = "proself.server.port";
	/**
	 * ProSelfが自ホストのプロトコルを確認するためのプロパティ。
	 *
	 */
	public static final String USER_PROPERTY_PROTOCOL = "proself.server.protocol";

	/**
	 * ProSelfが自ホストを確認するためのプロパティ。
	 *
	 */
	public static final String USER_PROPERTY_DOMAIN = "proself.server.domain";

	/**
	 * ProSelfが自ホストを確認するためのプロパティ。
	 *
	 */
	public static final String USER_PROPERTY_PATH = "proself.server.path";

	/**
	 * ProSelfが自ホストのindexパスを確認するためのプロパティ。
	 *
	 */
	public static final String USER_PROPERTY_INDEX = "proself.server.index";

	/**
	 * ProSelfが自ホストを確認するためのプロパティ。
	 *
	 */
	public static final String USER_PROPERTY_SERVLET_PATH = "proself.servlet.path";

	/** ProSelfがパブリックフォルダやWeblinkのホストを確認するためのプロパティ。 */
	public static final String USER_PROPERTY_PUBLIC_HOST = "proself.public.host";
	/** ProSelfがセッションのリニュアルを行うかを指定する */
	public static final String USER_PROPERTY_SESSION_RENEW = "proself.session.renew";
	/** ブラウザキャッシュの設定 */
	public static final String USER_PROPERTY_BROWSER_CACHE = "proself.browser.cache";

	/**
	 * ProSelfが自ホストを確認するSSLの認証キーの別名を確認するためのプロパティ。
	 *
	 */
	public static final String USER_PROPERTY_SSL_ALIAS_NAME = "proself.ssl.alias.name";

	/** 新規ユーザの基本ホームディレクトリ */
	public static final String USER_PROPERTY_HOME = "proself.default.home";
	/** 新規ユーザの基本ホームディレクトリに追加するパス */
	public static final String USER_PROPERTY_CURRENT = "proself.default.home.current";

	/** ダウンロードのレジューム設定 */
	public static final String USER_PROPERTY_DOWNLOAD_REDUME = "proself.download.resume";

	/** ZIPダウンロード時のファイル名の文字コードを設定する */
	public static final String USER_PROPERTY_ZIPDOWNLOAD_FILENAMECODE = "proself.zipdownload.filenamecode";

	/**
	 * Its value "proself.client.download.address" is the only key in this interface under
	 * proself.client, the prefix it shares with the proxy keys in ProxyPropertiesConstants.
	 */
	public static final String USER_PROPERTY_CLIENT_DOWNLOAD_ADDRESS = "proself.client.download.address";

	/** プロパティファイル名 */
	public static final String USER_PROPERTY_FILE = "proself.properties";

	/**
	 * プライマリユーザ 所属場所設定
	 */
	public static final String USER_PROPERTY_POSITION = "proself.primary.position";

	/**
	 * プライマリグループの区切り文字設定
	 */
	public static final String USER_PROPERTY_DELIMITER = "proself.primary.delimiter";

	/**
	 * プライマリユーザの区切り文字設定
	 */
	public static final String USER_PROPERTY_USER_DELIMITER = "proself.primary.userdelimiter";

	/**
	 * プライマリユーザ インポートに適用するファイルエンコード ex) "sjis", "UTF-8"
	 */
	public static final String USER_PROPERTY_PRIMARY_IMPORT_INPUTCODE = "proself.primary.import.inputcode";

	/**
	 * プライマリユーザ エクスポートに適用するファイルエンコード ex) "sjis", "UTF-8"
	 */
	public static final String USER_PROPERTY_PRIMARY_EXPORT_INPUTCODE = "proself.primary.export.inputcode";

	/**
	 * グループ インポートに適用するファイルエンコード ex) "sjis", "UTF-8"
	 */
	public static final String USER_PROPERTY_GROUP_IMPORT_INPUTCODE = "proself.group.import.inputcode";

	/**
	 * グループ エクスポートに適用するファイルエンコード ex) "sjis", "UTF-8"
	 */
	public static final String USER_PROPERTY_GROUP_EXPORT_INPUTCODE = "proself.group.export.inputcode";

	/**
	 * ユーザ インポートに適用するファイルエンコード ex) "sjis", "UTF-8"
	 */
	public static final String USER_PROPERTY_USER_IMPORT_INPUTCODE = "proself.user.import.inputcode";

	/**
	 * ユーザ エクスポートに適用するファイルエンコード ex) "sjis", "UTF-8"
	 */
	public static final String USER_PROPERTY_USER_EXPORT_INPUTCODE = "proself.user.export.inputcode";

	/**
	 * アドレス情報インポートに適用するファイルエンコード ex) "sjis", "UTF-8"
	 */
	public static final String USER_PROPERTY_ADDRESS_IMPORT_INPUTCODE = "proself.address.import.inputcode";

	/** メッセージの言語設定 */
	public static final String USER_PROPERTY_LANG = "proself.message.lang";

	/**
	 * LDAP連動が使用可能かどうか
	 */
	public static final String USER_PROPERTY_LDAP_ENABLE = "proself.ldap.enable";

	/**
	 * ユーザの有効化をLDAPからの連動で行うかの設定
	 */
	public static final String USER_PROPERTY_LDAP_USERENABLE = "proself.ldap.userenable";

	/**
	 * グループ削除をLDAPからの連動で行うかの設定
	 */
	public static final String USER_PROPERTY_LDAP_GROUP_DELETE = "proself.ldap.group.delete";

	/**
	 * ユーザ削除をLDAPからの連動で行うかの設定
	 */
	public static final String USER_PROPERTY_LDAP_USER_DELETE = "proself.ldap.user.delete";

	/**
	 * グループメンバーの追加/削除をLDAPからの連動で行うかの設定
	 */
	public static final String USER_PROPERTY_LDAP_GROUP_MEMBER = "proself.ldap.group.member";

	/**
	 * プライマリグループの付与をLDAPからの連動で行うかの設定
	 */
	public static final String USER_PROPERTY_LDAP_PRIMARY = "proself.ldap.primary";

	/**
	 * ユーザのフルネームをLDAPからの連動で行うかの設定
	 */
	public static final String USER_PROPERTY_LDAP_USERFULLNAME = "proself.ldap.userfullname";

	/**
	 * ユーザのメールアドレスをLDAPからの連動で行うかの設定
	 */
	public static final String USER_PROPERTY_LDAP_MAILADDRESS = "proself.ldap.mailaddress";

	/**
	 * ユーザのコメントをLDAPからの連動で行うかの設定
	 */
	public static final String USER_PROPERTY_LDAP_COMMENT = "proself.ldap.comment";

	/**
	 * ユーザの読み込み専用 フラグをLDAPからの連動で行うかの設定
	 */
	public static final String USER_PROPERTY_LDAP_READONLY = "proself.ldap.readonly";

	/**
	 * このユーザの送信可能フラグはLDAPで制御される
	 */
	public static final String USER_PROPERTY_LDAP_SENDMAIL = "proself.ldap.sendmail";

	/**
	 * このユーザの有効期限はLDAPで制御される
	 */
	public static final String USER_PROPERTY_LDAP_NOFILEEXPIRE = "proself.ldap.nofileexpire";

	/**
	 * このユーザの共有可能フラグはLDAPで制御される
	 */
	public static final String USER_PROPERTY_LDAP_WEBPUBLIC = "proself.ldap.webpublic";

	/** グループメールのアドレス */
	public static final String USER_PROPERTY_GROUPSENDMAIL_ADDRESS = "proself.groupsendmail.address";

	/**
	 * 承認用メールのアドレス
	 */
	public static final String USER_PROPERTY_PUBLICAPPROVALMAIL_ADDRESS = "proself.publicapprovalmail.address";

	/** メール送信モード */
	public static final String USER_PROPERTY_SENDMAIL_MODE = "proself.sendmail.mode";

	/**
	 * ログ出力の文字コードの設定
	 */
	public static final String LOG_OUTPUTCODE = "proself.log.outputcode";

	/**
	 * POP3 タイムアウトの設定
	 */
	public static final String USER_PROPERTY_MAIL_POP3_TIMEOUT = "proself.mail.pop3.timeout";

	/**
	 * POP3 接続時間のタイムアウト設定
	 */
	public static final String USER_PROPERTY_MAIL_POP3_CONNECTIONTIMEOUT = "proself.mail.pop3.connectiontimeout";

	/**
	 * SMTP ポートの指定
	 */
	public static final String USER_PROPERTY_MAIL_SMTP_PORT = "proself.mail.smtp.port";

	/**
	 * POP3 ポートの指定
	 */
	public static final String USER_PROPERTY_MAIL_POP3_PORT = "proself.mail.pop3.port";

	/**
	 * SMTP タイムアウトの設定
	 */
	public static final String USER_PROPERTY_MAIL_SMTP_TIMEOUT = "proself.mail.smtp.timeout";

	/**
	 * SMTP 接続時間のタイムアウト設定
	 */
	public static final String USER_PROPERTY_MAIL_SMTP_CONNECTIONTIMEOUT = "proself.mail.smtp.connectiontimeout";

	/**
	 * POPbeforeSMTP 解放待ち時間の設定
	 */
	public static final String USER_PROPERTY_MAIL_POPBEFORESMTP_WAITBEFORESMTP = "proself.mail.popbeforesmtp.waitbeforesmtp";

	/**
	 * 内部共通メッセージのパッケージ
	 */
	public static final String USER_PROPERTY_MESSAGE_PACKAGE = "proself.message.package";

	/**
	 * ${name} 形式のパラメータを抽出する正規表現
	 */
	public static final String REGEX_PARAM = "(\\$\\{ *([A-Za-z0-9_ \\t\\.]+) *\\})";

	/** 容量制限の警告設定 */
	public static final String USER_PROPERTY_LIMITSIZE_WARNING = "proself.limitsize.warning";

	/** ユーザ容量の設定 */
	public static final String USER_PROPERTY_USER_CAPACITY = "proself.user.capacity";

	/** 登録サブメールアドレスの上限値 */
	public static final String USER_PROPERTY_USER_SUBMAILADDRESS_CAPACITY = "proself.user.submailaddress.capacity";

	/** ユーザ一覧の表示数の上限値 */
	public static final String USER_PROPERTY_USER_LIST_MAX = "proself.user.listmax";

	/** ajaxによるGUIページにおけるリストの上限値 */
	public static final String USER_PROPERTY_AJAX_LIMITBOX = "proself.ajax.limitbox";
	/** ユーザ一覧の表示数の上限値 */
	public static final String USER_PROPERTY_AJAX_USERLISTMAX = "proself.ajax.userlistmax";
	/** ファイル一覧の表示数の上限値 */
	public static final String USER_PROPERTY_AJAX_FILELISTMAX = "proself.ajax.filelistmax";
	/** グループ一覧の表示数の上限値 */
	public static final String USER_PROPERTY_AJAX_GROUPLISTMAX = "proself.ajax.grouplistmax";

	/** キーストアの鍵長 */
	public static final String USER_PROPERTY_KEYSTORE_KEYSIZE = "proself.keystore.keysize";

	/** ログのランキング設定 */
	public static final String USER_PROPERTY_LOG_RANKING = "proself.log.ranking";

	/** サムネイル画像表示サイズ */
	public static final String USER_PROPERTY_THUBMNAIL_PIXEL = "proself.thumbnail.pixel";

	/** サムネイルの有効化 */
	public static final String USER_PROPERTY_THUBMNAIL_VISIBLE = "proself.thumbnail.visible";

	/** サムネイルが表示できない画像のデフォルト置換の画像パス */
	public static final String USER_PROPERTY_THUBMNAIL_NOIMAGE_PATH = "proself.thumbnail.noimage.path";

	/** サムネイルが表示できない画像のデフォルト置換の画像ContentType */
	public static final String USER_PROPERTY_THUBMNAIL_NOIMAGE_CONTENTTYPE = "proself.thumbnail.noimage.contenttype";

}
