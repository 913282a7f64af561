/*
 * Describes a file or directory on the device, filling name, size, time, permission flags and MIME
 * kind from the file system when it is built. The parcel holds only the path, so rebuilding from a
 * parcel reads the file system again. The web-publication, delivery and special-directory flags
 * are always false.
 */
package jp.prisalio.sakurapocket.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.data.base.AbstResource;
import jp.prisalio.sakurapocket.util.FileUtils;

/**
 * ローカルリソース
 */
public class LocalResource extends AbstResource {

	/**
	 * コンストラクタ
	 * @param path ローカルリソースのパス
	 */
	public LocalResource(String path) {
		setPath(path);
		init();
	}
	
	/**
	 * Relies on the path being set first. A readable file that cannot be written is both readonly
	 * and locked, and a directory gets an empty kind.
	 */
	protected void init() {
		
		File file = new File(getPath());
		
		setName(file.getName());
		setSize(file.length());
		setModTime(file.lastModified());
		setReadonly(file.canRead() && !file.canWrite());
		setLocked(!file.canWrite());
		if (file.isDirectory()) {
			setDirectory(true);
			setKind("");
		} else {
			setDirectory(false);
			setKind(FileUtils.getMimeType(file.getAbsolutePath()));
		}
		
	}
	
	@Override
	public int getIconId() {

		// Progress 0 means standby, values between 0 and 100 mean active, 100 means completed, and
		// anything above 100 means failure. A negative value leaves the earlier icon.
		int iconId = super.getIconId();
		float downloadProgress = getDownloadProgress();
		float uploadProgress = getUploadProgress();
		
		if (downloadProgress == 0) {
			iconId = R.drawable.download_standby;
		} else if (0 < downloadProgress && downloadProgress < 100) {
			iconId = R.drawable.download_active;
		} else if (downloadProgress == 100) {
			iconId = R.drawable.download_completed;
		} else if (100 < downloadProgress) {
			iconId = R.drawable.download_failure;
		}
		
		// The upload state is checked second, so it overrides the download icon. For example,
		// download 100 with upload 0 gives upload_standby.
		if (uploadProgress == 0) {
			iconId = R.drawable.upload_standby;
		} else if (0 < uploadProgress && uploadProgress < 100) {
			iconId = R.drawable.upload_active;
		} else if (uploadProgress == 100) {
			iconId = R.drawable.upload_completed;
		} else if (100 < uploadProgress) {
			iconId = R.drawable.upload_failure;
		}
		
		return iconId;
		
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getPath());
	}
	
	public static final Parcelable.Creator<LocalResource> CREATOR
	= new Parcelable.Creator<LocalResource>() {
		public LocalResource createFromParcel(Parcel in) {
		    return new LocalResource(in);
		}
		
		public LocalResource[] newArray(int size) {
		    return new LocalResource[size];
		}
	};
	
	protected LocalResource(Parcel in) {
		this(in.readString());
	}
	
	@Override
	public boolean isWebpub() {
		return false;
	}
	
	@Override
	public boolean isDelivery() {
		return false;
	}
	
	@Override
	public boolean isSpecialDirectory() {
		return false;
	}
	
}
