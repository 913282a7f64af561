/*
 * Hosts a preference screen for a single path taken from the "path" extra or from saved state. The
 * fragment is built through the overridable newFragment, so a subclass can swap the screen while
 * keeping the lifecycle. As in the viewer activities, onPause arms passcodeFlag, and the passcode
 * override hides the content only on resumes after a pause.
 */
package jp.prisalio.sakurapocket.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.activity.base.AbstActivity;
import jp.prisalio.sakurapocket.fragment.base.AbstFragment;
import jp.prisalio.sakurapocket.fragment.server.WebpubPreferenceFragment;
import jp.prisalio.sakurapocket.pref.AppPreferences;

/**
 * WebpubActivityクラス
 */
public class WebpubActivity extends AbstActivity {
	/** インデックス */
	private int index = -1;
	/** ユーザー名 */
	private String user = null;
	/** パスワード */
	private String password = null;
	/** プロキシユーザー名 */
	private String proxyUser = null;
	/** プロキシーパスワード */
	private String proxyPassword = null;
	/** パス */
	private String path = null;
	/* (非 Javadoc)
	 * @see jp.prisalio.sakurapocket.activity.base.AbstActivity#getLayoutId()
	 */
	@Override
	public int getLayoutId() {
		int ret = R.layout.activity_viewfile;
		if (Build.VERSION.SDK_INT < 35) {
			ret = R.layout.activity_viewfile_before34;
		}
		return ret;
	}
	/** パスコードフラグ */
	private boolean passcodeFlag = false;
	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = this.getIntent();
		if (intent != null) {
			intent.getAction();
			// The path is read for any action and may be null if the extra is absent.
			this.path = intent.getStringExtra("path");
		}
		// Saved state wins over the intent, so recreation keeps the same path.
		if (savedInstanceState != null) {
			this.path = savedInstanceState.getString("path");
		}
		// Being false on creation makes the first resume skip the passcode screen.
		passcodeFlag = false;
	}
	/* (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		// Clearing noLock first lets AbstActivity.onResume set locking when returning from a stop.
		this.setNoLock(false);
		super.onResume();
		synchronized(this) {
			Fragment fragment = this.findFragmentById(R.id.fragment_container);
			// The restored fragment is reused after recreation; a new one is made only for an
			// empty container.
			if (fragment == null) {
				this.startFragment(newFragment(path), false);
			}
		}
	}
	/**
	 * パスの画面のフラグメントを作成します。
	 * @param path パス
	 * @return フラグメント
	 */
	protected AbstFragment newFragment(String path) {
		// Subclasses override this to show a different screen for the same path.
		return WebpubPreferenceFragment.newInstance(path);
	}
	/* (非 Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Marks that the activity was paused, so the next resume after a stop asks for the
		// passcode.
		ScrollActivity.passcodeFlag = false;
		this.passcodeFlag = true;
	}
	/* (非 Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("path", this.path);
	}
	/* (非 Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	/* (非 Javadoc)
	 * @see jp.prisalio.sakurapocket.activity.base.AbstActivity#startPasscodeInputFragment()
	 */
	@Override
	public void startPasscodeInputFragment() {
		// Hiding the container keeps the preferences invisible while the passcode fragment is on
		// top.
		if (AppPreferences.isPasscodeInputNeeded(this) && passcodeFlag) {
			View v = this.findViewById(R.id.fragment_container);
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
		// The base class removes the passcode fragment first; the content returns only when no
		// passcode input is needed.
		if (!AppPreferences.isPasscodeInputNeeded(this)) {
			View v = this.findViewById(R.id.fragment_container);
			if (v != null) {
				v.setVisibility(View.VISIBLE);
			}
		}
	}
	/* (非 Javadoc)
	 * @see jp.prisalio.sakurapocket.activity.base.AbstActivity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
