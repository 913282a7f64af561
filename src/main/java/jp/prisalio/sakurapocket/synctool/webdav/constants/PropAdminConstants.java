/*
 * Holds the bare property names used to store administrative settings on users, groups, spaces and
 * system configuration. Fields in an interface are implicitly static and final, and each one here
 * is initialised with a string literal, so every field is a compile-time constant that the
 * compiler copies into the classes that read it. Changing a value therefore requires recompiling
 * those classes too. PropFileConstants takes its four folder expiry names from this interface by
 * reference, so those names always match.
 */
package jp.prisalio.sakurapocket.synctool.webdav.constants;

/**
 * Webdavプロパティの拡張を行う定数インタフェース
 */
public interface PropAdminConstants {
	// ユーザ・グループ・スペースなどの情報の格納に使用するプロパティ名一覧
	public static String COMMENT = "comment";
	public static String EXPIRE = "expire";
	public static String MAILADDRESS = "mailaddress";
	public static String USERFULLNAME = "userfullname";
	public static String PASSWORD = "password";
	public static String HOMEDIR = "homedir";
	public static String EXPIRE_DAYS = "expiredays";
	/**
	 * The value keeps a capital T ("expireType") while the names around it are lowercase. Property
	 * names are matched as exact, case-sensitive strings, so copy the value as it is written.
	 */
	public static String EXPIRE_TYPE = "expireType";
	public static String EXPIRE_FLG = "expireflg";
	public static String EXPIRE_TYPE_USER = "user";
	public static String EXPIRE_TYPE_GROUP = "group";
	/**
	 * This constant and PRIMARY below both hold "primary", and EXPIRE_TYPE_USER holds the same
	 * "user" as RoleConstants.ROLE_USER and FOLDERTYPE_USER. Code that compares only the value
	 * gets the same result for either constant.
	 */
	public static String EXPIRE_TYPE_PRIMARYGROUP = "primary";
	public static String ACCESSLIST = "accesslist";
	public static String LIMITSIZE = "limitsize";
	public static String USEDSIZE = "usedsize";
	public static String NESTED = "nested";
	public static String NESTED_PARENT = "parent";
	public static String NESTED_CHILD = "child";
	public static String PRIMARY = "primary";
	public static String CURRENTDIR = "currentdir";
	public static String LDAP = "ldap";
	public static String STORE_CONTENT = "store_content";
	public static String STORE_METADATA = "store_metadata";
	public static String STORE_CONTENT_WORK = "store_content_work";
	public static String STORE_METADATA_WORK = "store_metadata_work";
	public static String DISABLE = "disable";
	public static String ROLE_COL_ROOT = "";
	public static String USER_COL_ROOT = "";
	public static String USER_DEFAULT_PREFIX = "userAddDefault";
	public static String GROUP_DEFAULT_PREFIX = "groupAddDefault";
	public static String SENDMAILENABLE = "sendmailenable";
	public static String SENDMAILAFTERUSER = "sendmailafteruser";
	public static String SENDMAILRECEIVECOPY = "sendmailreceivecopy";
	public static String SENDMAILINDIVIDUAL = "sendmailindividual";
	public static String PUBLICWEBENABLE = "publicwebenable";
	public static String PASSWORDEXPIREENABLE = "passwordexpireenable";
	public static String PASSWORDEXPIRE = "passwordexpire";
	public static String PASSWORDHISTORY = "passwordhistory";
	public static String CHANGEPASSWORD_DISABLE = "changepassworddisable";
	public static String READONLYENABLE = "readonlyenable";
	public static String DOWNLOADMAIL = "downloadmail";
	public static String UPLOADMAIL = "uploadmail";
	public static String FILESEARCH = "filesearch";
	public static String GROUPSEARCH = "groupsearch";
	public static String USERSEARCH = "usersearch";
	public static String FILEEXPIREENABLE = "fileexpireenable";
	/**
	 * Despite the field name, the value is "user-member-set", which differs from the
	 * "group-member-set" held by PropBaseConstants.GROUP_MEMBER_SET.
	 */
	public static String BELONG_GROUPS = "user-member-set";
	public static String USERCAPACITY = "usercapacity";
	public static String SUBMAILADDRESS = "submailaddress";
	public static String MAKE_FOLDER = "mkcol";
	public static String MAKE_LIMIT = "limit";
	public static String FILEVIEW = "fileview";
	public static String DEFAULTMAIL_GROUPUPLOADMAIL_DOCUMENT = "defaultmail_groupupload_document";
	public static String DEFAULTMAIL_GROUPUPLOADMAIL_FROM = "defaultmail_groupupload_from";
	public static String DEFAULTMAIL_GROUPUPLOADMAIL_FROM_MAILADDRESS = "defaultmail_groupupload_from_mailaddress";
	public static String DEFAULTMAIL_GROUPUPLOADMAIL_DESTINATION = "defaultmail_groupupload_destination";
	public static String DEFAULTMAIL_GROUPUPLOADMAIL_DESTINATION_MAILADDRESS = "defaultmail_groupupload_destination_mailaddress";
	public static String DEFAULTMAIL_GROUPDOWNLOADMAIL_DOCUMENT = "defaultmail_groupdownload_document";
	/**
	 * The upload keys above and the download document key use "groupupload" and "groupdownload"
	 * without "mail". From here on the download keys read "groupdownloadmail". These values cannot
	 * be derived from the field names, so write them out exactly.
	 */
	public static String DEFAULTMAIL_GROUPDOWNLOADMAIL_FROM = "defaultmail_groupdownloadmail_from";
	public static String DEFAULTMAIL_GROUPDOWNLOADMAIL_FROM_MAILADDRESS = "defaultmail_groupdownloadmail_from_mailaddress";
	public static String DEFAULTMAIL_GROUPDOWNLOADMAIL_DESTINATION = "defaultmail_groupdownloadmail_destination";
	public static String DEFAULTMAIL_GROUPDOWNLOADMAIL_DESTINATION_MAILADDRESS = "defaultmail_groupdownloadmail_destination_mailaddress";
	public static String BASICROLE = "basicrole";
	public static String DRAGANDDROP = "draganddrop";
	public static String VERSIONCONTROL = "versioncontrol";
	public static String LANGUAGE = "language";
	public static String PRIMARYFOLDER_EXPIREENABLE = "primaryfolder_expireenable";

	/**
	 * Five names share the permission_ prefix and the _disable suffix, with one feature word
	 * between them.
	 */
	public static String PERMISSION_PUBLICWEB_DISABLE = "permission_publicweb_disable";
	public static String PERMISSION_SENDMAIL_DISABLE = "permission_sendmail_disable";
	public static String PERMISSION_PASSWORDPOLICY_DISABLE = "permission_passwordpolicy_disable";
	public static String PERMISSION_READONLY_DISABLE = "permission_readonly_disable";
	public static String PERMISSION_PUBLICAPPROVAL_DISABLE = "permission_publicapproval_disable";

	/**
	 * These are the folder-level expiry day names. PropFileConstants re-exports all four under the
	 * same field names, and because those references are constant expressions, they are inlined
	 * into callers as well.
	 */
	public static String FOLDER_DELIVERYEXPIRE_DAYS = "folder_deliveryexpiredays";
	public static String FOLDER_FILEEXPIRE_DAYS = "folder_fileexpiredays";
	public static String FOLDER_FILEEXPIRE_INCLUDE_FOLDER = "folder_fileexpire_include_folder";
	public static String FOLDER_WEBPUBEXPIRE_DAYS = "folder_webpubexpiredays";

	public static String PUBLICAPPROVAL_ENABLE = "publicapproval_enable";
	public static String PUBLICAPPROVAL_REQUESTEDGROUP = "publicapproval_requestedgroup";

	public static String FUNCTION_SENDMAIL_DISABLE = "function_sendmail_disable";

	/**
	 * Like every field above, this is a bare name with no namespace attached.
	 */
	public static String GROUPCREATOR_GROUPUPDATE_ENABLE = "groupcreator_groupupdate_enable";
}
