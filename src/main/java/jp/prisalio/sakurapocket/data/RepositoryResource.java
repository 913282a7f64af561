/*
 * Holds one entry of a repository list and builds it from WebDAV properties, from explicit values,
 * or from defaults. The property path feeds each Property's local name and string value through
 * setProperty, which maps known keys onto fields and flags. Once every property is applied,
 * setProperties derives the web-publish flag. getIconId picks a drawable from the upload progress,
 * the resource and folder types, and the publish, report and approval flags. The Parcel
 * constructor must read values in exactly the order writeToParcel writes them, and both go through
 * the 18-argument constructor.
 */
package jp.prisalio.sakurapocket.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Enumeration;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.data.base.AbstResource;
import jp.prisalio.sakurapocket.synctool.webdav.FileManager;
import jp.prisalio.sakurapocket.util.StringUtils;
import jp.prisalio.sakurapocket.util.consts.PropResourceConstants;

import org.apache.webdav.lib.Property;

/**
 * 一覧のリソース情報保持クラスです。
 * 
 *
 */
public class RepositoryResource extends AbstResource implements PropResourceConstants {

	/**
	 * A "readonly" property value of "2" sets the locked flag instead of the read-only flag. The
	 * value "1" below also serves as the true marker for approval status and abstract path.
	 */
	private static final String READONLY_VALUE_LOCK = "2";
	
	private static final String READONLY_VALUE_READONLY = "1";
	
	private static final String REPORT_VALUE_REPORT = "1";

	private String resourceType;
	
	private String folderType;
	
	private String shareOwner;
	
	private boolean webpub;

	private boolean delivery;

	private String publicAddress;

	private boolean report;

	private boolean publicapprovalWait;

	private String shareOwnerFullName;

	private boolean isAbstractPath;
	
	/**
	 * Stays -1 when no "thumbnail" property arrives or its value does not parse as an int.
	 */
	private int thumbnail = -1;

	private boolean isOwner;
	
	private FileManager fm;
	
	private String thumbnailPath, lFilename, sFilename;
	
	private byte[] thumbnailData;
	
	private byte[] largeThumbnailData;
	
	public byte[] getLargeThumbnailData() {
		return largeThumbnailData;
	}
	
	public void setLargeThumbnailData(byte[] largeThumbnailData) {
		this.largeThumbnailData = largeThumbnailData;
	}

	private boolean shareParentName;
	
	public boolean isShareParentName() {
		return shareParentName;
	}
	
	public void setShareParentName(boolean shareParentName) {
		this.shareParentName = shareParentName;
	}
	
	/**
	 * Each int flag becomes true when it is non-zero. The parameter order matches the value order
	 * of writeToParcel, so the Parcel constructor can pass reads straight through.
	 */
	public RepositoryResource(String path, String name, long size, long modTime, String mimeType, String resourceType, String folderType
			, int webpub, int delivery, String publicAddress, int report, int publicapprovalWait
			, int locked, int readonly, int position, int checked, int selected, int visible) {
		super();
		this.setPath(path);
		this.setName(name);
		this.setSize(size);
		this.setModTime(modTime);
		this.setKind(mimeType);
		this.setResourceType(resourceType);
		this.setFolderType(folderType);
		this.setWebpub(webpub != 0);
		this.setDelivery(delivery != 0);
		this.setPublicAddress(publicAddress);
		this.setReport(report != 0);
		this.setPublicapprovalWait(publicapprovalWait != 0);
		this.setLocked(locked != 0);
		this.setReadonly(readonly != 0);
		this.setPosition(position);
		this.setChecked(checked != 0);
		this.setSelected(selected != 0);
		this.setVisible(visible != 0);
	}
	
	public RepositoryResource(String path, Enumeration properties) {
		super();
		this.setPath(path);
		this.setProperties(properties);
	}
	
	public RepositoryResource() {
		// Defaults are empty strings and zeros, except position -1 and visible 1, so a blank entry
		// starts visible.
		this("", "", 0L, 0L, "", "", "", 0, 0, "", 0, 0, 0, 0, -1, 0, 0, 1);
	}
	
	/**
	 * The web-publish flag is derived only after the loop because "publicaddress" and "publicmode"
	 * can arrive in either order. Deciding inside the loop could miss a later "upload" mode.
	 */
	protected void setProperties(Enumeration properties) {
		while(properties.hasMoreElements()) {
			Property prop = (Property) properties.nextElement();
			setProperty(prop.getLocalName(), prop.getPropertyAsString());
		}
		// A non-empty public address without "upload" publish mode counts as web-published.
		// A missing address is treated the same as an empty one.
		if(getPublicAddress() != null && !"".equals(getPublicAddress()) && !isDelivery()) {
			setWebpub(true);
		}
	}
	
	/**
	 * Returns true when the key is recognised, even if the value changes nothing; for example
	 * "readonly" with "0" still returns true. Subclasses use a false result to try their own keys.
	 * A non-numeric "getcontentlength" value throws NumberFormatException out of this method and
	 * out of setProperties.
	 */
	protected boolean setProperty(String key, String value) {
		boolean ret = true;
		if("displayname".equals(key)) {
			setName(value);
		} else if("getlastmodified".equals(key)) {
			setModTime(StringUtils.dateToLong(value));
		} else if("getcontentlength".equals(key)) {
			setSize(Long.parseLong(value));
		} else if("resourcetype".equals(key)) {
			setResourceType(value);
		} else if("getcontenttype".equals(key)) {
			setKind(value);
		} else if("foldertype".equals(key)) {
			setFolderType(value);
		} else if("readonly".equals(key)) {
			// Flags here are only ever set to true, never cleared, so an entry built from
			// properties keeps the false default unless a matching value arrives.
			if(READONLY_VALUE_READONLY.equals(value)) {
				setReadonly(true);
			} else if(READONLY_VALUE_LOCK.equals(value)) {
				setLocked(true);
			}
		} else if("publicaddress".equals(key)) {
			setPublicAddress(value);
		} else if("publicmode".equals(key)) {
			if("upload".equals(value)) {
				setDelivery(true);
			}
		} else if("report".equals(key)) {
			if(REPORT_VALUE_REPORT.equals(value)) {
				setReport(true);
			}
		} else if("publicapproval_status".equals(key)) {
			if(READONLY_VALUE_READONLY.equals(value)) {
				setPublicapprovalWait(true);
			}
		} else if("shareownerfullname".equals(key)) {
			setShareOwnerFullName(value);
		} else if("shareowner".equals(key)) {
			setShareOwner(value);
		} else if("abstractpath".equals(key)) {
			setIsAbstractPath(READONLY_VALUE_READONLY.equals(value));
		} else if("thumbnail".equals(key)) {
			try {
			// An unparsable value is ignored and leaves the earlier thumbnail value, -1 by
			// default, in place.
			thumbnail = Integer.parseInt(value);
			} catch (NumberFormatException e) {}
		} else {
			ret = false;
		}
		return ret;
	}
	
	public String getResourceType() {
		return resourceType;
	}

	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

	public String getFolderType() {
		return folderType;
	}

	public void setFolderType(String folderType) {
		this.folderType = folderType;
	}
	
	public boolean isShareFolder() {
		return "share".equals(this.folderType);
	}

	public void setIsAbstractPath(boolean isAbstractPath) {
		this.isAbstractPath = isAbstractPath;
	}
	
	public boolean isAbstractPath() {
		return this.isAbstractPath;
	}
	
	@Override
	public boolean isDirectory() {
		// The comparison is exact and case-sensitive, so only the string "COLLECTION" counts as a
		// directory.
		return "COLLECTION".equals(resourceType);
	}

	@Override
	public boolean isSpecialDirectory() {
		// A directory whose folder type is, for example, "group" is special. A directory with a
		// null, empty or "share" folder type is not, and a file never is.
		return isDirectory() && folderType != null
			&& !"".equals(folderType) && !"share".equals(folderType);
	}

	@Override
	public boolean isWebpub() {
		return webpub;
	}

	public void setWebpub(boolean webpub) {
		this.webpub = webpub;
	}

	@Override
	public boolean isDelivery() {
		return delivery;
	}
	
	public void setDelivery(boolean delivery) {
		this.delivery = delivery;
	}

	public String getPublicAddress() {
		return publicAddress;
	}

	public void setPublicAddress(String publicAddress) {
		this.publicAddress = publicAddress;
	}

	public boolean isReport() {
		return report;
	}

	public void setReport(boolean report) {
		this.report = report;
	}

	public boolean isPublicapprovalWait() {
		return publicapprovalWait;
	}

	public void setPublicapprovalWait(boolean publicapprovalWait) {
		this.publicapprovalWait = publicapprovalWait;
	}
	
	public String getShareOwnerFullName() {
		return shareOwnerFullName;
	}
	
	public void setShareOwnerFullName(String shareOwnerFullName) {
		this.shareOwnerFullName = shareOwnerFullName;
	}

	/**
	 * Parcelableからのデータ復元用のコンストラクタです。
	 * これによりParcelableからこのクラスのオブジェクト作成を行います。
	 * 
	 * @param in パーセル
	 */
	protected RepositoryResource(Parcel in) {
		// Java evaluates arguments left to right, so the reads happen in the same sequence
		// writeToParcel used.
		this(in.readString(), in.readString(), in.readLong(), in.readLong(), in.readString(), in.readString(), in.readString()
			, in.readInt(), in.readInt(), in.readString(), in.readInt(), in.readInt()
			, in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
	}

	/**
	 * Parcelable作成用creatorです。
	 */
	public static final Parcelable.Creator<RepositoryResource> CREATOR = new Parcelable.Creator<RepositoryResource>() {
		@Override
		public RepositoryResource createFromParcel(Parcel parcel) {
			return new RepositoryResource(parcel);
		}

		@Override
		public RepositoryResource[] newArray(int size) {
			return new RepositoryResource[size];
		}
	};

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Only these 18 values are written. The share owner fields, abstract-path flag, thumbnail
		// number, paths and bytes, owner flag, FileManager and share-parent flag all go back to
		// their defaults after a parcel round trip.
		parcel.writeString(getPath());
		parcel.writeString(getName());
		parcel.writeLong(getSize());
		parcel.writeLong(getModTime());
		parcel.writeString(getKind());
		parcel.writeString(resourceType);
		parcel.writeString(folderType);
		parcel.writeInt(isWebpub() ? 1 : 0);
		parcel.writeInt(isDelivery() ? 1 : 0);
		parcel.writeString(publicAddress);
		parcel.writeInt(report ? 1 : 0);
		parcel.writeInt(publicapprovalWait ? 1 : 0);
		parcel.writeInt(isLocked() ? 1 : 0);
		parcel.writeInt(isReadonly() ? 1 : 0);
		parcel.writeInt(getPosition());
		parcel.writeInt(isChecked() ? 1 : 0);
		parcel.writeInt(isSelected() ? 1 : 0);
		parcel.writeInt(isVisible() ? 1 : 0);
	}
	
	@Override
	public int getIconId() {
		// Progress from 0 up to but not including 100, for example 50, returns 0 instead of a
		// drawable id. Exactly 100 uses the base class icon. Any other value, such as a negative
		// one, falls through to the type-based choice.
		float uploadProgressValue = getUploadProgress();
		if(uploadProgressValue >= 0 && uploadProgressValue < 100) {
			return 0;
		} else if(uploadProgressValue == 100) {
			return super.getIconId();
		} else if(isDirectory()) {
			if("root".equals(getFolderType()) || "primary".equals(getFolderType())) {
				return R.drawable.primary_folder; // ルート、プライマリフォルダ
			} else if("group".equals(getFolderType())) {
				return R.drawable.group_folder; // グループフォルダ
			} else if("user".equals(getFolderType())) {
				return R.drawable.user_folder; //ユーザフォルダ
			} else if("share".equals(getFolderType())) {
				return R.drawable.folder_share; //共有フォルダ
			} else {
				// Folders with any other folder type, including null or empty, land here.
				// Web-publish is tested before delivery, so a folder with both flags gets the
				// publish icon.
				if(isWebpub()) {
					if(isReport()) {
						return R.drawable.folder_report_webpub; //通報・公開フォルダ
					} else {
						return R.drawable.folder_webpublic; //公開フォルダ
					}
				} else if(isDelivery()) {
					if(isReport()) {
						return R.drawable.folder_report_delivery; //通報・配信フォルダ
					} else {
						return R.drawable.folder_deliveryfolder; //配信フォルダ
					}
				} else {
					return R.drawable.folder;
				}
			}
		} else {
			// Approval-wait is tested first, so a file that is both waiting and web-published
			// shows the approval icon.
			if(isPublicapprovalWait()) { //公開承認待ちファイル
				return R.drawable.file_approval;
			} else if(isWebpub()) {
				return R.drawable.file_webpublic; //公開ファイル
			} else {
				return super.getIconId();
			}
		}
	}
	
	public String getShareOwner() {
		return shareOwner;
	}

	public void setShareOwner(String shareOwner) {
		this.shareOwner = shareOwner;
	}

	public int getThumbnail() {
		return thumbnail;
	}

	public Boolean isOwner() {
		return isOwner;
	}

	public void setIsOwner(Boolean isOwner) {
		this.isOwner = isOwner;
	}

	public FileManager getFm() {
		return fm;
	}

	public void setFm(FileManager fm) {
		this.fm = fm;
	}

	public String getThumbnailPath() {
		return thumbnailPath;
	}
	
	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
	}
	
	public String getsFilename() {
		return sFilename;
	}
	
	public void setsFilename(String sFilename) {
		this.sFilename = sFilename;
	}
	
	public String getlFilename() {
		return lFilename;
	}
	
	public void setlFilename(String lFilename) {
		this.lFilename = lFilename;
	}

	public byte[] getThumbnailData() {
		return thumbnailData;
	}
	
	public void setThumbnailData(byte[] thumbnailData) {
		this.thumbnailData = thumbnailData;
	}
}
