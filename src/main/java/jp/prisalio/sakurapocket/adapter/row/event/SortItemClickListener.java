/*
 * Callback that receives the chosen sort order when a sort menu row is clicked.
 */
package jp.prisalio.sakurapocket.adapter.row.event;

import jp.prisalio.sakurapocket.util.sort.SortUtils;

public interface SortItemClickListener {

	/**
	 * ソートメニューでコンテントをクリックされた場合に呼び出されます。
	 *
	 * @param sort
	 *            項目の種類
	 */
	public abstract void onSortItemClick(SortUtils.SortOrder sort);

}
