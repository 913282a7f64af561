/*
 * A sort-menu entry that holds only a display name, always reports itself as neither special,
 * web-published nor delivery, and writes nothing when parcelled.
 */
package jp.prisalio.sakurapocket.data;

import android.os.Parcel;

import jp.prisalio.sakurapocket.data.base.AbstResource;

/**
 * ソートメニューのリソース情報保持クラスです。
 * 
 *
 */
public class SortMenuResource extends AbstResource {
	
	public SortMenuResource(String fileName) {
		super();
		this.setName(fileName);
	}

	@Override
	public boolean isSpecialDirectory() {
		return false;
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
	public void writeToParcel(Parcel parcel, int flags) {
	}
	
}
