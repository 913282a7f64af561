package jp.prisalio.sakurapocket.activity.base;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.activity.ScrollActivity;
import jp.prisalio.sakurapocket.fragment.PasscodeInputFragment;
import jp.prisalio.sakurapocket.fragment.base.AbstFragment;
import jp.prisalio.sakurapocket.fragment.event.FragmentEvent;
import jp.prisalio.sakurapocket.fragment.event.FragmentEventListener;
import jp.prisalio.sakurapocket.fragment.event.OptionsItemListener;
import jp.prisalio.sakurapocket.fragment.server.SelectProcessFragment;
import jp.prisalio.sakurapocket.pref.AppPreferences;
import jp.prisalio.sakurapocket.select.fragment.SelectPasscodeInputFragment;
import jp.prisalio.sakurapocket.util.consts.AppConstants;
import jp.prisalio.sakurapocket.widget.layout.FragmentMenu;

/**
 * AbstActivityクラス
 */
public abstract class AbstActivity extends FragmentActivity implements AppConstants, FragmentEventListener, OptionsItemListener {
	/** ロックしないフラグ */
	protected boolean noLock = false;
	/** 再開フラグ */
	protected boolean resumeFlg = false;
	/**
	 * 再開フラグを設定します。
	 * @param resumeFlg 再開フラグ
	 */
	public void setResumeFlg(boolean resumeFlg) {
		this.resumeFlg = resumeFlg;
	}
	/**
	 * ロックしないフラグを取得します。
	 * @return ロックしないフラグ
	 */
	public boolean isNoLock() {
		return noLock;
	}
	/**
	 * ロックしないフラグを設定します。
	 * @param noLock ロックしないフラグ
	 */
	public void setNoLock(boolean noLock) {
		this.noLock = noLock;
	}
	/**
	 * ロックしないフラグを取得して、フラグをfalseに設定します。
	 * @return ロックしないフラグ
	 */
	public boolean consumeNoLock() {
		// The flag is returned and reset in one step, so a no-lock request covers at most one
		// resume.
		boolean b = this.isNoLock();
		this.setNoLock(false);
		return b;
	}
	/** レイアウトIDを取得します。
	 * @return レイアウトID
	 */
	public abstract int getLayoutId();
	/* （非 Javadoc）
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs inside super.onCreate of the subclasses, so getLayoutId must not depend on
		// fields they set afterwards.
		this.setContentView(this.getLayoutId());
	}
	/* （非 Javadoc）
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	/* （非 Javadoc）
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		menu = null;
		super.onDestroy();
	}
	/** 共通メニュー */
	protected Menu menu;
	/* （非 Javadoc）
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		this.menu = menu;
		return true;
	}
	/* (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The lock check runs once per start. onStop clears resumeFlg, so a pause and resume
		// without a stop does not lock again.
		if (!this.resumeFlg) {
			this.resumeFlg = true;
			// Locking is switched on unless this resume was marked no-lock. The flag is then
			// consumed, so the next start locks.
			if (!this.isNoLock()) {
				AppPreferences.setLocking(getApplicationContext(), true);
			}
			this.consumeNoLock();
			this.startPasscodeInputFragment();
		}
		// The static flag is cleared by the first activity that resumes. Every activity except
		// ScrollActivity finishes itself.
		if (SelectPasscodeInputFragment.deleteAllFlag) {
			SelectPasscodeInputFragment.deleteAllFlag = false;
			if (!(this instanceof ScrollActivity))
				this.finish();
		}
	}
	/* (非 Javadoc)
	 * @see androidx.fragment.app.FragmentActivity#onStop()
	 */
	@Override
	protected void onStop() {
		this.resumeFlg = false;
		super.onStop();
	}
	/* (非 Javadoc)
	 * @see androidx.fragment.app.FragmentActivity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}
	/* (非 Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		// Disabled items are reported as unhandled and never reach the fragment.
		if (!item.isEnabled()) {
			return ret;
		}
		int id = item.getItemId();
		// These actions belong to the current content fragment, and every other item goes to the
		// framework.
		if (id == R.id.action_go_parent
				|| id == R.id.action_reload
				|| id == R.id.action_menu
				|| id == R.id.action_edit_right
				|| id == R.id.action_exec
				|| id == R.id.action_back
				|| id == R.id.action_clear
				|| id == R.id.action_cancel
				|| id == R.id.action_publish
				) {
			Fragment fragment = this.findFragmentById(R.id.fragment_container);
			if (fragment instanceof AbstFragment) {
				ret = ((AbstFragment)fragment).onOptionsItemSelected(item);
			}
		}else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
	/* (非 Javadoc)
	 * @see jp.prisalio.sakurapocket.fragment.event.FragmentEventListener#onFragmentEvent(jp.prisalio.sakurapocket.fragment.event.FragmentEvent)
	 */
	@Override
	public boolean onFragmentEvent(FragmentEvent fragmentEvent) {
		boolean ret = false;
		fragmentEvent.getSource();
		int ev = fragmentEvent.getEventType();
		Intent intent = fragmentEvent.getEventData();
		switch(ev) {
			// パスコード入力完了
			case 268435460:
				this.onInputPasscode();
				ret = true;
				break;
			// プロセス選択
			case 536870921:
				// The "public_address" extra becomes the source digest for the process selection
				// screen.
				String sourceDigest = intent.getStringExtra("public_address");
				this.startSelectProcessFragment(sourceDigest);
				ret = true;
				break;
		}
		return ret;
	}
	/**
	 * パスコード入力後の処理をします。
	 */
	protected void onInputPasscode() {
		AppPreferences.setLocking(this, false);
		this.consumeNoLock();
		FragmentTransaction trans = this.beginTrans();
		// パスコード入力フラグメントをクローズする
		Fragment f = this.findFragmentById(R.id.passcode_fragment_container);
		if (f != null) {
			trans.remove(f);
		}
		trans.commit();
		this.setPasscodeFragmentContainerVisible(false);
	}
	/**
	 * FragmentManagerを取得します。
	 * @return FragmentManager
	 */
	public FragmentManager getManager() {
		return this.getSupportFragmentManager();
	}
	/**
	 * FragmentTransactionを開始します。
	 * @return FragmentTransaction
	 */
	public FragmentTransaction beginTrans() {
		return this.getManager().beginTransaction();
	}
	/**
	 * 指定したIDのフラグメントを取得します。
	 * @param id ID
	 * @return フラグメント
	 */
	public Fragment findFragmentById(int id) {
		return this.getManager().findFragmentById(id);
	}
	/**
	 * 指定したフラグメントを標準コンテナー上でアクティブ化します。
	 * @param fragment フラグメント
	 */
	public void startFragment(AbstFragment fragment) {
		startFragment(fragment, R.id.fragment_container);
	}
	/**
	 * 指定したフラグメントを標準コンテナー上でアクティブ化します。
	 * @param fragment フラグメント
	 * @param isBackParent バック切り替えフラグ
	 */
	public void startFragment(AbstFragment fragment, boolean isBackParent) {
		startFragment(fragment, R.id.fragment_container, isBackParent);
	}
	/**
	 * 指定したフラグメントを指定したコンテナー上でアクティブ化します。
	 * @param fragment フラグメント
	 * @param containerId コンテナーID
	 */
	public void startFragment(AbstFragment fragment, int containerId) {
		startFragment(fragment, containerId, true);
	}
	/**
	 * 指定したフラグメントを指定したコンテナー上でアクティブ化します。
	 * @param fragment フラグメント
	 * @param containerId コンテナーID
	 * @param isBackParent バック切り替えフラグ
	 */
	public void startFragment(AbstFragment fragment
			, int containerId, boolean isBackParent) {
		FragmentTransaction trans = this.beginTrans();
		// The listener is set before the commit, so events raised while the fragment starts reach
		// this activity.
		fragment.setFragmentEventListener(this);
		// An empty container always gets a plain add with no back stack entry, whatever
		// isBackParent says.
		if (this.findFragmentById(containerId) == null) {
			trans.add(containerId, fragment);
			trans.commit();
			this.getManager().executePendingTransactions();
		}else{
			trans.replace(containerId, fragment);
			if(isBackParent) {
				trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				// Back stack entries are named by the current count, e.g. "0" for the first push.
				trans.addToBackStack(Integer.toString(this.getBackStackCount()));
			}
			trans.commit();
			// Running the pending work at once makes the new fragment visible to findFragmentById
			// on the next line of any caller.
			this.getManager().executePendingTransactions();
		}
	}
	/**
	 * BackStackエントリ数を取得します。
	 * @return BackStackエントリ数
	 */
	public int getBackStackCount() {
		return this.getManager().getBackStackEntryCount();
	}
	/**
	 * BackStackを一つ戻します。
	 */
	public void popBackStack() {
		this.getManager().popBackStackImmediate();
	}
	/**
	 * 指定タグのフラグメントを取得します。
	 * @param tag タグ
	 * @return フラグメント
	 */
	public Fragment findFragmentByTag(String tag) {
		return this.getManager().findFragmentByTag(tag);
	}
	/**
	 * 指定したフラグメントダイアログを表示します。
	 * @param dialogFragment フラグメントダイアログ
	 * @param tag タグ
	 */
	public void showDialog(DialogFragment dialogFragment, String tag) {
		FragmentTransaction trans = this.beginTrans();
		Fragment prev = this.findFragmentByTag(tag);
		if (prev != null) {
			trans.remove(prev);
		}
		trans.addToBackStack(null);
		dialogFragment.show(this.getManager(), tag);
	}
	/* (非 Javadoc)
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;
		Fragment f = this.findFragmentById(R.id.fragment_container);
		// The fragment sees keys first. The framework sees only keys the fragment did not consume,
		// and the result returned is the fragment's.
		if (f instanceof AbstFragment) {
			ret = ((AbstFragment)f).dispatchKeyEvent(event);
		}
		if (!ret) {
			super.dispatchKeyEvent(event);
		}
		return ret;
	}
	/**
	 * アクションバーを取得します。
	 * @return アクションバー
	 */
	public ActionBar getBar() {
		return this.getActionBar();
	}
	/* (非 Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Back is swallowed while the passcode fragment is present.
		if (getManager().findFragmentById(R.id.passcode_fragment_container) != null) {
			// パスコード入力中は何もしない
		}else {
			Fragment fragmentById = getManager().findFragmentById(R.id.fragment_container);
			if (fragmentById instanceof AbstFragment) {
				AbstFragment fragment = (AbstFragment)fragmentById;
				// A fragment that cannot be destroyed handles back itself instead of being popped.
				if (fragment.canDestroy()) {
					super.onBackPressed();
				}else {
					fragment.onBackPressed();
				}
			}else{
				super.onBackPressed();
			}
		}
	}
	/**
	 * 指定したIDのメニューアイテムを取得します。
	 * @param id ID
	 * @return メニューアイテム
	 */
	protected MenuItem findMenuItem(int id) {
		MenuItem ret = null;
		if (menu != null) {
			ret = menu.findItem(id);
		}
		return ret;
	}
	/**
	 * 指定したIDのメニューアイテムの表示、非表示を設定します。
	 * @param id ID
	 * @param visible 表示、非表示
	 */
	public void setMenuItemVisible(int id, boolean visible) {
		// A text or icon id of -1 means that property is left unchanged.
		setMenuItem(id, visible, -1, -1);
	}
	/**
	 * 指定したIDのメニューアイテムの有効、無効を設定します。
	 * @param id ID
	 * @param enabled 有効、無効
	 */
	public void setMenuItemEnabled(int id, boolean enabled) {
		setMenuItem(id, null, enabled, -1, -1);
	}
	/**
	 * 指定したIDのメニューアイテムのテキストを設定します。
	 * @param id ID
	 * @param resId テキストのID
	 */
	public void setMenuItemText(int id, int resId) {
		setMenuItem(id, null, resId, -1);
	}
	/**
	 * 指定したIDのメニューアイテムのアイコンを設定します。
	 * @param id ID
	 * @param resId アイコンのID
	 */
	public void setMenuItemIcon(int id, int resId) {
		setMenuItem(id, null, -1, resId);
	}
	/**
	 * 指定したIDのメニューアイテムの表示、非表示、テキストを設定します。
	 * @param id ID
	 * @param visible 表示、非表示
	 * @param resId テキストのID
	 */
	public void setMenuItem(int id, Boolean visible, int resId) {
		// A null icon leaves the current icon in place.
		setMenuItem(id, visible, getString(resId), null);
	}
	/**
	 * 指定したIDのメニューアイテムの表示、非表示、テキスト、アイコンを設定します。
	 * @param id ID
	 * @param visible 表示、非表示
	 * @param textResId テキストID
	 * @param iconResId アイコンID
	 */
	public void setMenuItem(int id, Boolean visible, int textResId, int iconResId) {
		setMenuItem(id, visible, null, textResId, iconResId);
	}
	/**
	 * 指定したIDのメニューアイテムの表示、非表示、有効、無効、テキスト、アイコンを設定します。
	 * @param id ID
	 * @param visible 表示、非表示
	 * @param enabled 有効、無効
	 * @param textResId テキストID
	 * @param iconResId アイコンID
	 */
	public void setMenuItem(int id, Boolean visible, Boolean enabled
			, int textResId, int iconResId) {
		// A negative id means that property is left unchanged. Otherwise the resource is loaded
		// here.
		setMenuItem(id, visible, enabled
				, textResId >= 0 ? getString(textResId) : null
				, iconResId >= 0 ? getResources().getDrawable(iconResId) : null);
	}
	/**
	 * 指定したIDのメニューアイテムの表示、非表示、テキスト、アイコンを設定します。
	 * @param id ID
	 * @param visible 表示、非表示
	 * @param title テキスト
	 * @param icon アイコン
	 */
	public void setMenuItem(int id, Boolean visible, CharSequence title, Drawable icon) {
		setMenuItem(id, visible, null, title, icon);
	}
	/**
	 * 指定したIDのメニューアイテムの表示、非表示、有効、無効、テキスト、アイコンを設定します。
	 * @param id ID
	 * @param visible 表示、非表示
	 * @param enabled 有効、無効
	 * @param title テキスト
	 * @param icon アイコン
	 */
	public void setMenuItem(int id, Boolean visible, Boolean enabled
			, CharSequence title, Drawable icon) {
		// Null arguments leave their property untouched. Nothing happens before the options menu
		// has been created.
		MenuItem item = findMenuItem(id);
		if (item != null) {
			if (visible != null) {
				item.setVisible(visible);
			}
			if (enabled != null) {
				item.setEnabled(enabled);
			}
			if (title != null) {
				item.setTitle(title);
			}
			if (icon != null) {
				item.setIcon(icon);
			}
		}
	}
	/* (非 Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An "exit_prosess" extra is passed on to this activity's caller before finishing, so a
		// chain of activities unwinds one result at a time.
		if (data != null && data.hasExtra("exit_prosess")) {
			setResult(resultCode, data);
			this.finish();
		}
	}
	/**
	 * パスコード入力フラグメントを表示、非表示にします。
	 * @param visible 表示、非表示
	 */
	public void setPasscodeFragmentContainerVisible(boolean visible) {
		View v = this.findViewById(R.id.passcode_fragment_container);
		if (v != null) {
			if (visible) {
				v.setVisibility(View.VISIBLE);
			}else{
				v.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * パスコード入力フラグメントをアクティブ化します。
	 */
	public void startPasscodeInputFragment() {
		// Without a passcode requirement, or on a no-lock resume, the activity is unlocked
		// directly through onInputPasscode.
		if (AppPreferences.isPasscodeInputNeeded(this) && !this.isNoLock()) {
			this.setPasscodeFragmentContainerVisible(true);
			// An existing passcode fragment is reused rather than stacked.
			if (this.findFragmentById(R.id.passcode_fragment_container) == null) {
				this.startFragment(PasscodeInputFragment.newInstance(8), R.id.passcode_fragment_container);
			}
		}else{
			this.onInputPasscode();
		}
	}
	/**
	 * プロセス選択フラグメントを開始します。
	 * @param sourceDigest 公開アドレス
	 */
	private void startSelectProcessFragment(String sourceDigest) {
		this.startFragment(SelectProcessFragment.newInstance(this.getApplicationContext(), sourceDigest));
	}
	@Override
	public boolean onFragmentMenuItemSelected(FragmentMenu menu, View view) {
		return false;
	}
}
