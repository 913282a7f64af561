/*
 * Holds a list of fragments for a ViewPager, appended with addItem and served by position. In
 * two-page mode each page takes half the pager width so that two fit side by side. After onDestroy
 * the list is null, so no other method may be called.
 */
package jp.prisalio.sakurapocket.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class FragmentActivityPagerAdapter extends FragmentPagerAdapter {

	protected Context context;
	protected ArrayList<Fragment> itemList;
	protected boolean twoPage = false;

	public FragmentActivityPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		// Keeps the application context so the adapter does not hold the activity alive.
		this.context = context.getApplicationContext();
		this.itemList = new ArrayList<Fragment>();
	}

	/**
	 * ２ページ分の表示フラグを設定します。
	 * @param twoPage ２ページ分表示する場合true
	 * @see #isTwoPage()
	 */
	public void setTwoPage(boolean twoPage) {
		this.twoPage = twoPage;
		// Notifying makes the pager lay out its pages again with the new width.
		notifyDataSetChanged();
	}
	
	/**
	 * ２ページ分表示しているかを返します。
	 * @return ２ページ分表示している場合true
	 * @see #setTwoPage(boolean)
	 */
	public boolean isTwoPage() {
		return this.twoPage;
	}
	
	@Override
	public Fragment getItem(int idx) {
		// Positions past the end yield null instead of throwing.
		return itemList.size() > idx ? itemList.get(idx) : null;
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public float getPageWidth(int position) {
		return isTwoPage() ? 0.5F : 1F; 
	}

	public void addItem(Fragment fragment) {
		itemList.add(fragment);
	}

	public void onDestroy() {
		itemList.clear();
		itemList = null;
		context = null;
	}
}
