package jp.prisalio.sakurapocket.adapter.row;

/**
 * Header row whose selected and checked states are always false.
 */
public class MakeDirHeader extends RowHeader {

	/*
	 * (非 Javadoc)
	 *
	 * @see jp.prisalio.sakurapocket.adapter.row.AbstRowItem#isSelected()
	 */
	@Override
	public boolean isSelected() {
		// Always false, so selection toggling has no effect on this row.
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
