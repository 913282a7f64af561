package jp.prisalio.sakurapocket.adapter.row.event;

import jp.prisalio.sakurapocket.adapter.row.IRowItem;

/**
 * リスト項目選択リスナー
 *
 */
public interface OnRowItemSelectedListener {

	/**
	 * リスト項目が選択されたときに呼び出されます。
	 * @param requestCode リクエストコード
	 * @param item リスト項目
	 *
	 */
	public void onRowItemSelected(int requestCode, IRowItem item);
}
