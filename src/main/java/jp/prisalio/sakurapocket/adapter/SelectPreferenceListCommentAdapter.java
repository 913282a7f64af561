/*
 * Extends the settings selection list with a disabled footer row inflated from the comment layout;
 * header and content rows are drawn as in the parent.
 */
package jp.prisalio.sakurapocket.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.adapter.row.IRowItem;

/**
 * 設定を選択させる画面のリストアダプター
 */
public class SelectPreferenceListCommentAdapter extends SelectPreferenceListAdapter {

    public SelectPreferenceListCommentAdapter(Context context) {
        super(context);
    }

    @Override
    protected View getFooterView(int position, View convertView, ViewGroup parent, IRowItem item) {
        View view = inflater.inflate(R.layout.view_preference_comment, parent, false);
        view.setEnabled(false);

        return view;
    }
}
