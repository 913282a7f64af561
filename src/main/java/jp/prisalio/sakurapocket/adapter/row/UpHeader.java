package jp.prisalio.sakurapocket.adapter.row;

/**
 * 上位ディレクトリへのヘッダー項目
 */
public class UpHeader extends RowHeader {

	/*
	 * (非 Javadoc)
	 *
	 * @see jp.prisalio.sakurapocket.adapter.row.AbstRowItem#isSelected()
	 */
	@Override
	public boolean isSelected() {
		// Always false, so this header cannot be checked or selected.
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
