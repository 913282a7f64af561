/*
 * Names of the properties that describe a shared folder, and of the properties used while sharing
 * it with other user IDs.
 */
package jp.prisalio.sakurapocket.synctool.webdav.constants;

/** ProSelf共有操作に関する定数インターフェース */
public interface ShareConstants {
	// 共有フォルダ情報を格納するプロパティ
	public static String SHARE_TYPE = "sharetype";
	public static String SHARE_OWNER = "shareowner";
	public static String SHARE_OWNER_FULLNAME = "shareownerfullname";
	public static String SHARE_ADDRESS = "shareaddress";
	public static String SHARE_ABSTRACT_PATH = "abstractpath";
	// 共有処理に使用するプロパティ
	public static String SHARE_USERID = "share_userid";
	/**
	 * The set, remove and read-only-set names all start with the share_userid prefix. For example,
	 * SHARE_USERID_SET is "share_userid" plus "_set".
	 */
	public static String SHARE_USERID_SET = "share_userid_set";
	public static String SHARE_USERID_REMOVE = "share_userid_remove";
	public static String SHARE_USERID_READONLY_SET = "share_userid_readonly_set";
	public static String SHARE_READONLY = "share_readonly";
	/** 共有者への通知メール送信の有無 */
	public static String SHARE_SENDMAIL = "share_sendmail";
}
