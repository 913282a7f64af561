/*
 * Renders a settings selection list from header and content rows held by the base adapter. Header
 * rows are disabled, title-only views. Content rows show a title, hide the value field and show a
 * check mark when the item is checked. Each content row's background is chosen from its
 * neighbours, so consecutive content rows look grouped as top, middle, bottom or a single row.
 */
package jp.prisalio.sakurapocket.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.adapter.base.AbstListAdapter;
import jp.prisalio.sakurapocket.adapter.row.IRowItem;
import jp.prisalio.sakurapocket.data.PreferenceContent;
import jp.prisalio.sakurapocket.data.PreferenceHeader;
import jp.prisalio.sakurapocket.util.ViewUtils;

/**
 * 設定を選択させる画面のリストアダプター
 */
public class SelectPreferenceListAdapter extends AbstListAdapter {

    public SelectPreferenceListAdapter(Context context) {
        super(context);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected View getHeaderView(int position, View convertView, ViewGroup parent, IRowItem item) {
        // A new row is inflated on every call; convertView is not reused.
        View view = inflater.inflate(R.layout.view_preference_header, parent, false);
        view.setEnabled(false);

        TextView title = (TextView) view.findViewById(R.id.row_title);
        String str = ((PreferenceHeader) item).getTitle();
        if (str != null)
            title.setText(str);

        return view;
    }

    @Override
    protected View getContentView(int position, View convertView, ViewGroup parent, IRowItem item) {
        View view = inflater.inflate(R.layout.view_preference_text, parent, false);
        view.setEnabled(true);

        TextView title = (TextView) view.findViewById(R.id.row_title);
        TextView value = (TextView) view.findViewById(R.id.row_value);
        TextView check = (TextView) view.findViewById(R.id.row_check);

        int count = getCount();
        // Neighbours are fetched by position, and the checks below treat a null result as having
        // no neighbour there.
        IRowItem beforeItem = (IRowItem) getItem(position - 1);
        IRowItem nextItem = (IRowItem) getItem(position + 1);

        // Example for rows header, A, B, C: A gets the top background because the row before it is
        // not content, B gets the middle one, and C gets the bottom one as the last position.
        if (count == 1 || (beforeItem == null && nextItem == null)) {
            ViewUtils.setPreferenceContentBgNormal((LinearLayout) view);
        } else if (position == 0 || (beforeItem != null && !beforeItem.isContent())) { // top
            ViewUtils.setPreferenceContentBgTop((LinearLayout) view);
        } else if (position == count - 1 || (nextItem != null && !nextItem.isContent())) {
            ViewUtils.setPreferenceContentBgBottom((LinearLayout) view);
        } else {
            ViewUtils.setPreferenceContentBgMiddle((LinearLayout) view);
        }

        PreferenceContent content = (PreferenceContent) item;
        String str = content.getTitle();
        if (str != null)
            title.setText(str);

        // The value column is always hidden in this selection list.
        value.setVisibility(View.GONE);

        // The check view may be absent from the layout, so it is only toggled when found.
        if (check != null) {
            if (content.isChecked()) {
                check.setVisibility(View.VISIBLE);
            } else {
                check.setVisibility(View.GONE);
            }
        }

        return view;
    }
}
