/*
 * Supplies the four sort options for a sort menu: name, size, date and kind, in that fixed order,
 * with labels read from string resources. Both constructors build the list immediately, so
 * position 0 is name, 1 size, 2 date and 3 kind.
 */
package jp.prisalio.sakurapocket.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.adapter.base.AbstListAdapter;
import jp.prisalio.sakurapocket.adapter.row.IRowItem;
import jp.prisalio.sakurapocket.data.SortMenuResource;

/**
 * ソートメニューアダプター
 */
public class SortMenuAdapter extends AbstListAdapter {

    /**
     * コンストラクタ
     */
    public SortMenuAdapter(Context context) {
        super(context, new ArrayList<IRowItem>());
        // アイテムリスト生成処理
        composeList();
    }

    /**
     * コンストラクタ
     */
    public SortMenuAdapter(Context context, ArrayList<IRowItem> itemList) {
        super(context, itemList);
        // アイテムリスト生成処理
        composeList();
    }

    /**
     * アイテムリスト生成処理
     */
    public void composeList() {
        // Clearing first makes repeated calls yield the same four rows instead of appending
        // duplicates.
        itemList.clear();
        SortMenuResource item;
        Resources res = context.getResources();
        // 名前順
        item = new SortMenuResource(res.getString(R.string.sort_name));
        itemList.add(item);
        // サイズ順
        item = new SortMenuResource(res.getString(R.string.sort_size));
        itemList.add(item);
        // 日付順
        item = new SortMenuResource(res.getString(R.string.sort_date));
        itemList.add(item);
        // 種類順
        item = new SortMenuResource(res.getString(R.string.sort_kind));
        itemList.add(item);
        notifyDataSetChanged();
    }

    @Override
    protected View getContentView(int position, View contentView, ViewGroup parent, IRowItem item) {
        // Viewの生成／流用
        View view = contentView;
        // A recycled view is reused and only its title text is replaced; a new one is inflated
        // when none is given.
        if (contentView == null) {
            view = inflater.inflate(R.layout.view_sort_menu_item_content, parent, false);
        }
        // セルデータ取得
        SortMenuResource sortMenu = (SortMenuResource) item;
        // ソートメニュー名
        TextView textView = (TextView) view.findViewById(R.id.popup_menu_title);
        textView.setText(sortMenu.getName());
        return view;
    }
}
