/*
 * Declares the attributes of a stored file or directory entry, which can also be parcelled and
 * shown as a list row.
 */
package jp.prisalio.sakurapocket.data.base;

import android.os.Parcelable;

import jp.prisalio.sakurapocket.adapter.row.IRowItem;

public interface IResource extends Parcelable, IRowItem {
	String getName();
	String getPath();
	String getKind();
	long getModTime();
	long getSize();
	boolean isDirectory();
	boolean isReadonly();
	boolean isLocked();
	boolean isDelivery();
	boolean isWebpub();
	boolean isSpecialDirectory();
	int getIconId();
}
