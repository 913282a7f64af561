/*
 * Base row item whose type is fixed to FOOTER at construction.
 */
package jp.prisalio.sakurapocket.adapter.row;

/**
 * リストに表示する内容（フッター）を表します。
 */
public abstract class RowFooter extends AbstRowItem{

	public RowFooter() {
		super(RowType.FOOTER);
	}
}
