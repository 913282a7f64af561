/*
 * Login screen for repository 0. It shows the server name and any saved credentials, checks that a
 * user and password were typed, runs a login task against the folder named after the user and, on
 * success, opens ScrollActivity with those credentials. A proxy authentication failure opens a
 * dialog whose values are fed back into login, so login can run again with them. The static url,
 * backFromFlag and passcodeFlag are shared with other screens: backFromFlag decides at creation
 * whether only the server settings are shown, and passcodeFlag is set in onPause and cleared when
 * an in-app screen returns.
 */
package jp.prisalio.sakurapocket.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.net.HttpURLConnection;

import jp.prisalio.sakurapocket.ProselfApp;
import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.activity.base.AbstActivity;
import jp.prisalio.sakurapocket.fragment.base.AbstFragment;
import jp.prisalio.sakurapocket.fragment.dialog.ProgressDialogFragment;
import jp.prisalio.sakurapocket.fragment.dialog.ProxyAuthInfoInputDialogFragment;
import jp.prisalio.sakurapocket.fragment.dialog.SimpleDialogFragment;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import jp.prisalio.sakurapocket.fragment.event.base.AbstTaskFragmentHandler;
import jp.prisalio.sakurapocket.fragment.server.RepositoryPreferenceFragment;
import jp.prisalio.sakurapocket.pref.AppPreferences;
import jp.prisalio.sakurapocket.pref.RepositoryPreferences;
import jp.prisalio.sakurapocket.synctool.util.excption.FailedProselfLoginException;
import jp.prisalio.sakurapocket.synctool.webdav.FileManager;
import jp.prisalio.sakurapocket.task.DummyLoginTask;
import jp.prisalio.sakurapocket.task.base.AbstProselfTask;
import jp.prisalio.sakurapocket.util.PathUtils;
import jp.prisalio.sakurapocket.util.encryptor.Encryptor;

/**
 * LoginActivityクラス
 * <p>
 * リポジトリ0番のサーバーへのログイン画面です。ログインに成功するとScrollActivityを開きます。
 * サーバー設定(RepositoryPreferenceFragment)もこの画面から開きます。
 */
public class LoginActivity extends AbstActivity {
	/** ログイン情報の保存先 */
	private static final String PREF_SAVE_LOGIN_INFO = "save_login_info";
	/** 保存するパスワードの暗号化キー */
	private static final String PASSWORD_KEY = "ENCRYPTION_KEY_PLACEHOLDER";
	/** ログインするサーバーのURL */
	public static String url = null;
	/** メイン画面（サーバー設定）から開かれたフラグ */
	public static boolean backFromFlag = false;
	/** パスコードフラグ（再開時にパスコードを求める） */
	public static boolean passcodeFlag = true;
	/** サーバー設定を閉じたら戻るフラグ */
	private boolean serverSettingsOnly = false;

	/* (非 Javadoc)
	 * @see jp.prisalio.sakurapocket.activity.base.AbstActivity#getLayoutId()
	 */
	@Override
	public int getLayoutId() {
		return R.layout.activity_login;
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = this.getIntent();
		if (intent != null && ACTION_NO_LOCK.equals(intent.getAction())) {
			// ACTION_NO_LOCK marks a start from another screen of this app, such as
			// ScrollActivity.logout.
			this.setNoLock(true);
		}
		// Copied at creation, so later changes to the static flag do not affect this instance.
		serverSettingsOnly = backFromFlag;
		this.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing null for both proxy values makes login use the saved proxy credentials,
				// if any.
				login(null, null);
			}
		});
		this.findViewById(R.id.login_server_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startServerSettings();
			}
		});
		initView();
		// Only on first creation; on recreation the fragment manager restores any open settings
		// fragment and the tour is not started again.
		if (savedInstanceState == null) {
			if (serverSettingsOnly) {
				startServerSettings();
			} else if (AppPreferences.getTourViewed(this) == 0) {
				// 初回起動時は操作方法を表示する
				Intent tour = new Intent(this, TourActivity.class);
				tour.setAction(ACTION_NO_LOCK);
				// The tour is started for a result so onActivityResult can clear passcodeFlag when
				// it returns.
				this.startActivityForResult(tour, REQUEST_WITH_NO_LOCK);
			}
		}
	}

	/* (非 Javadoc)
	 * @see androidx.fragment.app.FragmentActivity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		ScrollActivity.passcodeFlag = false;
		// Leaving this screen makes the next resume here ask for the passcode, while
		// ScrollActivity's flag is cleared so the main screen does not.
		passcodeFlag = true;
	}

	/* (非 Javadoc)
	 * @see jp.prisalio.sakurapocket.activity.base.AbstActivity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_WITH_NO_LOCK) {
			// アプリ内の画面から戻った場合はパスコードを求めない
			passcodeFlag = false;
			if (resultCode == RESULT_FORCE_LOGOUT) {
				// パスコードの入力失敗で全情報が削除された
				initLoginInfo();
			}
			// Reloads the server name and saved credentials after the other screen closes.
			initView();
		}
	}

	/* (非 Javadoc)
	 * @see jp.prisalio.sakurapocket.activity.base.AbstActivity#startPasscodeInputFragment()
	 */
	@Override
	public void startPasscodeInputFragment() {
		if (passcodeFlag) {
			super.startPasscodeInputFragment();
		} else {
			// Reports the passcode as entered without showing the input, which is how a return
			// from an in-app screen skips it.
			this.onInputPasscode();
		}
	}

	/* (非 Javadoc)
	 * @see jp.prisalio.sakurapocket.activity.base.AbstActivity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		if (this.findFragmentById(R.id.passcode_fragment_container) != null) {
			// パスコード入力中は何もしない
			return;
		}
		Fragment fragment = this.findFragmentById(R.id.fragment_container);
		if (fragment instanceof AbstFragment) {
			AbstFragment f = (AbstFragment) fragment;
			// サーバー設定はここで保存される
			if (f.canDestroy()) {
				if (serverSettingsOnly) {
					// When opened only for server settings, closing them ends this activity
					// instead of showing the login form.
					this.finish();
				} else {
					// Removes the settings fragment and reloads the form, since the server name
					// may have changed.
					this.beginTrans().remove(f).commit();
					initView();
				}
			} else {
				// While the fragment refuses removal, it decides itself what back does.
				f.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * サーバー設定を開きます。
	 */
	private void startServerSettings() {
		// initRepository runs first so repository 0 exists before its settings fragment opens.
		initRepository();
		this.startFragment(RepositoryPreferenceFragment.newInstance(0));
	}

	/**
	 * リポジトリが1件もない場合は、リポジトリ0番を初期値で作成します。
	 */
	private void initRepository() {
		// Example: on a fresh install the count is 0, so repository 0 is created with default
		// values and the count becomes 1; once any repository exists this does nothing.
		if (AppPreferences.getRepositoryCount(this) == 0) {
			RepositoryPreferences.init(this.getApplicationContext(), 0);
			AppPreferences.setRepositoryCount(this, 1);
		}
	}

	/**
	 * サーバー名と保存されたログイン情報を表示します。
	 */
	private void initView() {
		initRepository();
		SharedPreferences repositoryPrefs = RepositoryPreferences.getPrefs(this, 0);
		// Defaults to an empty string here, whereas the application's onCreate leaves url null
		// when nothing is saved.
		url = repositoryPrefs.getString("url", "");
		((TextView) this.findViewById(R.id.login_server_name)).setText(repositoryPrefs.getString("name", ""));

		EditText userText = (EditText) this.findViewById(R.id.login_user);
		EditText passwordText = (EditText) this.findViewById(R.id.login_password);
		CheckBox saveCheck = (CheckBox) this.findViewById(R.id.login_save);
		SharedPreferences prefs = this.getSharedPreferences(PREF_SAVE_LOGIN_INFO, MODE_PRIVATE);
		// Saved login credentials live in their own preferences file, separate from the repository
		// settings.
		boolean isSaveLoginInfo = prefs.getBoolean("isSaveLoginInfo", false);
		if (isSaveLoginInfo) {
			userText.setText(prefs.getString("username", ""));
			try {
				// If decryption throws, the password field is emptied rather than failing the
				// screen.
				passwordText.setText(Encryptor.decrypt(prefs.getString("password", ""), PASSWORD_KEY));
			} catch (Exception e) {
				passwordText.setText("");
			}
		} else {
			// With saving off only the password field is cleared; the user field keeps whatever it
			// already holds.
			passwordText.setText("");
		}
		// The checkbox mirrors the saved flag, so unticking it before the next login clears the
		// saved credentials.
		saveCheck.setChecked(isSaveLoginInfo);
	}

	/**
	 * 保存されたログイン情報と入力中のログイン情報を初期化します。
	 */
	public void initLoginInfo() {
		RepositoryPreferences.initLogin(this.getApplicationContext());
		((EditText) this.findViewById(R.id.login_user)).setText("");
		((EditText) this.findViewById(R.id.login_password)).setText("");
		((CheckBox) this.findViewById(R.id.login_save)).setChecked(false);
	}

	/**
	 * ログイン情報を保存します。保存しない場合は保存済みの情報を初期化します。
	 */
	private void saveLoginInfo(String user, String password, boolean save) {
		// Called before the login task runs, so credentials are saved or cleared even when the
		// login then fails.
		if (save) {
			SharedPreferences.Editor editor = this.getSharedPreferences(PREF_SAVE_LOGIN_INFO, MODE_PRIVATE).edit();
			try {
				editor.putString("username", user);
				editor.putString("password", Encryptor.encrypt(password, PASSWORD_KEY));
				editor.putBoolean("isSaveLoginInfo", true);
				editor.commit();
			} catch (Exception e) {
				RepositoryPreferences.initLogin(this.getApplicationContext());
			}
		} else {
			RepositoryPreferences.initLogin(this.getApplicationContext());
		}
	}

	/**
	 * 入力されたユーザー名とパスワードでログインします。
	 * プロキシの認証情報が入力されていない(null)場合は、保存されたものを使います。
	 */
	private void login(final String enteredProxyUser, final String enteredProxyPassword) {
		final String user = ((EditText) this.findViewById(R.id.login_user)).getText().toString();
		final String password = ((EditText) this.findViewById(R.id.login_password)).getText().toString();
		// An empty user or password stops here with a toast; nothing is saved and no task runs.
		if (user.length() == 0 || password.length() == 0) {
			Toast.makeText(this, R.string.input_login_info, Toast.LENGTH_LONG).show();
			return;
		}
		saveLoginInfo(user, password, ((CheckBox) this.findViewById(R.id.login_save)).isChecked());
		initRepository();
		// Re-read after initRepository, since the server settings may have changed since initView.
		url = RepositoryPreferences.getPrefs(this, 0).getString("url", "");

		String proxyUser = enteredProxyUser;
		String proxyPassword = enteredProxyPassword;
		// Only when no proxy user was passed in; the saved proxy password is taken together with
		// the saved user, and both stay null when saving proxy auth info is off.
		if (proxyUser == null && RepositoryPreferences.isSaveProxyAuthInfo(this, 0)) {
			proxyUser = RepositoryPreferences.getProxyUser(this, 0);
			proxyPassword = RepositoryPreferences.getProxyPassword(this, 0);
		}
		// ユーザーのフォルダ（"/<ユーザー名>/"）を開く
		final String path = "/" + user + "/";
		// 前回のログイン結果（失敗を含む）は、どのフォルダのものも使わない（キーにサーバーの URL は含まれない）
		final String key = ProselfApp.createKeyString(0, user, password, proxyUser, proxyPassword,
				PathUtils.getNormalizedPath(path));
		// Example: user "u1" opens "/u1/", and the key joins 0, u1, the password, both proxy
		// values and the normalized path; the whole cache is cleared so the task cannot reuse any
		// earlier result.
		ProselfApp.clearRepositoryLogins();

		final ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance();
		// Shown before the task starts and dismissed in the callback for both success and failure.
		this.showDialog(progressDialog, "progress_dialog");
		DummyLoginTask task = new DummyLoginTask();
		task.setContext(this);
		task.setOnTaskExecutedListener(new AbstProselfTask.OnTaskExecutedListener<FileManager>() {
			@Override
			public void onTaskExecuted(AbstProselfTask task, FileManager result) {
				progressDialog.dismiss();
				// A non-null FileManager means the login succeeded. The entered proxy values, not
				// the saved ones, are stored for the server pane, so when they are null that
				// pane's getters still fall back to saved proxy settings.
				if (result != null) {
					// 入力されたプロキシの認証情報は、ProxyAuthInfoInputDialogHandlerと同じくサーバー側ペインに渡す
					((ProselfApp) getApplication()).setRepositoryProxyUser(R.id.first_content, enteredProxyUser);
					((ProselfApp) getApplication()).setRepositoryProxyPassword(R.id.first_content, enteredProxyPassword);
					startScrollActivity(user, password, path);
				} else {
					// Drops the cache entry for this key so the failed result is not reused.
					ProselfApp.removeRepositoryLogin(key);
					FailedProselfLoginException e = task.getFailedProselfLoginException();
					// Only a 407 response on an exception with no cause asks for proxy
					// credentials; an exception that has a cause goes to the failure dialog even
					// with that code.
					if (e != null && e.getCause() == null
							&& e.getResponseCode() == HttpURLConnection.HTTP_PROXY_AUTH) {
						showProxyAuthInfoInputDialog();
					} else {
						showLoginFailedDialog(task);
					}
				}
			}

			@Override
			public void onPositiveClick(Void result) {
			}

			@Override
			public void onNegativeClick(Void result) {
			}

			@Override
			public void onCancel() {
			}
		});
		// Arguments in order: repository index as a string, user, password, proxy user, proxy
		// password, folder path.
		task.execute("0", user, password, proxyUser, proxyPassword, path);
	}

	/**
	 * プロキシの認証情報を求め、入力されたもので再度ログインします。
	 */
	private void showProxyAuthInfoInputDialog() {
		ProxyAuthInfoInputDialogFragment dialog = ProxyAuthInfoInputDialogFragment.newInstance();
		// Index 0 matches the only repository this screen logs into.
		dialog.setIndex(0);
		dialog.setDialogListener(new AbstDialogFragment.DialogListener<String[]>() {
			@Override
			public void onPositiveClick(String[] result) {
				// Runs login again with the typed proxy values; it re-reads the user and password
				// fields and saves them again. Cancelling does not retry.
				login(result[0], result[1]);
			}

			@Override
			public void onNegativeClick(String[] result) {
			}

			@Override
			public void onCancel() {
			}
		});
		this.showDialog(dialog, TAG_PROXY_AUTH_INFO_INPUT_DIALOG);
	}

	/**
	 * ログイン失敗のダイアログを表示します。
	 */
	private void showLoginFailedDialog(AbstProselfTask task) {
		int messageId = R.string.login_failed;
		FailedProselfLoginException e = task.getFailedProselfLoginException();
		// Same no-cause rule as the proxy check: 401 selects the wrong-password message, and every
		// other failure keeps the generic one.
		if (e != null && e.getCause() == null
				&& e.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
			messageId = R.string.invalid_password;
		}
		SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(R.string.error, messageId);
		dialog.setButtonOk();
		this.showDialog(dialog, TAG_ERROR_DIALOG);
	}

	/**
	 * メイン画面を開きます。
	 */
	private void startScrollActivity(String user, String password, String path) {
		// 新しいログインでは既定のフォルダから表示する
		((ProselfApp) this.getApplication()).setPath(null);
		// The shared static flag in AbstTaskFragmentHandler is reset to false for the new session.
		AbstTaskFragmentHandler.isBackToServerFlag = false;
		Intent intent = new Intent(this, ScrollActivity.class);
		intent.setAction(ACTION_NO_LOCK);
		intent.putExtra("user", user);
		intent.putExtra("password", password);
		intent.putExtra("path", path);
		// ScrollActivity calls setNoLock(true) when it sees ACTION_NO_LOCK, and
		// REQUEST_WITH_NO_LOCK lets onActivityResult here clear passcodeFlag when it returns.
		this.startActivityForResult(intent, REQUEST_WITH_NO_LOCK);
	}
}
