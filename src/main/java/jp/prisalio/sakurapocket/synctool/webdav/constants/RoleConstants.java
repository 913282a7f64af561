/*
 * Defines role names, system user names, folder types, and the display prefixes and integer codes
 * for joined users and groups, all as compile-time constants.
 */
package jp.prisalio.sakurapocket.synctool.webdav.constants;

/**
 * ロールに関する定数インタフェース
 */
public interface RoleConstants {

	/**
	 * 不明なロール nullではなく""を使用する
	 */
	public static String ROLE_UNKNOWN = "";
	public static String ROLE_ROOT = "root";
	public static String ROLE_USER = "user";
	public static String ROLE_GROUPADMIN = "groupadmin";
	public static String ROLE_GROUPCREATOR = "groupcreator";
	public static String ROLE_GUEST = "guest";

	public static String USER_SYSTEM = "system";
	public static String USER_UPUSER = "upuser";

	public static String ROLE_READONLY = "readonly";
	public static String ROLE_GROUPREADONLY_POSTFIX = "_readonly";
	public static String FOLDERTYPE_USER = "user";
	public static String FOLDERTYPE_GROUP = "group";
	public static String FOLDERTYPE_PRIMARYGROUP = "primary";

	public static String JOIN_VIEW_USER_PREFIX = "(U)";
	public static String JOIN_VIEW_GROUP_PREFIX = "(G)";
	public static String JOIN_VIEW_GROUP_ACL_READ_PREFIX = "(R)";
	public static String JOIN_VIEW_GROUP_ACL_ALL_PREFIX = "(W)";
	/**
	 * The codes are user 0, group 1, ACL-all 2 and ACL-read 3, so read and all are not declared in
	 * numeric order. Each code pairs by name with a view prefix above; for example, code 3 goes
	 * with "(R)" and code 2 with "(W)".
	 */
	public static int JOIN_USER_PREFIX = 0;
	public static int JOIN_GROUP_PREFIX = 1;
	public static int JOIN_GROUP_ACL_READ_PREFIX = 3;
	public static int JOIN_GROUP_ACL_ALL_PREFIX = 2;
}
