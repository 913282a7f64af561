/*
 * Shows saved repositories as rows of name and URL, plus a footer row. In edit mode each row shows
 * a delete icon whose tag holds the row position. The adapter handles the icon click itself,
 * parses the position back and passes it with the row item to the registered
 * OnDeleteButtonClickListener. With no listener registered, clicks do nothing.
 */
package jp.prisalio.sakurapocket.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.adapter.base.AbstListAdapter;
import jp.prisalio.sakurapocket.adapter.row.IRowItem;
import jp.prisalio.sakurapocket.data.RepositoryListItemContent;

public class RepositoryListAdapter extends AbstListAdapter implements View.OnClickListener {
    private boolean editMode = false;
    private OnDeleteButtonClickListener listener = null;

	public RepositoryListAdapter(Context context, ArrayList<IRowItem> items) {
		super(context, items);
	}

	@Override
	public void onDestroy() {
        // Dropping the listener before the base cleanup releases the reference to whoever
        // registered it.
        this.listener = null;
		super.onDestroy();
	}

	@Override
	protected View getContentView(int position, View v, ViewGroup parent,
			IRowItem data) {

		// A recycled view without a mod_time child is discarded and inflated again, so a view from
		// another row type is not reused as a content row.
		if (v==null || v.findViewById(R.id.mod_time) == null) {
			v = inflater.inflate(R.layout.view_repository_item_content, parent, false);
		}

		RepositoryListItemContent content = (RepositoryListItemContent) data;

        View deleteIcon = v.findViewById(R.id.delete_icon);
        if (editMode) {
            deleteIcon.setVisibility(View.VISIBLE);
            // The position is stored as a string; onClick turns it back with Integer.parseInt, so
            // the tag must stay numeric.
            deleteIcon.setTag(Integer.toString(position));
            deleteIcon.setOnClickListener(this);
        } else {
            // A hidden icon keeps any listener set earlier, but a GONE view receives no clicks.
            deleteIcon.setVisibility(View.GONE);
        }

        TextView name = (TextView) v.findViewById(R.id.name);
        TextView url = (TextView) v.findViewById(R.id.url);
        name.setText(content.getName());
        url.setText(content.getUrl());

        // Both texts are single-line and end in an ellipsis, so long names or URLs do not change
        // the row height.
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setSingleLine(true);

		url.setEllipsize(TextUtils.TruncateAt.END);
		url.setSingleLine(true);
		return v;
	}

	@Override
	protected View getFooterView(int position, View v, ViewGroup parent,
			IRowItem data) {
		// The footer is inflated fresh every time; the view passed in is ignored.
		v = inflater.inflate(R.layout.view_repository_item_footer, parent, false);
		return v;
	}

    /**
     * 編集モードを設定する。
     * 編集モードを設定すると、各行の「削除」ボタンが表示され、クリックできるようになります。
     * @param editMode 編集モードの場合、true。 通常モードはfalse。
     */
    public void setEditMode(boolean editMode) {
        // Rows show the new mode only when the list is next redrawn, because this setter does not
        // notify.
        this.editMode = editMode;
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            Object tag = view.getTag();
            if (tag != null) {
                // getItem uses the same position, so the callback gets the row the icon was drawn
                // for, provided the list has not changed since drawing.
                int pos = Integer.parseInt(tag.toString());
                listener.onDeleteButtonClick(pos, (IRowItem) getItem(pos));
            }
        }
    }

    /**
     * [削除]ボタン押下処理を受信するリスナーを登録する。
     * @param listener リスナー
     */
    public void setOnDeleteButtonClickListener(OnDeleteButtonClickListener listener) {
        this.listener = listener;
    }

    /**
     * [削除]ボタンのタップ時のリスナー
     */
    public interface OnDeleteButtonClickListener {
        /**
         * [削除]ボタン押下時に実行される。
         * @param pos リスト上のclickされたアイテムの位置(row)
         * @param data rowの内容
         */
        public void onDeleteButtonClick(int pos, IRowItem data);
    }
}
