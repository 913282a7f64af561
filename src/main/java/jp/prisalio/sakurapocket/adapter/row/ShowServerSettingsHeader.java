package jp.prisalio.sakurapocket.adapter.row;

/**
 * サーバ設定表示ヘッダー項目
 */
public class ShowServerSettingsHeader extends RowHeader {

	/*
	 * (非 Javadoc)
	 *
	 * @see jp.prisalio.sakurapocket.adapter.row.AbstRowItem#isSelected()
	 */
	@Override
	public boolean isSelected() {
		// Always false, so this header never appears in the selected or checked item lists.
		return false;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see jp.prisalio.sakurapocket.adapter.row.AbstRowItem#isChecked()
	 */
	@Override
	public boolean isChecked() {
		return false;
	}

}
