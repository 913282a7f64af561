/*
 * String keys and values for access control entries. Two keys separate granted entries from denied
 * ones, one group names permissions, and another names principals. Several strings appear in both
 * groups, such as "all" and "owner", so a value alone does not show which group it came from; the
 * constant used decides.
 */
package jp.prisalio.sakurapocket.constants;

public interface AclConstants {

	/**
	 * 許可ACL要素の属性関係のキー項目
	 */
	static final String KEY_GRANTED_ACL = "granted";

	/**
	 * 拒否ACL要素の属性関係のキー項目
	 */
	static final String KEY_DENIED_ACL = "denied";

	/**
	 * ACLのパーミッション
	 */
	static final String PERMISSION_ALL = "all";
	static final String PERMISSION_READ = "read";
	static final String PERMISSION_WRITE = "write";
	static final String PERMISSION_READ_ACL = "read-acl";
	static final String PERMISSION_WRITE_PROPERTIES_ACL = "write-properties";
	static final String PERMISSION_WRITE_CONTENT_ACL = "write-content";
	static final String PERMISSION_WRITE_ACL = "write-acl";
	static final String PERMISSION_UNLOCK = "unlock";
	static final String PERMISSION_OWNER = "owner";
	static final String PERMISSION_UNBIND = "unbind";

	static final String PRINCIPAL_ALL = "all";
	static final String PRINCIPAL_AUTHENTICATED = "authenticated";
	static final String PRINCIPAL_UNAUTHENTICATED = "unauthenticated";
	static final String PRINCIPAL_SELF = "self";
	static final String PRINCIPAL_OWNER = "owner";
	static final String PRINCIPAL_PROPERTY = "property";

}
