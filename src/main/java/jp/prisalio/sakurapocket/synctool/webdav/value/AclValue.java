package jp.prisalio.sakurapocket.synctool.webdav.value;

import java.util.Vector;

/**
 * One ACE as read by AclProcessor: the principal, its privileges (org.apache.webdav.lib.Privilege
 * objects), and whether it is protected or inherited, and from where.
 */
public class AclValue {
	/**
	 * Every field stays null or false until a setter runs.
	 */
	private String userid = null;
	private Vector privileges = null;
	private boolean protect = false;
	private boolean inherited = false;
	private String inheritedFrom = null;

	public AclValue() {
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	/**
	 * Returns the stored Vector itself, so changes to it show up in this value.
	 */
	public Vector getPrivileges() {
		return privileges;
	}

	public void setPrivileges(Vector privileges) {
		this.privileges = privileges;
	}

	public void setProtect(boolean protect) {
		this.protect = protect;
	}

	public void setInherited(boolean inherited) {
		this.inherited = inherited;
	}

	public void setInheritedFrom(String inheritedFrom) {
		this.inheritedFrom = inheritedFrom;
	}
}
