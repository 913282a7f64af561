/*
 * Callback that receives the list of menu row items when a menu icon is clicked.
 */
package jp.prisalio.sakurapocket.adapter.row.event;

import java.util.ArrayList;

import jp.prisalio.sakurapocket.adapter.row.IRowItem;

public interface MenuIconClickListener {

	/**
	 * メニューをクリックされたときに呼び出されます。
	 *
	 * @param itemList メニュー内項目
	 */
	public void onMenuIconClick(ArrayList<IRowItem> itemList);
}
