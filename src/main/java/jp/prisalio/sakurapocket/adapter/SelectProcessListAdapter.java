/*
 * Draws a process selection list with the same header and content row rendering as the settings
 * selection adapter it extends, and makes the first row non-selectable. Header rows show only a
 * disabled title. Content rows take a top, middle, bottom or single background from their
 * neighbours, hide the value field and show a check mark for checked items. The overrides repeat
 * the parent's logic, so a change to row drawing has to be made in both classes.
 */
package jp.prisalio.sakurapocket.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.adapter.row.IRowItem;
import jp.prisalio.sakurapocket.data.PreferenceContent;
import jp.prisalio.sakurapocket.data.PreferenceHeader;
import jp.prisalio.sakurapocket.util.ViewUtils;

/**
 * 設定を選択させる画面のリストアダプター
 */
public class SelectProcessListAdapter extends SelectPreferenceListAdapter {

    public SelectProcessListAdapter(Context context) {
        super(context);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected View getHeaderView(int position, View convertView, ViewGroup parent, IRowItem item) {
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
        // A null neighbour counts as none; a neighbour whose isContent() is false ends the group,
        // so the row takes the top or bottom background.
        IRowItem beforeItem = (IRowItem) getItem(position - 1);
        IRowItem nextItem = (IRowItem) getItem(position + 1);

        // With count 1 the only row gets the normal background whatever getItem returns for its
        // neighbours.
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

        value.setVisibility(View.GONE);

        // The check view may be missing from the layout, so it is only shown or hidden when found.
        if (check != null) {
            if (content.isChecked()) {
                check.setVisibility(View.VISIBLE);
            } else {
                check.setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Position 0 is disabled whatever its row type, and ListView delivers no clicks to
        // disabled positions; every other position is enabled, header rows included.
        if (position == 0) {
            return false;
        } else {
            return true;
        }
    }
}
