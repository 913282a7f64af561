package jp.prisalio.sakurapocket.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.activity.base.AbstActivity;
import jp.prisalio.sakurapocket.fragment.server.DeliveryPreferenceFragment;
import jp.prisalio.sakurapocket.pref.AppPreferences;

/**
 * DeliveryFolderActivityクラス
 * <p>
 * インテントの"path"で指定された受け取りフォルダの設定画面(DeliveryPreferenceFragment)を表示します。
 */
public class DeliveryFolderActivity extends AbstActivity {
	/** パス */
	private String path = null;
	/* (非 Javadoc)
	 * @see jp.prisalio.sakurapocket.activity.base.AbstActivity#getLayoutId()
	 */
	@Override
	public int getLayoutId() {
		return R.layout.activity_single;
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
			this.path = intent.getStringExtra("path");
		}
		if (savedInstanceState != null) {
			this.path = savedInstanceState.getString("path");
		}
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
			Fragment fragment = this.findFragmentById(R.id.fragment_container);
			if (fragment == null) {
				this.startFragment(DeliveryPreferenceFragment.newInstance(path), false);
			}
		}
	}
	/* (非 Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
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
	 * @see jp.prisalio.sakurapocket.activity.base.AbstActivity#startPasscodeInputFragment()
	 */
	@Override
	public void startPasscodeInputFragment() {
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
		if (!AppPreferences.isPasscodeInputNeeded(this)) {
			View v = this.findViewById(R.id.fragment_container);
			if (v != null) {
				v.setVisibility(View.VISIBLE);
			}
		}
	}
}
