/*
 * A fragment for editing the settings of one stored repository: its name and server URL, optional
 * login details, a manual proxy with its own optional login, and a client certificate. newInstance
 * puts the repository index in the arguments. onCreateView reads that index and any saved state,
 * then initViews fills the rows and records the login key of the settings as loaded. A certificate
 * is chosen either through the key chain alias callback or through an activity result that leads
 * to a password dialog. savePreferences, run from canDestroy, reads the rows back, drops the old
 * cached login and writes everything through RepositoryPreferences.save.
 */
package jp.prisalio.sakurapocket.fragment.server;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.security.KeyChainAliasCallback;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import jp.prisalio.sakurapocket.ProselfApp;
import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.base.AbstFragment;
import jp.prisalio.sakurapocket.fragment.dialog.CertificatePasswordInputDialogFragment;
import jp.prisalio.sakurapocket.fragment.dialog.SimpleDialogFragment;
import jp.prisalio.sakurapocket.fragment.dialog.event.CertificatePasswordInputDialogHandler;
import jp.prisalio.sakurapocket.pref.AppPreferences;
import jp.prisalio.sakurapocket.pref.RepositoryPreferences;
import jp.prisalio.sakurapocket.synctool.util.EncodeUtil;
import jp.prisalio.sakurapocket.util.CertificateUtils;
import jp.prisalio.sakurapocket.util.InputCheckUtils;
import jp.prisalio.sakurapocket.util.encryptor.Encryptor;
import jp.prisalio.sakurapocket.widget.layout.FragmentMenu;
import jp.prisalio.sakurapocket.widget.view.PreferenceInputCheckView;
import jp.prisalio.sakurapocket.widget.view.PreferenceInputTextView;
import jp.prisalio.sakurapocket.widget.view.PreferenceTextView;

import org.apache.commons.codec.DecoderException;

public class RepositoryPreferenceFragment extends AbstFragment implements KeyChainAliasCallback
{
	/**
	 * Position of the repository in the stored list; -1 means no index yet, and initViews is
	 * skipped until the arguments, the saved state or init supply one.
	 */
	private int index = -1;

	private String name = null;
	private String url = null;
	private boolean saveAuthInfo = false;
	private String user = null;
	private String password = null;

	private boolean settingProxy = false;
	private String proxyHost = null;
	/**
	 * Kept as text to match the proxy port row and the "0" default used when reading the stored
	 * preferences.
	 */
	private String proxyPort = "0";
	private boolean proxyHttps = false;

	private boolean saveProxyAuthInfo = false;
	private String proxyUser = null;
	private String proxyPassword = null;

	/**
	 * Holds either a key chain alias from alias() or a file path from onActivityResult; null shows
	 * the "not used" label on the certificate row.
	 */
	private String certificateName = null;
	private String certificatePassword = null;

	// Login key of the settings as loaded; its cached login is dropped on save
	private String startkey = null;

	/**
	 * The index goes into the arguments bundle rather than a field, so onCreateView can read it
	 * again after the framework re-creates the fragment.
	 */
	public static RepositoryPreferenceFragment newInstance(int index)
	{
		RepositoryPreferenceFragment f = new RepositoryPreferenceFragment();

		Bundle args = new Bundle();
		args.putInt("index", index);

		f.setArguments(args);
		return f;
	}

	/**
	 * Only does its work when rootView exists. Text values are read from the rows rather than the
	 * fields, so unsaved edits survive re-creation; the proxy values are not written here.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putInt("index", index);

		if (rootView != null)
		{
			outState.putString("name", ((PreferenceInputTextView) findViewById(R.id.name_preference)).getValue());
			// With name back at null, a later initViews on this same instance reloads the stored
			// preferences instead of reusing the fields.
			name = null;

			outState.putString("url", ((PreferenceInputTextView) findViewById(R.id.server_preference)).getValue());
			url = null;

			outState.putBoolean("save_auth_info", ((PreferenceInputCheckView) findViewById(R.id.save_auth_info_preference)).getValue());

			outState.putString("user", ((PreferenceInputTextView) findViewById(R.id.user_preference)).getValue());
			user = null;
			outState.putString("password", ((PreferenceInputTextView) findViewById(R.id.password_preference)).getValue());
			password = null;

			// The certificate row shows a label when none is chosen, and savePreferences() reads the
			// field, so the field itself is stored and kept.
			outState.putString("certificate_name", certificateName);
			// The certificate password has no view of its own, so the field itself is stored and kept.
			outState.putString("certificate_password", certificatePassword);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// A saved index overrides the argument index; each restored string replaces its field only
		// when present, so a missing key leaves the current value in place.
		View v = super.onCreateView(inflater, container, savedInstanceState);

		if (getArguments() != null)
		{
			index = getArguments().getInt("index");
		}

		if (savedInstanceState != null)
		{
			index = savedInstanceState.getInt("index");
			String buf = savedInstanceState.getString("name");

			if (buf != null)
			{
				name = buf;
			}

			buf = savedInstanceState.getString("url");

			if (buf != null)
			{
				url = buf;
			}

			saveAuthInfo = savedInstanceState.getBoolean("save_auth_info");

			buf = savedInstanceState.getString("user");

			if (buf != null)
			{
				user = buf;
			}

			buf = savedInstanceState.getString("password");

			if (buf != null)
			{
				password = buf;
			}

			buf = savedInstanceState.getString("certificate_name");

			if (buf != null)
			{
				certificateName = buf;
			}

			// An encrypted certificate password is preferred when present and non-empty; otherwise
			// the plain value written by onSaveInstanceState is used. A decryption failure gives
			// an empty password rather than keeping the encrypted text.
			buf = savedInstanceState.getString("crypted_certificate_password");

			if (buf == null || buf.length() == 0)
			{
				buf = savedInstanceState.getString("certificate_password");
			}
			else
			{
				try
				{
					buf = Encryptor.decrypt(buf, "ENCRYPTION_KEY_PLACEHOLDER");
				}
				catch (UnsupportedEncodingException e)
				{
					buf = "";
					e.printStackTrace();
				}
				catch (GeneralSecurityException e)
				{
					buf = "";
					e.printStackTrace();
				}
			}

			if (buf != null)
			{
				certificatePassword = buf;
			}
		}

		// Without an index, the rows stay unfilled until init(int) is called.
		if (index != -1)
		{
			initViews();
		}

		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		setFragmentMenuTitle(R.string.server_settings);
	}

	@Override
	public void initFragmentMenu()
	{
		super.initFragmentMenu();

		// Adds the complete action to the menu that the base class sets up.
		setMenuItemVisible(R.id.action_complete_select, true);
	}

	@Override
	public boolean onFragmentMenuItemSelected(FragmentMenu fragmentMenu, View v)
	{
		boolean isOperated = false;

		requestFocus();

		int viewId = v.getId();

		// The complete item only goes back; nothing is saved directly in this method. Any other
		// item is passed to the superclass.
		if (viewId == R.id.action_complete_select)
		{
			getActivity().onBackPressed();
			isOperated = true;
		}

		if (!isOperated)
			return super.onFragmentMenuItemSelected(fragmentMenu, v);
		return isOperated;

	}

	/**
	 * Shows or removes the row with the given id; an id missing from the layout is ignored.
	 */
	protected void setPreferenceVisibility(int resId, boolean visibility)
	{
		View view = findViewById(resId);
		if (view != null)
			view.setVisibility(visibility ? View.VISIBLE : View.GONE);
	}

	/**
	 * Each text-row overload without a background type uses type 3, and all of them end in the
	 * four-argument variant below.
	 */
	protected PreferenceTextView setPreferenceText(int resId, int titleId, String value)
	{
		return setPreferenceText(resId, 3, titleId, value);
	}

	protected PreferenceTextView setPreferenceText(int resId, int bgType, int titleId, String value)
	{
		return setPreferenceText(resId, bgType, getString(titleId), value);
	}

	protected PreferenceTextView setPreferenceText(int resId, String title, String value)
	{
		return setPreferenceText(resId, 3, title, value);
	}

	/**
	 * Sets the title, value and background type of a read-only row and returns it, or null when
	 * the id is not in the layout, so callers that use the result need the row to exist.
	 */
	protected PreferenceTextView setPreferenceText(int resId, int bgType, String title, String value)
	{
		PreferenceTextView view = ((PreferenceTextView) findViewById(resId));
		if (view != null)
		{
			view.setTitle(title);
			view.setValue(value);
			view.setContentBg(bgType);
		}

		return view;
	}

	protected PreferenceInputTextView setPreferenceInputText(int resId, int titleId, String value)
	{
		return setPreferenceInputText(resId, 3, titleId, value);
	}

	protected PreferenceInputTextView setPreferenceInputText(int resId, int bgType, int titleId, String value)
	{
		return setPreferenceInputText(resId, bgType, getString(titleId), value);
	}

	protected PreferenceInputTextView setPreferenceInputText(int resId, String title, String value)
	{
		return setPreferenceInputText(resId, 3, title, value);
	}

	/**
	 * Same as the read-only variant, for an editable row; the value becomes the row's initial
	 * text.
	 */
	protected PreferenceInputTextView setPreferenceInputText(int resId, int bgType, String title, String value)
	{
		PreferenceInputTextView view = ((PreferenceInputTextView) findViewById(resId));
		if (view != null)
		{
			view.setTitle(title);
			view.setValue(value);
			view.setContentBg(bgType);
		}

		return view;
	}

	protected PreferenceInputCheckView setPreferenceCheck(int resId, int bgType, int titleId, boolean value)
	{
		return setPreferenceCheck(resId, bgType, getString(titleId), value);
	}

	/**
	 * Check rows have no default background overload, so every caller gives a type.
	 */
	protected PreferenceInputCheckView setPreferenceCheck(int resId, int bgType, String title, boolean value)
	{
		PreferenceInputCheckView view = ((PreferenceInputCheckView) findViewById(resId));
		if (view != null)
		{
			view.setTitle(title);
			view.setValue(value);
			view.setContentBg(bgType);
		}

		return view;
	}

	/**
	 * Public way to set the index after creation and fill the rows; nothing is shown if the view
	 * has not been created yet.
	 */
	public void init(int index)
	{
		this.index = index;
		initViews();
	}

	/**
	 * Reads stored preferences only when name is null, which means nothing was restored from saved
	 * state. Restored values are shown as they are, so edits are not overwritten by stored ones;
	 * the proxy values, which are not restored, are read in either case.
	 */
	private void initViews()
	{
		// With no root view nothing is loaded and startkey keeps its old value.
		if (rootView != null)
		{
			SharedPreferences prefs = RepositoryPreferences.getPrefs(getActivity(), index);

			if (name == null)
			{
				name = prefs.getString("name", "");
				url = prefs.getString("url", context.getString(R.string.default_server_url));
				saveAuthInfo = prefs.getBoolean("save_auth_info", false);
				user = prefs.getString("user", "");

				// The password is stored either encrypted or in plain form, and a non-empty
				// encrypted value wins. If decryption throws, password keeps its current value.
				String buf = prefs.getString("crypted_password", "");

				if (buf.length() == 0)
				{
					password = prefs.getString("password", "");
				}
				else
				{
					try
					{
						password = Encryptor.decrypt(buf, "ENCRYPTION_KEY_PLACEHOLDER");
					}
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
					catch (GeneralSecurityException e)
					{
						e.printStackTrace();
					}
				}

				certificateName = prefs.getString("certificate_name", null);

				if (name == null)
				{
					name = getString(R.string.default_server_name);
					url = getString(R.string.default_server_url);
				}
			}

			// The proxy values are not kept in the saved state, so they are always read from the
			// stored preferences.
			settingProxy = prefs.getBoolean("setting_proxy", false);
			proxyHost = prefs.getString("proxy_host", "");
			proxyPort = prefs.getString("proxy_port", "0");
			proxyHttps = prefs.getBoolean("proxy_https", false);

			saveProxyAuthInfo = prefs.getBoolean("save_proxy_auth_info", false);
			proxyUser = prefs.getString("proxy_user", "");

			// Same rule as the login password: the encrypted proxy password wins, and a decryption
			// failure leaves proxyPassword unchanged.
			String buf = prefs.getString("crypted_proxy_password", "");

			if (buf.length() == 0)
			{
				proxyPassword = prefs.getString("proxy_password", "");
			}
			else
			{
				try
				{
					proxyPassword = Encryptor.decrypt(buf, "ENCRYPTION_KEY_PLACEHOLDER");
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				catch (GeneralSecurityException e)
				{
					e.printStackTrace();
				}
			}

			// The background type numbers passed here are the layout's own codes; the check rows
			// switch between them below as they toggle.
			setPreferenceInputText(R.id.name_preference, 1, R.string.server_setting_name, name);
			setPreferenceInputText(R.id.server_preference, 1, R.string.server_setting_url, url);
			PreferenceInputCheckView saveAuthInfoCheck = setPreferenceCheck(R.id.save_auth_info_preference, 1, R.string.server_setting_save_authorization,
					saveAuthInfo);

			setPreferenceInputText(R.id.user_preference, 3, R.string.server_setting_auth_username, user);
			setPreferenceInputText(R.id.password_preference, 4, R.string.server_setting_auth_password, password);

			PreferenceInputCheckView settingProxyCheck = setPreferenceCheck(R.id.setting_proxy_preference, 1, R.string.server_setting_proxy_manual_setting, settingProxy);
			setPreferenceInputText(R.id.proxy_host_preference, 3, R.string.server_setting_proxy_host, proxyHost);
			setPreferenceInputText(R.id.proxy_port_preference, 3, R.string.server_setting_proxy_port, proxyPort);
			setPreferenceCheck(R.id.proxy_https_preference, 3, R.string.server_setting_proxy_https, proxyHttps);
			PreferenceInputCheckView saveProxyAuthInfoCheck = setPreferenceCheck(R.id.save_proxy_auth_info_preference, 4, R.string.server_setting_save_authorization,
					saveProxyAuthInfo);
			setPreferenceInputText(R.id.proxy_user_preference, 3, R.string.server_setting_auth_username, proxyUser);
			setPreferenceInputText(R.id.proxy_password_preference, 4, R.string.server_setting_auth_password, proxyPassword);

			PreferenceTextView certificateSelect = setPreferenceText(R.id.certificate_preference, 1, R.string.server_setting_client_cert,
					(certificateName != null) ? certificateName : getString(R.string.server_setting_not_use));
			// Each check row is bound to the group of rows it shows or hides. Calling
			// onCheckedChanged with the current value applies the starting visibility and
			// backgrounds before the user touches anything.
			saveAuthInfoCheck.setToggleTarget(findViewById(R.id.user_and_password));
			saveAuthInfoCheck.setCheckedBgType(2);
			saveAuthInfoCheck.setUncheckedBgType(1);
			saveAuthInfoCheck.onCheckedChanged(null, saveAuthInfo);

			settingProxyCheck.setToggleTarget(findViewById(R.id.proxy_area));
			settingProxyCheck.setCheckedBgType(2);
			settingProxyCheck.setUncheckedBgType(1);
			settingProxyCheck.onCheckedChanged(null, settingProxy);

			saveProxyAuthInfoCheck.setToggleTarget(findViewById(R.id.proxy_user_and_password));
			saveProxyAuthInfoCheck.setCheckedBgType(3);
			saveProxyAuthInfoCheck.setUncheckedBgType(4);
			saveProxyAuthInfoCheck.onCheckedChanged(null, saveProxyAuthInfo);

			// The certificate row acts as a button: a tap starts the certificate alias selection.
			certificateSelect.setCheckIcon(R.drawable.ic_action_next_item);
			certificateSelect.setCheckVisible(true);
			certificateSelect.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startGetCertActivity();
				}
			});

			// Built from the values as shown, including restored edits, so savePreferences removes
			// the cached login that matches this state.
			startkey = ProselfApp.createKeyString(index, user, password, proxyUser, proxyPassword, url);
		}
	}

	private void startGetCertActivity()
	{
		// This fragment is the callback, so the chosen alias arrives in alias().
		CertificateUtils.getCertificateAlias(getActivity(), this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 304 && resultCode == Activity.RESULT_OK)
		{
			String dataString = data.getDataString();

			if (dataString.startsWith("content://"))
			{
				Cursor c = context.getContentResolver().query(data.getData(), null, null, null, null);

				if (c != null)
				{
					if (c.moveToFirst())
					{
						int dataIdx = c.getColumnIndex("_data");

						if (dataIdx >= 0)
						{
							certificateName = c.getString(dataIdx);
						}
					}
					c.close();
				}
			}
			else if (dataString.startsWith("file://"))
			{
				try
				{
					certificateName = EncodeUtil.decodePath(dataString.substring(7));
				}
				catch (DecoderException e)
				{
					Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
				}
			}

			// If neither branch found a name, a certificate chosen earlier still triggers the
			// dialog. Posting to the handler shows the dialog after this callback returns.
			if (certificateName != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						showCertificatePasswordInputDialog();
					}
				});
			}
		}
	}

	/**
	 * The dialog listener is given this fragment and the current certificate name, so a name must
	 * already be chosen before calling.
	 */
	public void showCertificatePasswordInputDialog()
	{
		CertificatePasswordInputDialogFragment certificatePasswordInputDialog = CertificatePasswordInputDialogFragment.newInstance();
		certificatePasswordInputDialog.setDialogListener(new CertificatePasswordInputDialogHandler(this, certificateName));
		showDialog(certificatePasswordInputDialog, "certificate_password_input_dialog");
	}

	/**
	 * Waits 500 ms on the handler, then reads certificateName at run time, so the row shows the
	 * latest value even if it changed during the wait.
	 */
	private void updateCertificateName()
	{
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				PreferenceTextView certificateSelect = (PreferenceTextView) findViewById(R.id.certificate_preference);
				setPreferenceText(R.id.certificate_preference, 1, R.string.server_setting_client_cert,
						(certificateName != null) ? certificateName : getString(R.string.server_setting_not_use));
				requestFocus();
			}
		}, 500);
	}

	/**
	 * Returns false without saving when there is no root view. Otherwise it removes the cached
	 * login for the loaded settings first, so old credentials are not reused after an edit.
	 */
	public boolean savePreferences()
	{
		boolean success = false;

		if (rootView != null)
		{
			ProselfApp.removeRepositoryLogin(startkey);

			PreferenceInputTextView nameTextView = (PreferenceInputTextView) findViewById(R.id.name_preference);
			PreferenceInputTextView serverTextView = (PreferenceInputTextView) findViewById(R.id.server_preference);
			PreferenceInputCheckView saveAuthInfoCheck = (PreferenceInputCheckView) findViewById(R.id.save_auth_info_preference);
			PreferenceInputTextView userTextView = (PreferenceInputTextView) findViewById(R.id.user_preference);
			PreferenceInputTextView passwordTextView = (PreferenceInputTextView) findViewById(R.id.password_preference);

			PreferenceInputCheckView settingProxyCheck = (PreferenceInputCheckView) findViewById(R.id.setting_proxy_preference);
			PreferenceInputTextView proxyHostTextView = (PreferenceInputTextView) findViewById(R.id.proxy_host_preference);
			PreferenceInputTextView proxyPortTextView = (PreferenceInputTextView) findViewById(R.id.proxy_port_preference);
			PreferenceInputCheckView proxyHttpsChecked = (PreferenceInputCheckView) findViewById(R.id.proxy_https_preference);

			PreferenceInputCheckView saveProxyAuthInfoCheck = (PreferenceInputCheckView) findViewById(R.id.save_proxy_auth_info_preference);
			PreferenceInputTextView proxyUserTextView = (PreferenceInputTextView) findViewById(R.id.proxy_user_preference);
			PreferenceInputTextView proxyPasswordTextView = (PreferenceInputTextView) findViewById(R.id.proxy_password_preference);

			String nameStr = nameTextView.getValue();
			String serverStr = serverTextView.getValue();
			boolean saveAuthInfoState = saveAuthInfoCheck.getValue();
			// A disabled section is saved as empty text or false, not as what its hidden rows
			// contain; with login saving off, user and password are both stored as "".
			String userStr = (saveAuthInfoState) ? userTextView.getValue() : "";
			String passwordStr = (saveAuthInfoState) ? passwordTextView.getValue() : "";

			boolean settingProxyState = settingProxyCheck.getValue();
			String proxyHostStr = (settingProxyState) ? proxyHostTextView.getValue() : "";
			String proxyPortStr = (settingProxyState) ? proxyPortTextView.getValue() : "";
			boolean proxyHttpsState = (settingProxyState) ? proxyHttpsChecked.getValue() : false;

			// Turning the proxy off also turns proxy login saving off, which in turn empties the
			// proxy user and password.
			boolean saveProxyAuthInfoState = (settingProxyState) ? saveProxyAuthInfoCheck.getValue() : false;
			String proxyUserStr = (saveProxyAuthInfoState) ? proxyUserTextView.getValue() : "";
			String proxyPasswordStr = (saveProxyAuthInfoState) ? proxyPasswordTextView.getValue() : "";

			validate(nameStr, serverStr, saveAuthInfoState, userStr, passwordStr, settingProxyState, proxyHostStr, proxyPortStr, proxyHttpsState, saveProxyAuthInfoState, proxyUserStr, proxyPasswordStr);

			Activity activity = getActivity();
			// A new entry sits at an index equal to the count. For example, with 2 repositories,
			// saving index 2 makes the count 3, while saving index 1 leaves it at 2.
			int repositoryCount = AppPreferences.getRepositoryCount(context);

			if (index >= repositoryCount)
				AppPreferences.setRepositoryCount(context, repositoryCount + 1);

			success = RepositoryPreferences.save(activity.getApplicationContext(), index, nameStr, serverStr, saveAuthInfoState, userStr, passwordStr, settingProxyState, proxyHostStr, proxyPortStr, proxyHttpsState, saveProxyAuthInfoState, proxyUserStr, proxyPasswordStr, certificateName, certificatePassword);
		}

		return success;
	}

	/**
	 * Returns the code from InputCheckUtils.CheckServerPath for the server text; the other
	 * arguments are not read.
	 */
	private int validate(String name, String server, boolean isNeedAuth, String user, String password, boolean settingProxy, String proxyHost, String proxyPort, boolean proxyHttps, boolean isNeedProxyAuth, String proxyUser, String proxyPassword)
	{
		return InputCheckUtils.CheckServerPath(server);
	}

	/**
	 * Saves every time the fragment is asked whether it may be destroyed, then leaves the answer
	 * to the superclass.
	 */
	@Override
	public boolean canDestroy()
	{
		savePreferences();
		return super.canDestroy();
	}

	/**
	 * Key chain callback; a null alias, given when nothing was chosen, makes the row show the "not
	 * used" label. The row update goes through the handler.
	 */
	@Override
	public void alias(String alias)
	{
		certificateName = alias;
		updateCertificateName();
	}

	/**
	 * The password is held only in the field until savePreferences writes it. A success dialog is
	 * shown and the certificate row is refreshed after the delay.
	 */
	public void onInputPassword(String password)
	{
		certificatePassword = password;

		SimpleDialogFragment dialogFragment = SimpleDialogFragment.newInstance(-1, R.string.import_succeed);
		dialogFragment.setButtonOk();
		showDialog(dialogFragment, "success_dialog");

		updateCertificateName();
	}

	/**
	 * Layout inflated by the base class, which must contain every row id looked up here.
	 */
	@Override
	public int getLayoutId()
	{
		return R.layout.view_fragment_repository_preference;
	}
}
