/*
 * Lists property names stored on files and folders: comments, MD5, download counts, public sharing
 * and approval, expiry, thumbnails and versioning. As in the other constant interfaces, the fields
 * are implicitly final, and callers get their values inlined at compile time.
 */
package jp.prisalio.sakurapocket.synctool.webdav.constants;

/** ファイル管理に関する定数インタフェース */
public interface PropFileConstants {
	/** 公開時のコメント */
	public static String PUBLICCOMMENT = "publiccomment";
	/** ファイルのコメント */
	public static String FILECOMMENT = "filecomment";
	/** MD5値を格納 */
	public static String FILEMD5 = "MD5";
	/** ファイルに対するダウンロードの回数 */
	public static String DOWNLOADEDTIMES = "downloadedtimes";
	/** 公開の種別 */
	public static String PUBLICTYPE = "publictype";
	/** 公開アドレス */
	public static String PUBLICADDRESS = "publicaddress";
	public static String SENDMAILADDRESS = "sendmailaddress";
	public static String SENDMAILAFTERDOWNLOAD = "sendmailafterdownload";
	/**
	 * FILEEXPIRE holds "expire", the same string as PropAdminConstants.EXPIRE. VERSIONCONTROL
	 * below also matches PropAdminConstants.VERSIONCONTROL, so both interfaces yield identical
	 * property names for these two.
	 */
	public static String FILEEXPIRE = "expire";
	public static String PUBLICEXPIRE = "publicexpire";
	public static String PUBLICFILENOTVISIBLE = "publicfilenotvisible";
	public static String PUBLICSUBFOLDERNOTVISIBLE = "publicsubfoldernotvisible";
	public static String READONLY = "readonly";
	public static String DELETEAFTERDOWNLOAD = "deleteafterdownload";
	public static String THUMBNAIL = "thumbnail";
	public static String FOLDERTYPE = "foldertype";
	public static String VERSIONCONTROL = "versioncontrol";
	/** 更新フラグ */
	public static String UPDATEFLG = "_updateflg";
	/** レポート用プロパティ */
	public static String REPORT = "report";

	public static String PUBLICEXPIRE_ID = "publicexpireid";
	public static String EXPIRE_ID = "expireid";

	public static String PUBLICMODE = "publicmode";
	public static String PUBLICMODE_UPLOAD = "upload";

	/**
	 * The three approval values below are the strings "1", "2" and "3", not numbers. Compare them
	 * with equals rather than ==, and don't treat them as parsed integers.
	 */
	public static String PUBLICAPPROVAL_STATUS = "publicapproval_status";

	/** 承認待ち */
	public static String PUBLICAPPROVAL_WAIT = "1";
	/** 承認済み */
	public static String PUBLICAPPROVAL_APPROVED = "2";
	/** 却下 */
	public static String PUBLICAPPROVAL_REFUSED = "3";

	/**
	 * These aliases point to the PropAdminConstants folder expiry names. A reference to another
	 * constant is itself a constant expression, so each value is fixed at compile time and always
	 * equals the original.
	 */
	public static String FOLDER_DELIVERYEXPIRE_DAYS = PropAdminConstants.FOLDER_DELIVERYEXPIRE_DAYS;
	public static String FOLDER_FILEEXPIRE_DAYS = PropAdminConstants.FOLDER_FILEEXPIRE_DAYS;
	public static String FOLDER_FILEEXPIRE_INCLUDE_FOLDER = PropAdminConstants.FOLDER_FILEEXPIRE_INCLUDE_FOLDER;
	public static String FOLDER_WEBPUBEXPIRE_DAYS = PropAdminConstants.FOLDER_WEBPUBEXPIRE_DAYS;

}
