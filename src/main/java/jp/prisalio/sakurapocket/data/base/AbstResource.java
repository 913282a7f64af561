package jp.prisalio.sakurapocket.data.base;

import java.util.Locale;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.adapter.row.AbstRowItem;
import jp.prisalio.sakurapocket.data.GetIconFromExtension;

/**
 * ファイル・フォルダのリソース情報保持の基底クラスです。
 * Every resource is a CONTENT row. Fields that are never set keep their Java defaults (null
 * strings, 0 sizes and times, false flags), except the two progress values, which start at -1
 * (no transfer).
 */
public abstract class AbstResource extends AbstRowItem implements IResource {

	private String name;

	private String path;

	/**
	 * MIME type of a file; "" for local folders.
	 */
	private String kind;

	private long modTime;

	private long size;

	private boolean directory;

	private boolean readonly;

	private boolean locked;

	/**
	 * Below 0: no download, 0: standby, between 0 and 100: active, 100: completed, above 100:
	 * failed.
	 */
	private float downloadProgress = -1;

	/**
	 * Same scale as downloadProgress.
	 */
	private float uploadProgress = -1;

	/**
	 * コンストラクタ
	 */
	public AbstResource() {
		// The row type is fixed here; subclasses cannot choose another through this constructor.
		super(RowType.CONTENT);
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	@Override
	public long getModTime() {
		return modTime;
	}

	public void setModTime(long modTime) {
		this.modTime = modTime;
	}

	@Override
	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	@Override
	public boolean isDirectory() {
		return directory;
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

	@Override
	public boolean isReadonly() {
		return readonly;
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	@Override
	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public float getDownloadProgress() {
		return downloadProgress;
	}

	/**
	 * Stored without clamping, so callers must keep to the scale described on the field.
	 */
	public void setDownloadProgress(float downloadProgress) {
		this.downloadProgress = downloadProgress;
	}

	public float getUploadProgress() {
		return uploadProgress;
	}

	public void setUploadProgress(float uploadProgress) {
		this.uploadProgress = uploadProgress;
	}

	/**
	 * Folders get the folder icon; files get the icon of their extension (the text after the last
	 * dot of the name, or of the path when there is no name), compared in lower case, so "A.JPG"
	 * gets the image icon. Names without a dot get the generic file icon.
	 */
	@Override
	public int getIconId() {
		if (isDirectory()) {
			return R.drawable.folder;
		}
		// The name wins over the path. With a null name and path "/dir/b.PDF", the extension is
		// "pdf".
		String fileName = (getName() != null) ? getName() : getPath();
		String ext = "";
		// A trailing dot, as in "a.", leaves an empty extension, the same as a name with no dot.
		if (fileName != null && fileName.lastIndexOf(".") != -1) {
			// Locale.ROOT keeps the lower-casing independent of the device locale, so "I" always
			// becomes "i".
			ext = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase(Locale.ROOT);
		}
		return GetIconFromExtension.getIconFromExtension(ext);
	}

	@Override
	public int describeContents() {
		// 0 marks that the parceled data holds no file descriptors.
		return 0;
	}
}
