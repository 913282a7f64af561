/*
 * Marks the tour as viewed on creation and shows its pages in a ViewPager backed by a
 * FragmentActivityPagerAdapter holding PAGE_COUNT SeparatorFragment pages. passcodeFlag is false
 * after onCreate and set true by onPause, so startPasscodeInputFragment asks for the passcode only
 * after the activity has been paused and the preferences require it. While it asks, the pager is
 * hidden, and onInputPasscode shows it again once no further input is needed.
 */
package jp.prisalio.sakurapocket.activity;

import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.activity.base.AbstActivity;
import jp.prisalio.sakurapocket.adapter.FragmentActivityPagerAdapter;
import jp.prisalio.sakurapocket.fragment.separator.SeparatorFragment;
import jp.prisalio.sakurapocket.pref.AppPreferences;

/**
 * TourActivityクラス
 * <p>
 * 操作方法（ツアー）のページをページャーで表示します。
 */
public class TourActivity extends AbstActivity {
	/** ページ数 */
	private static final int PAGE_COUNT = 1;
	/** パスコードフラグ */
	private boolean passcodeFlag = false;
	/* (非 Javadoc)
	 * @see jp.prisalio.sakurapocket.activity.base.AbstActivity#getLayoutId()
	 */
	@Override
	public int getLayoutId() {
		return R.layout.activity_tour;
	}
	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 表示済みにする
		AppPreferences.setTourViewed(this, 1);
		FragmentActivityPagerAdapter adapter = new FragmentActivityPagerAdapter(this.getSupportFragmentManager(), this);
		// One pass per page, so with PAGE_COUNT 1 the pager has a single page.
		for (int i = 0; i < PAGE_COUNT; i++) {
			adapter.addItem(SeparatorFragment.newInstance());
		}
		ViewPager pager = (ViewPager) this.findViewById(R.id.tour_pager);
		pager.setAdapter(adapter);
		// Starting with false keeps startPasscodeInputFragment from prompting before the first
		// onPause.
		passcodeFlag = false;
	}
	/* (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		this.setNoLock(false);
		super.onResume();
	}
	/* (非 Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// The shared static flag of ScrollActivity is cleared, while this activity's own flag is
		// set.
		ScrollActivity.passcodeFlag = false;
		this.passcodeFlag = true;
	}
	/* (非 Javadoc)
	 * @see jp.prisalio.sakurapocket.activity.base.AbstActivity#startPasscodeInputFragment()
	 */
	@Override
	public void startPasscodeInputFragment() {
		if (AppPreferences.isPasscodeInputNeeded(this) && passcodeFlag) {
			View v = this.findViewById(R.id.tour_pager);
			if (v != null) {
				v.setVisibility(View.INVISIBLE);
			}
			super.startPasscodeInputFragment();
		}
	}
	/* (非 Javadoc)
	 * @see jp.prisalio.sakurapocket.activity.base.AbstActivity#onInputPasscode()
	 */
	@Override
	protected void onInputPasscode() {
		super.onInputPasscode();
		// If input is still needed, the pager stays invisible.
		if (!AppPreferences.isPasscodeInputNeeded(this)) {
			View v = this.findViewById(R.id.tour_pager);
			if (v != null) {
				v.setVisibility(View.VISIBLE);
			}
		}
	}
}
