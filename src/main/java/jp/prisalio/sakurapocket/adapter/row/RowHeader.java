/*
 * Base row item whose type is fixed to HEADER at construction.
 */
package jp.prisalio.sakurapocket.adapter.row;

/**
 * リストに表示する内容（ヘッダー）を表します。
 */
public abstract class RowHeader  extends AbstRowItem {

	/**
	 * コンストラクタ
	 */
	public RowHeader() {
		super(RowType.HEADER);
	}
}
