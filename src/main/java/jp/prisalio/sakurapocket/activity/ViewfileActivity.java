/*
 * Shows a local file in a web view fragment. The path comes from a NO_LOCK intent's "path" extra
 * (along with server index and credentials) or from a VIEW intent's data string, and saved state
 * overrides it after recreation. onResume adds the fragment only when the container is empty.
 * onPause arms passcodeFlag, so the passcode screen hides the content only on a resume after a
 * pause and never on first launch.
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
import jp.prisalio.sakurapocket.fragment.WebViewFragment;
import jp.prisalio.sakurapocket.pref.AppPreferences;

/**
 * ViewfileActivityクラス
 */
public class ViewfileActivity extends AbstActivity {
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
		// Devices on SDK 35 or later get activity_viewfile; older ones get the before34 variant.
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
			final String action = intent.getAction();
			// A NO_LOCK launch reports RESULT_OK back to the caller at once, and a missing "index"
			// extra leaves -1.
			if ("jp.prisalio.sakurapocket.action.NO_LOCK".equals(action)) {
				this.setResult(RESULT_OK);
				this.index = intent.getIntExtra("index", -1);
				this.user = intent.getStringExtra("user");
				this.password = intent.getStringExtra("password");
				this.proxyUser = intent.getStringExtra("proxy_user");
				this.proxyPassword = intent.getStringExtra("proxy_password");
				this.path = intent.getStringExtra("path");
			}else if (Intent.ACTION_VIEW.equals(action)) {
				path = intent.getDataString();
			}
		}
		// A restored bundle wins over the intent, so the path shown before recreation is kept.
		if (savedInstanceState != null) {
			this.path = savedInstanceState.getString("path");
		}
		// Keeping this false makes the overridden startPasscodeInputFragment do nothing on the
		// first resume after creation.
		passcodeFlag = false;
	}
	/* (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		// Clearing noLock before super.onResume lets AbstActivity mark the app as locking when it
		// resumes after a stop.
		this.setNoLock(false);
		super.onResume();
		synchronized(this) {
			Fragment fragment = this.findFragmentById(R.id.fragment_container);
			// After recreation the fragment manager restores the old fragment, so this check
			// prevents adding a second one.
			if (fragment == null) {
				this.startFragment(WebViewFragment.newInstance("file://" + this.path), false);
			}
		}
	}
	/* (非 Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// The static ScrollActivity flag is cleared and this activity's own flag is set, so the
		// next resume after onStop asks for the passcode.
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
		// Both the preference and a prior pause are required; the content is set INVISIBLE so it
		// cannot show behind the passcode screen.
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
		// The base class first removes the passcode fragment; the content is revealed only if the
		// preference no longer demands input.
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
