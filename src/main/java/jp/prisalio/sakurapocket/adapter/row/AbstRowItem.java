package jp.prisalio.sakurapocket.adapter.row;

/**
 * リストに表示する項目の基底クラスです。
 * The row type is fixed by the constructor; the is* classification methods read it through
 * getRowType, so a subclass that overrides getRowType (such as MenuResource) is classified by
 * the overriding value.
 */
public abstract class AbstRowItem implements IRowItem {

	private final RowType rowType;

	/**
	 * Selected and checked are independent flags, and setting one never changes the other. Both
	 * start false.
	 */
	private boolean selected = false;

	private boolean checked = false;

	/**
	 * Rows are shown unless hidden explicitly; DrawerMenuAdapter relies on this default.
	 */
	private boolean visible = true;

	/**
	 * -1 until AbstListAdapter.getView writes the row's position.
	 */
	private int position = -1;

	/**
	 * コンストラクタ
	 *
	 * @param rowType 行の種類
	 */
	public AbstRowItem(RowType rowType) {
		// A null rowType is stored as is; every is* method then returns false unless getRowType is
		// overridden.
		this.rowType = rowType;
	}

	@Override
	public RowType getRowType() {
		return rowType;
	}

	@Override
	public boolean isHeader() {
		return getRowType() == RowType.HEADER;
	}

	@Override
	public boolean isMenu() {
		return getRowType() == RowType.MENU;
	}

	@Override
	public boolean isContent() {
		return getRowType() == RowType.CONTENT;
	}

	@Override
	public boolean isFooter() {
		return getRowType() == RowType.FOOTER;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public int getPosition() {
		return position;
	}

	/**
	 * There is no range check: any value, -1 included, is stored, and -1 reads again as not yet
	 * written.
	 */
	@Override
	public void setPosition(int position) {
		this.position = position;
	}
}
