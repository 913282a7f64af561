package jp.prisalio.sakurapocket.synctool.webdav.util;

/**
 * One operation of a PROPPATCH batch: set the property to value when add is true, remove it when
 * add is false (the value is then ignored).
 */
public class PropertySet {
	private String name;
	private String namespace;
	private String value;
	private boolean add;

	/**
	 * Nothing is checked: a remove may still carry a value, and name or namespace may be null.
	 */
	public PropertySet(String name, String namespace, String value, boolean add) {
		this.name = name;
		this.namespace = namespace;
		this.value = value;
		this.add = add;
	}

	public String getName() {
		return name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getValue() {
		return value;
	}

	public boolean isAdd() {
		return add;
	}
}
