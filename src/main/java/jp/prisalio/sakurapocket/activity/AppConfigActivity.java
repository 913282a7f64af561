/*
 * Shows the app settings fragment full screen and decides when coming back to it must ask for the
 * passcode. passcodeFlag is false after onCreate, becomes true in onPause and is cleared again
 * when the tour screen returns. A passcode is therefore asked for only when the screen was left
 * for something other than the tour and the preference requires one. While it is asked for, the
 * settings container is hidden; it is shown again once no passcode input is needed.
 */
package jp.prisalio.sakurapocket.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.activity.base.AbstActivity;
import jp.prisalio.sakurapocket.fragment.config.AppPreferenceManageFragment;
import jp.prisalio.sakurapocket.pref.AppPreferences;

/**
 * AppConfigActivityクラス
 * <p>
 * アプリ設定画面(AppPreferenceManageFragment)を表示します。
 */
public class AppConfigActivity extends AbstActivity {
	/** パスコードフラグ */
	private boolean passcodeFlag = false;
	/* (非 Javadoc)
	 * @see jp.prisalio.sakurapocket.activity.base.AbstActivity#getLayoutId()
	 */
	@Override
	public int getLayoutId() {
		return R.layout.activity_single;
	}
	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reset on every creation, so the first display of this screen never asks for the
		// passcode.
		passcodeFlag = false;
	}
	/* (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		this.setNoLock(false);
		super.onResume();
		synchronized(this) {
			// Adds the settings fragment only when the container is empty, so a fragment restored
			// after recreation is not duplicated.
			Fragment fragment = this.findFragmentById(R.id.fragment_container);
			if (fragment == null) {
				this.startFragment(AppPreferenceManageFragment.newInstance(), false);
			}
		}
	}
	/* (非 Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Clearing ScrollActivity's static flag keeps the main screen from asking for the passcode
		// when the user goes back to it from here.
		ScrollActivity.passcodeFlag = false;
		this.passcodeFlag = true;
	}
	/* (非 Javadoc)
	 * @see jp.prisalio.sakurapocket.activity.base.AbstActivity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 操作方法の画面から戻った場合はパスコードを求めない
		if (requestCode == REQUEST_WITH_NO_LOCK) {
			this.passcodeFlag = false;
		}
	}
	/* (非 Javadoc)
	 * @see jp.prisalio.sakurapocket.activity.base.AbstActivity#startPasscodeInputFragment()
	 */
	@Override
	public void startPasscodeInputFragment() {
		// Both conditions must hold: the preferences require a passcode, and this screen was
		// paused since creation without the tour returning afterwards.
		if (AppPreferences.isPasscodeInputNeeded(this) && passcodeFlag) {
			View v = this.findViewById(R.id.fragment_container);
			if (v != null) {
				// Hidden so the settings are not visible behind the passcode input.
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
		// The container stays hidden while the preferences still require passcode input.
		if (!AppPreferences.isPasscodeInputNeeded(this)) {
			View v = this.findViewById(R.id.fragment_container);
			if (v != null) {
				v.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * 操作方法（ツアー）画面を開きます。
	 */
	public void startTourActivity() {
		Intent intent = new Intent(this, TourActivity.class);
		intent.setAction(ACTION_NO_LOCK);
		// REQUEST_WITH_NO_LOCK is the code onActivityResult checks to clear passcodeFlag when the
		// tour returns.
		this.startActivityForResult(intent, REQUEST_WITH_NO_LOCK);
	}
}
