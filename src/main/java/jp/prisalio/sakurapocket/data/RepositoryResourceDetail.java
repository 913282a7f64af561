/*
 * Extends the list entry with detail fields: creation and upload times, creating, modifying, lock
 * and read-only users, expiry, MD5 and comment. Property parsing passes each key to the parent's
 * setProperty first and handles its own keys only when the parent does not recognise the key. The
 * property constructor then prefixes a non-empty public address. Its own CREATOR and writeToParcel
 * extend the parent's 18 parcel values with 9 more, read back in the same order by the Parcel
 * constructor.
 */
package jp.prisalio.sakurapocket.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Enumeration;

import jp.prisalio.sakurapocket.util.RegExpUtils;
import jp.prisalio.sakurapocket.util.StringUtils;

/**
 * ファイル詳細のリソース情報保持クラスです。
 * 
 *
 */
public class RepositoryResourceDetail extends RepositoryResource {

	private long createTime;
	
	private long uploadTime;
	
	private String createUser;
	
	private String modUser;
	
	private String lockOwner;
	
	private String readonlyOwner;
	
	private long expire;
	
	private String md5;
	
	private String comment;
	
	public long getCreateTime() {
		return createTime;
	}
	
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	
	public long getUploadTime() {
		return uploadTime;
	}
	
	public void setUploadTime(long uploadTime) {
		this.uploadTime = uploadTime;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public String getModUser() {
		return modUser;
	}

	public void setModUser(String modUser) {
		this.modUser = modUser;
	}

	public String getLockOwner() {
		return lockOwner;
	}

	public void setLockOwner(String lockOwner) {
		this.lockOwner = lockOwner;
	}

	public String getReadonlyOwner() {
		return readonlyOwner;
	}

	public void setReadonlyOwner(String readonlyOwner) {
		this.readonlyOwner = readonlyOwner;
	}

	public long getExpire() {
		return expire;
	}

	public void setExpire(long expire) {
		this.expire = expire;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public RepositoryResourceDetail() {
		// Mirrors the parent's defaults, including position -1 and visible 1, and adds zero times
		// and empty strings.
		this("", "", 0L, 0L, "", "", "", 0, 0, "", 0, 0, 0, 0, -1, 0, 0, 1, 0L, 0L, "", "", "", "", 0L, "", "");
	}
	
	/**
	 * setProperties runs inside super(), and through virtual dispatch it calls this class's
	 * setProperty before the body below. Detail fields therefore get their parsed values before
	 * this constructor runs, and adding field initializers to them would overwrite those values.
	 * The prefix is applied after parsing, so prefix "P" and address "abc" give "Pabc". An empty
	 * or missing address stays as it is.
	 */
	public RepositoryResourceDetail(String path, String prefix, Enumeration properties) {
		super(path, properties);
		if(getPublicAddress() != null && !"".equals(getPublicAddress())) {
			setPublicAddress(prefix + getPublicAddress());
		}
	}
	
	public RepositoryResourceDetail(String path, String name, long size,
			long modTime, String kind, String resourceType, String folderType, int webpub,
			int delivery, String publicAddress, int report, int publicapprovalWait,
			int locked, int readonly, int position, int checked, int selected, int visible,
			long createTime, long uploadTime, String createUser, String modUser, String lockOwner, String readonlyOwner,
			long expire, String md5, String comment) {
		super(path, name, size, modTime, kind, resourceType, folderType, webpub, delivery, publicAddress, report,
				publicapprovalWait, locked, readonly, position, checked, selected, visible);
		this.setCreateTime(createTime);
		this.setUploadTime(uploadTime);
		this.setCreateUser(createUser);
		this.setModUser(modUser);
		this.setLockOwner(lockOwner);
		this.setReadonlyOwner(readonlyOwner);
		this.setExpire(expire);
		this.setMd5(md5);
		this.setComment(comment);
	}
	
	@Override
	protected boolean setProperty(String key, String value) {
		// Keys the parent recognises, such as "readonly", never reach the detail branches, even if
		// the value left the parent's state unchanged.
		boolean ret = super.setProperty(key, value);
		if(!ret) {
			if("creationdate".equals(key)) {
				setCreateTime(StringUtils.dateToLong(value));
			} else if("uploadtime".equals(key)) {
				// An empty upload time is skipped and keeps the earlier value, 0 by default. A
				// non-numeric value throws NumberFormatException.
				if(!"".equals(value)) {
					setUploadTime(Long.parseLong(value));
				}
			} else if("creationuser".equals(key)) {
				setCreateUser(RegExpUtils.getUser(value));
			} else if("modificationuser".equals(key)) {
				setModUser(RegExpUtils.getUser(value));
			} else if("lockowner".equals(key)) {
				setLockOwner(RegExpUtils.getUser(value));
			} else if("readonlyowner".equals(key)) {
				setReadonlyOwner(RegExpUtils.getUser(value));
			} else if("expire".equals(key)) {
				setExpire(StringUtils.dateToLong(value));
			} else if("MD5".equals(key)) {
				setMd5(value);
			} else if("filecomment".equals(key)) {
				setComment(value);
			} else {
				// Returning here skips the assignment below, so the caller sees false for keys
				// neither class knows.
				return false;
			}
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Parcelable作成用creatorです。
	 */
	public static final Parcelable.Creator<RepositoryResourceDetail> CREATOR = new Parcelable.Creator<RepositoryResourceDetail>() {
		@Override
		public RepositoryResourceDetail createFromParcel(Parcel parcel) {
			return new RepositoryResourceDetail(parcel);
		}

		@Override
		public RepositoryResourceDetail[] newArray(int size) {
			return new RepositoryResourceDetail[size];
		}
	};

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The first 18 values repeat the parent's layout, so the shared fields keep the same
		// positions. The 9 detail values follow in constructor argument order.
		parcel.writeString(getPath());
		parcel.writeString(getName());
		parcel.writeLong(getSize());
		parcel.writeLong(getModTime());
		parcel.writeString(getKind());
		parcel.writeString(getResourceType());
		parcel.writeString(getFolderType());
		parcel.writeInt(isWebpub() ? 1 : 0);
		parcel.writeInt(isDelivery() ? 1 : 0);
		parcel.writeString(getPublicAddress());
		parcel.writeInt(isReport() ? 1 : 0);
		parcel.writeInt(isPublicapprovalWait() ? 1 : 0);
		parcel.writeInt(isLocked() ? 1 : 0);
		parcel.writeInt(isReadonly() ? 1 : 0);
		parcel.writeInt(getPosition());
		parcel.writeInt(isChecked() ? 1 : 0);
		parcel.writeInt(isSelected() ? 1 : 0);
		parcel.writeInt(isVisible() ? 1 : 0);
		parcel.writeLong(getCreateTime());
		parcel.writeLong(getUploadTime());
		parcel.writeString(getCreateUser());
		parcel.writeString(getModUser());
		parcel.writeString(getLockOwner());
		parcel.writeString(getReadonlyOwner());
		parcel.writeLong(getExpire());
		parcel.writeString(getMd5());
		parcel.writeString(getComment());
	}

	/**
	 * Parcelableからのデータ復元用のコンストラクタです。
	 * これによりParcelableからファイル詳細のリソース情報オブジェクトを復元します。
	 * 
	 * @param parcel　パーセル
	 */
	protected RepositoryResourceDetail(Parcel parcel) {
		// Reads the 18 shared values and then the 9 detail values, matching writeToParcel one to
		// one.
		this(parcel.readString(), parcel.readString(), parcel.readLong(), parcel.readLong(), parcel.readString(), parcel.readString(), parcel.readString()
				, parcel.readInt(), parcel.readInt(), parcel.readString(), parcel.readInt(), parcel.readInt()
				, parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt()
				, parcel.readLong(), parcel.readLong(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString()
				, parcel.readLong(), parcel.readString(), parcel.readString());
	}
	
}
