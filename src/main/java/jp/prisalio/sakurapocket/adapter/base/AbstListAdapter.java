/*
 * Base ListView adapter that keeps an ordered list of row items and builds each row's view
 * according to the item's kind. getView looks up the item, stores the position on it, then calls
 * the header, content or footer hook, which subclasses override. The item list is shared by
 * reference with whoever passed it to the constructor or to setItemList. onDestroy clears and
 * drops that list.
 */
package jp.prisalio.sakurapocket.adapter.base;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Iterator;

import jp.prisalio.sakurapocket.adapter.row.IRowItem;

/**
 * 一覧表示(ListView)のアダプタ抽象基底クラス。
 */
public abstract class AbstListAdapter extends BaseAdapter {

	protected Context context;

	protected LayoutInflater inflater;

	/**
	 * リストアイテムリスト
	 */
	protected ArrayList<IRowItem> itemList;

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 */
	public AbstListAdapter(Context context) {

		// Starting with an empty list lets addItem work at once, without a setItemList call first.
		this(context, new ArrayList<IRowItem>());
	}

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 */
	public AbstListAdapter(Context context, ArrayList<IRowItem> itemList) {

		// Only the application context is kept, and the inflater is obtained from it.
		this.context = context.getApplicationContext();

		this.inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.itemList = itemList;
	}

	/**
	 * Clearing empties the caller's list too, because the list is shared. Afterwards getCount
	 * returns 0 and getItem returns null, but addItem, the remove methods and the item-list
	 * getters would throw.
	 */
	public void onDestroy() {

		if (itemList != null) {
			itemList.clear();
		}
		itemList = null;

		inflater = null;

		context = null;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {

		return itemList == null ? 0 : itemList.size();
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {

		// A negative or out-of-range position yields null rather than an exception. getView then
		// hands convertView back unchanged.
		if (itemList != null && position >= 0 && itemList.size() > position) {
			return itemList.get(position);
		}

		return null;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {

		// The ID is the position itself, so an item's ID shifts when rows above it are removed.
		return position;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// MENU and THUMBNAIL rows fall to the last branch and get a null view.
		IRowItem item = (IRowItem) getItem(position);

		if (item != null) {
			item.setPosition(position);
			if (item.isHeader()) {
				convertView = getHeaderView(position, convertView, parent, item);
			} else if (item.isContent()) {
				convertView = getContentView(position, convertView, parent, item);
			} else if (item.isFooter()) {
				convertView = getFooterView(position, convertView, parent, item);
			} else {
				convertView = null;
			}
		}

		return convertView;
	}

	/**
	 * The four-argument hooks delegate to the two-argument ones, which return null. A subclass
	 * that overrides only the two-argument form never receives convertView, so no row view is
	 * reused.
	 */
	protected View getHeaderView(int position, View convertView, ViewGroup parent, IRowItem item) {
		return getHeaderView(position, item);
	}

	protected View getContentView(int position, View convertView, ViewGroup parent, IRowItem item) {
		return getContentView(position, item);
	}

	protected View getFooterView(int position, View convertView, ViewGroup parent, IRowItem item) {
		return getFooterView(position, item);
	}

	protected View getHeaderView(int position, IRowItem item) {
		return null;
	}

	protected View getContentView(int position, IRowItem item) {
		return null;
	}

	protected View getFooterView(int position, IRowItem item) {
		return null;
	}

	public void clearItemList() {

		itemList.clear();
	}

	/**
	 * The old list is cleared before the swap. Passing the adapter's own list therefore leaves it
	 * empty: it is cleared, then reassigned.
	 */
	public void setItemList(ArrayList<IRowItem> itemList) {

		if (this.itemList != null) {
			this.itemList.clear();
		}

		this.itemList = itemList;
	}

	public void addItem(IRowItem item) {

		itemList.add(item);
	}

	public void removeHeader() {

		// Removing through the iterator avoids a ConcurrentModificationException while walking the
		// list.
		for (Iterator<IRowItem> iterator = itemList.iterator(); iterator.hasNext();) {
			if (iterator.next().isHeader()) {
				iterator.remove();
			}
		}
	}

	public void removeContent() {

		for (Iterator<IRowItem> iterator = itemList.iterator(); iterator.hasNext();) {
			if (iterator.next().isContent()) {
				iterator.remove();
			}
		}
	}

	public void removeFooter() {

		for (Iterator<IRowItem> iterator = itemList.iterator(); iterator.hasNext();) {
			if (iterator.next().isFooter()) {
				iterator.remove();
			}
		}
	}

	/**
	 * Builds a view with no recycled view and no parent.
	 */
	public View getView(int position) {

		return getView(position, null, null);
	}

	/**
	 * An out-of-range position makes getItem return null, so the toggle needs a valid position.
	 */
	public void toggleItemChecked(int position) {

		IRowItem item = (IRowItem) getItem(position);

		item.setChecked(!item.isChecked());

		getView(position);
	}

	/**
	 * Returns a new list that holds the same item objects, in adapter order.
	 */
	public ArrayList<IRowItem> getCheckedItemList() {

		ArrayList<IRowItem> itemList = new ArrayList<IRowItem>();

		for (IRowItem item : this.itemList) {

			if (item.isChecked()) {
				itemList.add(item);
			}
		}

		return itemList;
	}

	public void toggleItemSelected(int position) {

		IRowItem item = (IRowItem) getItem(position);
		item.setSelected(!item.isSelected());

		getView(position);
	}

	public ArrayList<IRowItem> getSelectedItemList() {

		ArrayList<IRowItem> itemList = new ArrayList<IRowItem>();

		for (IRowItem item : this.itemList) {

			if (item.isSelected()) {
				itemList.add(item);
			}
		}

		return itemList;
	}

	/**
	 * チェック状態に応じて背景画像を変更します。
	 *
	 * @param view チェックチェックボックス
	 * @param checked チェックの状態
	 */
	protected void setCheckDrawable(View view, boolean checked) {

		view.setBackgroundResource(checked ? android.R.drawable.checkbox_on_background
				: android.R.drawable.checkbox_off_background);

        // Tells the attached list that the data changed, so it redraws its rows.
        notifyDataSetChanged();

		view.invalidate();
	}

	protected void setViewBackground(View view, int resid) {

		// The padding is saved first because setting a background can replace it with the
		// drawable's own padding. It is restored after the background is set.
		int padding_left = view.getPaddingLeft();
		int padding_top = view.getPaddingTop();
		int padding_right = view.getPaddingRight();
		int padding_bottom = view.getPaddingBottom();

		view.setBackgroundResource(resid);

		view.setPadding(padding_left, padding_top, padding_right, padding_bottom);
	}

	protected void setViewBackgroundDrawable(View view, byte[] image) {

		int padding_left = view.getPaddingLeft();
		int padding_top = view.getPaddingTop();
		int padding_right = view.getPaddingRight();
		int padding_bottom = view.getPaddingBottom();

		// The bytes are decoded through AbstResourceListAdapter's loader, capped at its
		// thumbnailMaxSize.
		view.setBackgroundDrawable(new BitmapDrawable(null,
				AbstResourceListAdapter.loadSavedSizeBitmap(AbstResourceListAdapter.thumbnailMaxSize,
						image)));

		view.setPadding(padding_left, padding_top, padding_right, padding_bottom);
	}
}
