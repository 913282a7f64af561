package jp.prisalio.sakurapocket.adapter.row;

/**
 * A list row. The is* methods classify the row, and AbstListAdapter uses them to choose header,
 * content or footer rendering.
 */
public interface IRowItem {

	/**
	 * ListViewアイテムの種類。 MENU: メニューとして扱う HEADER: ヘッダーとして扱う CONTENT:
	 * コンテンツとして扱う THUMBNAIL: サムネイルとして扱う FOOTER: フッターとして扱う
	 */
	public enum RowType {

		/**
		 * メニュー
		 */
		MENU,   // メニュー
        /**
         * ヘッダー
         */
        HEADER, // ヘッダー
        /**
         * コンテント
         */
        CONTENT,// コンテント
        /**
         * Rows of this type fall through every branch in AbstListAdapter.getView and get no view
         * there.
         */
        THUMBNAIL,
        /**
         * フッター
         */
        FOOTER, // フッター
	}

	/**
	 * Listの項目がヘッダかどうか。
	 *
	 * @return ヘッダーの場合は<code>true</code>
	 */
	public abstract boolean isHeader();

	/**
	 * Listの項目がメニューかどうか。
	 *
	 * @return メニュー項目の場合は<code>true</code>
	 */
	public abstract boolean isMenu();

	/**
	 * Listの項目がコンテントかどうか。
	 *
	 * @return コンテントの場合は<code>true</code>
	 */
	public abstract boolean isContent();

	/**
	 * Listの項目がフッターかどうか。
	 *
	 * @return フッターの場合は<code>true</code>
	 */
	public abstract boolean isFooter();

	/**
	 * 選択状態を返します。
	 *
	 * @return 選択状態
	 */
	public abstract boolean isSelected();

	/**
	 * チェック状態を返します。
	 *
	 * @return チェック状態
	 */
	public abstract boolean isChecked();

	/**
	 * 選択状態を設定します。
	 *
	 * @param selected 選択状態
	 */
	public abstract void setSelected(boolean selected);

	/**
	 * チェック状態を設定します。
	 *
	 * @param checked チェック状態
	 */
	public abstract void setChecked(boolean checked);

	/**
	 * Get the type of ListView item.
	 *
	 * @return the type of ListView item. {@link RowType RowType}.
	 */
	public abstract RowType getRowType();
	
    /**
     * 行の表示・非表示状態を取得します。
     * 
     * @return アイテムの行の表示・非表示状態
     */
    public abstract boolean isVisible();

    /**
     * 行の表示・非表示状態を設定します。
     * 
     * @param visible アイテムの行の表示・非表示状態
     */
    public abstract void setVisible(boolean visible);
    
	/**
	 * Get the position of this instance in Adapter#getView(int position, View
	 * convertView, ViewGroup parent).
	 *
	 * @return the position.
	 */
	public int getPosition();

	/**
	 * Set the position of this instance in Adapter#getView(int position, View
	 * convertView, ViewGroup parent).
	 * 
	 * @param position
	 *            the position.
	 */
	public void setPosition(int position);
}
