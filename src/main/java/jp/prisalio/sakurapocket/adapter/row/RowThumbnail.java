/*
 * Concrete row item whose type is fixed to THUMBNAIL at construction.
 */
package jp.prisalio.sakurapocket.adapter.row;

/**
 * リストに表示する内容（サムネイル）を表します。
 */
public class RowThumbnail extends AbstRowItem {

    /**
     * コンストラクタ
     */
    public RowThumbnail() {
        super(RowType.THUMBNAIL);
    }
}
