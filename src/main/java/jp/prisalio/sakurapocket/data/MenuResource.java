/*
 * A resource used as a menu row in lists. It reports the MENU row type, writes nothing to a parcel
 * and has every status flag false.
 */
package jp.prisalio.sakurapocket.data;

import android.os.Parcel;

import jp.prisalio.sakurapocket.adapter.row.IRowItem;
import jp.prisalio.sakurapocket.data.base.AbstResource;

public class MenuResource extends AbstResource {

	@Override
	public IRowItem.RowType getRowType() {
		return IRowItem.RowType.MENU;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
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
