package jp.prisalio.sakurapocket.adapter.row;

/**
 * ソートリストアイテム
 *
 */
public class SortHeader extends RowHeader {

	/*
	 * (非 Javadoc)
	 *
	 * @see jp.prisalio.sakurapocket.adapter.row.IRowItem#isChecked()
	 */
	@Override
	public boolean isChecked() {
		// Always false, so sort headers are never collected by getCheckedItemList.
		return false;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see jp.prisalio.sakurapocket.adapter.row.IRowItem#isSelected()
	 */
	@Override
	public boolean isSelected() {
		return false;
	}

}
