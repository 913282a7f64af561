/*
 * Base row item whose type is fixed to CONTENT at construction.
 */
package jp.prisalio.sakurapocket.adapter.row;

/**
 * リストに表示する内容（コンテント）を表します。
 */
public abstract class RowContent  extends AbstRowItem {

	/**
	 * コンストラクタ
	 */
	public RowContent() {
		super(RowType.CONTENT);
	}
}
