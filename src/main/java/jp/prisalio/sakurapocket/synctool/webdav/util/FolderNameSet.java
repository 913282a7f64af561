package jp.prisalio.sakurapocket.synctool.webdav.util;

/**
 * A folder's type (or its name, for FileManager.getFolderLevelName) together with its path.
 */
public class FolderNameSet {
	private String type;
	private String path;

	/**
	 * Neither value is checked; null is stored as it is.
	 */
	public FolderNameSet(String type, String path) {
		this.type = type;
		this.path = path;
	}

	public String getType() {
		return type;
	}

	public String getPath() {
		return path;
	}
}
