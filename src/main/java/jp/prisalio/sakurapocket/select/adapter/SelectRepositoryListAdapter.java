/*
 * Renders repository rows for the select screens with a name and a URL, using a select-specific
 * layout in which the delete icon is always hidden.
 */
package jp.prisalio.sakurapocket.select.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.adapter.RepositoryListAdapter;
import jp.prisalio.sakurapocket.adapter.row.IRowItem;
import jp.prisalio.sakurapocket.data.RepositoryListItemContent;

public class SelectRepositoryListAdapter extends RepositoryListAdapter {
	public SelectRepositoryListAdapter(Context context, ArrayList<IRowItem> itemList) {
		super(context, itemList);
	}

	@Override
	protected View getContentView(int position, View layout, ViewGroup parent, IRowItem item) {
		// A recycled row is kept only if it contains a mod_time view; otherwise a fresh select
		// layout is inflated.
		if(layout == null || layout.findViewById(R.id.mod_time) == null) {
			layout = inflater.inflate(R.layout.view_repository_select_item_content, parent, false);
		}
		
		RepositoryListItemContent content = (RepositoryListItemContent)item;

		// リポジトリ追加などの項目では削除アイコンは表示しないようにします。
		View deleteIcon = layout.findViewById(R.id.delete_icon);
		deleteIcon.setVisibility(View.GONE);

		TextView name = (TextView)layout.findViewById(R.id.name);
		TextView url = (TextView)layout.findViewById(R.id.url);

		name.setText(content.getName());
		url.setText(content.getUrl());

		return layout;
	}
}
