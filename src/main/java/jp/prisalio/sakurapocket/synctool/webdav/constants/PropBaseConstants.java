/*
 * Collects the local names of WebDAV properties, both standard and server-specific, as bare
 * strings with no namespace. A full property name pairs one of these with a namespace, such as the
 * DAV: or ProSelf values in NameSpaceConstants. Because every field is a string literal in an
 * interface, each one is an inlined compile-time constant.
 */
package jp.prisalio.sakurapocket.synctool.webdav.constants;

/** WebDavの標準プロパティの定義を格納する定数インターフェース */
public interface PropBaseConstants {

	/** RFC2518 定義プロパティ */
	public static String CREATIONDATE = "creationdate";
	public static String DISPLAYNAME = "displayname";
	public static String GETCONTENTLANGUAGE = "getcontentlanguage";
	public static String GETCONTENTLENGTH = "getcontentlength";
	public static String GETCONTENTTYPE = "getcontenttype";
	public static String GETETAG = "getetag";
	public static String GETLASTMODIFIED = "getlastmodified";
	public static String RESOURCETYPE = "resourcetype";
	public static String LOCKDISCOVERY = "lockdiscovery";
	public static String SOURCE = "source";
	public static String SUPPORTEDLOCK = "supportedlock";
	public static String CHECKEDIN = "checked-in";
	public static String VERSIONNAME = "version-name";

	// 最終更新日・更新者(時間)などProSelf独自のものもある
	public static String ISHIDDEN = "ishidden";
	public static String ISCOLLECTION = "iscollection";
	public static String MODIFICATIONDATE = "modificationdate";
	public static String MODIFICATIONTIME = "modificationtime";
	public static String MODIFICATIONUSER = "modificationuser";
	/**
	 * This value is the property name "creationuser". It is separate from
	 * HeaderConstants.HEADER_CREATIONUSER, which is the HTTP header name X-NG-CreationUser.
	 */
	public static String CREATIONUSER = "creationuser";

	public static String OWNER = "owner";
	public static String GROUP_MEMBERSHIP = "group-membership";
	public static String GROUP_MEMBER_SET = "group-member-set";
}
