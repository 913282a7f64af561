/*
 * Opens a file reached through a server connection. Based on MIME type and extension, it shows a
 * video fragment, an audio fragment or a web view fragment, each given the server index, user,
 * password and proxy credentials. Path, flags and passcode handling follow the same lifecycle as
 * the local viewer: the path comes from the intent or saved state, and passcodeFlag is set on
 * pause. Configuration changes are forwarded so media fragments can resize. Touches are also fed
 * straight to the web view, and onDestroy closes any progress dialog the web view fragment still
 * shows.
 */
package jp.prisalio.sakurapocket.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.activity.base.AbstActivity;
import jp.prisalio.sakurapocket.fragment.AudioViewFragment;
import jp.prisalio.sakurapocket.fragment.MediaViewFragment;
import jp.prisalio.sakurapocket.fragment.WebViewFragment;
import jp.prisalio.sakurapocket.fragment.base.AbstFragment;
import jp.prisalio.sakurapocket.pref.AppPreferences;
import jp.prisalio.sakurapocket.util.FileUtils;

/**
 * ViewfileServerActivityクラス
 */
public class ViewfileServerActivity extends AbstActivity {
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
			final String action = intent.getAction();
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
		if (savedInstanceState != null) {
			this.path = savedInstanceState.getString("path");
		}
		// Stays false until the first pause, so the passcode override skips the launch resume.
		passcodeFlag = false;
	}
	/* (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		// Clearing noLock before super.onResume lets the base class set the locking preference on
		// a resume after a stop.
		this.setNoLock(false);
		super.onResume();
		synchronized(this) {
			Fragment fragment = this.findFragmentById(R.id.fragment_container);
			// Media routing runs only when no fragment exists yet; a restored fragment is reused
			// as it is.
			if (fragment == null) {
				// The extension is whatever follows the last dot, e.g. "/docs/Movie.MP4" gives
				// "MP4"; path must be non-null here.
				String ext = path.substring(path.lastIndexOf(".")+1, path.length());
				String type = FileUtils.getMimeType(path);
				String arr = "";
				// Dropping the leading slash keeps split from producing an empty first segment; a
				// path without one leaves arr empty, so the builder ends up as just "/".
				if (path.startsWith("/")) {
					arr = path.substring(1, path.length());
				}
				// パスの各要素をURLエンコードする
				String[] spl = arr.split("/");
				StringBuilder builder = new StringBuilder();
				// Each segment is prefixed with "/" and URL-encoded as UTF-8, e.g. "/my
				// dir/a+b.mp4" becomes "/my+dir/a%2Bb.mp4"; trailing empty segments are dropped by
				// split.
				for(int i=0;i<spl.length;i++) {
					builder.append("/");
					try {
						builder.append(URLEncoder.encode(spl[i], "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						// If encoding failed, the slash is already appended but the segment is
						// lost.
						e.printStackTrace();
					}
				}

				// Video needs both a MIME type containing "video" and an all-lower or all-upper
				// mp4/m4v extension, so "Mp4" falls through to the web view.
				if (type != null && type.indexOf("video") != -1
						&& (ext.equals("mp4") || ext.equals("m4v")
						|| ext.equals("MP4") || ext.equals("M4V"))) {
					// Media fragments receive the encoded path, while the web view below gets the
					// raw path.
					this.startFragment(MediaViewFragment.newInstance(index, user, password, this.proxyUser, this.proxyPassword, builder.toString()));
				}else if (type != null && type.indexOf("audio") != -1
						&& (ext.equals("mp3") || ext.equals("wav")
						|| ext.equals("MP3") || ext.equals("WAV"))) {
					this.startFragment(AudioViewFragment.newInstance(index, user, password, this.proxyUser, this.proxyPassword, builder.toString()));
				}else {
					this.startFragment(WebViewFragment.newInstance(index, user, password, this.proxyUser, this.proxyPassword, path), false);
				}
			}
		}
	}
	/* (非 Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Setting the flag here makes the next resume after a stop run the passcode screen.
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
		// Only the two media fragment types resize their view; any other fragment ignores the
		// change.
		AbstFragment fragment = (AbstFragment)this.findFragmentById(R.id.fragment_container);
		if (fragment instanceof MediaViewFragment) {
			((MediaViewFragment) fragment).setVideoSizeOnConfigurationChange();
		}else if (fragment instanceof AudioViewFragment) {
			((AudioViewFragment) fragment).setVideoSizeOnConfigurationChange();
		}
	}
	/* (非 Javadoc)
	 * @see jp.prisalio.sakurapocket.activity.base.AbstActivity#startPasscodeInputFragment()
	 */
	@Override
	public void startPasscodeInputFragment() {
		// The content container is hidden before the passcode fragment is added, so the file never
		// shows behind it.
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
		// The container is shown again only once the preference says no passcode is needed.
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
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Each touch is also passed straight to the web view before normal dispatch, and the
		// result of normal dispatch is returned.
		AbstFragment fragment = (AbstFragment)this.findFragmentById(R.id.fragment_container);
		if (fragment instanceof WebViewFragment) {
			((WebViewFragment)fragment).webView.onTouchEvent(event);
		}
		return super.dispatchTouchEvent(event);
	}
	@Override
	protected void onDestroy() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// An open progress dialog is dismissed before destruction so it does not outlive the
		// activity's window.
		if (fragment instanceof WebViewFragment) {
			WebViewFragment f = (WebViewFragment)fragment;
			ProgressDialog progressDialog = f.getProgressDialog();
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
		super.onDestroy();
	}
}
