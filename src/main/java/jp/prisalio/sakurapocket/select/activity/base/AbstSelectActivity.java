/*
 * Base screen for the select flow that hosts fragments in one content container and covers it with
 * a passcode overlay in a second container. On every resume it asks the subclass whether a
 * passcode is needed. If one is needed it shows the overlay and adds the passcode fragment;
 * otherwise it runs the unlock path at once. The passcode fragment reports completion through
 * onFragmentEvent, which reaches the same unlock path. Back presses do nothing while the overlay
 * fragment exists.
 */
package jp.prisalio.sakurapocket.select.activity.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.pref.AppPreferences;
import jp.prisalio.sakurapocket.select.fragment.SelectPasscodeInputFragment;
import jp.prisalio.sakurapocket.select.fragment.base.AbstSelectFragment;
import jp.prisalio.sakurapocket.select.fragment.event.SelectFragmentEvent;
import jp.prisalio.sakurapocket.select.fragment.event.SelectFragmentEventListener;
import jp.prisalio.sakurapocket.util.consts.AppConstants;

public abstract class AbstSelectActivity extends FragmentActivity implements AppConstants, SelectFragmentEventListener {
	/**
	 * One-shot flag: consumeNoLock returns it and resets it to false, and every run of the unlock
	 * path consumes it.
	 */
	protected boolean noLock = false;
	
	public boolean isNoLock() {
		return noLock;
	}

	public void setNoLock(boolean noLock) {
		this.noLock = noLock;
	}

	/** 
	 * レイアウトIDを返します。
	 * @return レイアウトID
	 */
	public abstract int getLayoutId();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	      super.onSaveInstanceState(outState);
	}
	
	/**
	 * The check runs on every resume, not only on create, so coming back to the screen shows the
	 * overlay again whenever the subclass says a passcode is needed.
	 */
	@Override
	public void onResume() {
		super.onResume();

		startPasscodeInputFragment();
	}


	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	
	public FragmentManager getManager() {
		return getSupportFragmentManager();
	}

	public FragmentTransaction beginTrans() {
		return getManager().beginTransaction();
	}
	
	public Fragment findFragmentById(int containerId) {
		return getManager().findFragmentById(containerId);
	}

	public void startFragment(AbstSelectFragment fragment) {
		startFragment(fragment, R.id.fragment_container);
	}
	
	public void startFragment(AbstSelectFragment fragment, boolean addToBackStack) {
		startFragment(fragment, R.id.fragment_container, addToBackStack);
	}
	
	public void startFragment(AbstSelectFragment fragment, int containerId) {
		startFragment(fragment, containerId, true);
	}
	
	/**
	 * An empty container gets a plain add that never goes on the back stack, whatever
	 * addToBackStack says. An occupied container is replaced, and only then is a back stack entry
	 * recorded. Both paths run executePendingTransactions, so a findFragmentById right after this
	 * call already sees the new fragment.
	 */
	public void startFragment(AbstSelectFragment fragment, int containerId, boolean addToBackStack) {
		Fragment currentFragment;
		FragmentTransaction trans;

		trans = beginTrans();
		currentFragment = findFragmentById(containerId);
		
		if(currentFragment == null) {
			trans.add(containerId, fragment); //最初のフラグメントを追加する
			trans.commit();

			// トランザクションを即実行して追加する。
			getManager().executePendingTransactions();
		}
		else {
			trans.replace(containerId, fragment);
			
			if(addToBackStack) {
				trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				// The entry is named after the depth before the push, so the first pushed entry is
				// "0" and the next is "1".
				trans.addToBackStack(Integer.toString(getBackStackCount()));
			}
			
			trans.commit();
			getManager().executePendingTransactions();
		}
	}

	public int getBackStackCount() {
		return getManager().getBackStackEntryCount();
	}
	
	public void popBackStack() {
		getManager().popBackStackImmediate();
	}

	public Fragment findFragmentByTag(String tag) {
		return getManager().findFragmentByTag(tag);
	}

	
	@Override
	public void onBackPressed() {
		Fragment pcPasscodeFrg;
		Fragment currentFrg;
		
		// パスコード入力画面に切り替えて暗証番号を入力しなければバックキーで画面遷移させないようにしています。
		pcPasscodeFrg = getManager().findFragmentById(R.id.passcode_fragment_container);
		if(pcPasscodeFrg != null) {
			// パスコード入力フラグメントが表示されている場合に戻る処理は実施しない。
			return;
		}
		
		
		// With no overlay fragment, a select fragment decides: if canDestroy is true the default
		// back handling runs, otherwise the fragment handles back itself. Any other fragment, or
		// an empty container, gets the default.
		currentFrg = getManager().findFragmentById(R.id.fragment_container);
		if(currentFrg instanceof AbstSelectFragment) {
			AbstSelectFragment selectFrg = (AbstSelectFragment)currentFrg;
			if(selectFrg.canDestroy()) {
				super.onBackPressed();
			}
			else {
				selectFrg.onBackPressed();
			}
		}
		else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Only the one event type below is handled and answered with true; every other type returns
	 * false.
	 */
	@Override
	public boolean onFragmentEvent(SelectFragmentEvent frgEvent) {
		boolean result = false;
		
		frgEvent.getSource(); // イベント発生元
		int type = frgEvent.getEventType(); // イベントタイプ
		frgEvent.getEventData(); // フラグメントごとに独自のデータ
		
		switch(type) {
		case 268435464: // パスコード入力完了
			onInputPasscode();
			result = true;
			break;
		}
		
		return result;
	}
	
	public void startPasscodeInputFragment() {
		if(isPasscodeInputNeeded(this)) {
			// パスコード入力フラグメントの表示が必要な場合
			// パスコード入力画面を表示します。必要なければ何もせず終了します。
			SelectPasscodeInputFragment.isPasscodeShown = true;
			setPasscodeFragmentContainerVisible(true);
			// The fragment is added only when the overlay container is empty, so repeated resumes
			// never stack copies. Because the container is empty, startFragment takes its add
			// path, and no back stack entry is made even though this overload asks for one.
			if(findFragmentById(R.id.passcode_fragment_container) == null) {
				startFragment(SelectPasscodeInputFragment.newInstance(8), R.id.passcode_fragment_container);
			}
		}
		else {
			onInputPasscode();
		}
	}
	
	/**
	 * Does nothing when the layout has no overlay container. GONE is used rather than INVISIBLE,
	 * so a hidden overlay takes no space.
	 */
	public void setPasscodeFragmentContainerVisible(boolean visible) {
		View frameAlllayer = findViewById(R.id.passcode_fragment_container);
		
		if(frameAlllayer != null) {
			if(visible) {
				frameAlllayer.setVisibility(View.VISIBLE);
			}
			else {
				frameAlllayer.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Shared unlock path for a completed passcode and for screens that need none. It clears the
	 * locking preference, consumes noLock, removes any overlay fragment and hides its container.
	 * The removal is committed without executePendingTransactions, so it lands asynchronously
	 * while the container hides at once.
	 */
	protected void onInputPasscode() {
		AppPreferences.setLocking(this, false);
		
		consumeNoLock();
		
		FragmentTransaction trans = beginTrans();
		
		Fragment frg = findFragmentById(R.id.passcode_fragment_container);
		if(frg != null) {
			trans.remove(frg);
		}
		trans.commit();
		
		setPasscodeFragmentContainerVisible(false);
	}
	
	/**
	 * 暗証番号の入力が必要かどうかを返します。
	 * <li>Activity定義ごとに条件が異なります。</li>
	 * 
	 * @param context コンテキスト
	 * @return true=必要、false=不要
	 */
	public abstract boolean isPasscodeInputNeeded(Context context);

	/**
	 * 画面ロックを無視フラグを消費して返します。
	 */
	public boolean consumeNoLock() {
		boolean isNoLock = isNoLock();
		setNoLock(false);
		return isNoLock;
	}
}
