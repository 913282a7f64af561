/*
 * Builds an abstract screen that sets the options for publishing one path and then starts the
 * publish task. On resume it loads the saved repository credentials for the parent container and
 * starts GetWebpubDefaultTask. The resulting map arrives in onTaskFinished(HashMap), which stores
 * it in properties and calls initViews. initViews uses those flags to check, lock, hide or prefill
 * each option row, and only then shows the contents area and enables the publish menu item.
 * Publishing reads the rows, runs validate, then either starts WebpubTask or shows the message
 * from getMessage. Subclasses supply the mode, the titles, the task handler and the error dialog.
 */
package jp.prisalio.sakurapocket.fragment.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import jp.prisalio.sakurapocket.ProselfApp;
import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.activity.ScrollActivity;
import jp.prisalio.sakurapocket.task.GetWebpubDefaultTask;
import jp.prisalio.sakurapocket.task.WebpubTask;
import jp.prisalio.sakurapocket.task.event.GetWebpubDefaultTaskHandler;
import jp.prisalio.sakurapocket.task.event.base.AbstWebpubTaskHandler;
import jp.prisalio.sakurapocket.util.PathUtils;
import jp.prisalio.sakurapocket.util.RegExpUtils;
import jp.prisalio.sakurapocket.util.StringUtils;
import jp.prisalio.sakurapocket.util.consts.AppConstants;
import jp.prisalio.sakurapocket.widget.layout.FragmentMenu;
import jp.prisalio.sakurapocket.widget.view.PreferenceInputAddressView;
import jp.prisalio.sakurapocket.widget.view.PreferenceInputCheckView;
import jp.prisalio.sakurapocket.widget.view.PreferenceInputPasswordView;
import jp.prisalio.sakurapocket.widget.view.PreferenceInputTextView;
import jp.prisalio.sakurapocket.widget.view.PreferenceLeftInputTextView;
import jp.prisalio.sakurapocket.widget.view.PreferenceTextView;

public abstract class AbstWebpubPreferenceFragment extends AbstTaskFragment implements AppConstants  {
	/**
	 * Number of address rows shown, from 1 to 10. setVisibilityMailAuthItems resets it to 1 and
	 * the add button's click handler raises it.
	 */
	protected int addMailaddressCount = 1;
	/**
	 * Map of string keys to string values filled by the defaults task. It stays null until that
	 * task finishes or a saved state is restored. While it is null, initViews builds no rows, and
	 * validate and getMessage read their limits from it.
	 */
	protected HashMap properties = null;
	/*
	 * Fragmentを再構成させるための処理
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Nothing is saved before the defaults have arrived. Names and values are written as two
		// parallel lists in the same iteration order, so index i pairs them back up in
		// onCreateView. Each value is cast to String, so a non-String value would throw
		// ClassCastException.
		if (properties != null) {
			Set<String> keys = properties.keySet();
			ArrayList<String> names = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();
			for (String name:keys) {
				String value = (String)properties.get(name);
				names.add(name);
				values.add(value);
			}
			outState.putStringArrayList("property_name_list", names);
			outState.putStringArrayList("property_value_list", values);
		}
		super.onSaveInstanceState(outState);
	}


	@Override
	public void onResume() {
		super.onResume();
		setFragmentMenuTitle(getTitle());
		Activity activity = getActivity();
		if (activity != null) {
			// Keeps the application context, which the focus listeners in initViews later use to
			// reach InputMethodManager.
			context = activity.getApplicationContext();
			// initParams must run before the defaults task starts, because that task's arguments
			// read the index, user, passwords and proxy values it sets.
			initParams(activity);
			startGetWebpubDefaultTask();
		} else {
			// Without an activity there are no credentials to load, so the fragment is finished
			// instead of fetching defaults.
			finishFragment(false);
		}
	}
	private void initParams(Activity activity) {
		// Every value is looked up by the parent container id, so each container keeps its own
		// repository index and credentials.
		ProselfApp app = (ProselfApp)activity.getApplication();
		setIndex(app.getRepositoryIndex(getParentContainerId()));
		setUser(app.getRepositoryUser(getParentContainerId()));
		setPassword(app.getRepositoryPassword(getParentContainerId()));
		setProxyUser(app.getRepositoryProxyUser(getParentContainerId()));
		setProxyPassword(app.getRepositoryProxyPassword(getParentContainerId()));
	}
	@Override
	public void onAuthInfoInput() {
		ProselfApp app = (ProselfApp)getActivity().getApplication();
		// Stores the newly entered credentials under this container id so that later tasks reuse
		// them, then retries publishing with them.
		app.setRepositoryUser(getParentContainerId(), getUser());
		app.setRepositoryPassword(getParentContainerId(), getPassword());
		startWebpubTask();
	}
	@Override
	public void onProxyAuthInfoInput() {
		ProselfApp app = (ProselfApp)getActivity().getApplication();
		// Does the same as onAuthInfoInput for the proxy credentials, then retries publishing.
		app.setRepositoryProxyUser(getParentContainerId(), getProxyUser());
		app.setRepositoryProxyPassword(getParentContainerId(), getProxyPassword());
		startWebpubTask();
	}
	/*
	 * 初期処理
	 */
	@SuppressWarnings({ "rawtypes" })
	@Override
	public View onCreateView(LayoutInflater inflater,	ViewGroup container, Bundle savedInstanceState) {
		View ret = super.onCreateView(inflater, container, savedInstanceState);
		// Rebuilds properties from the two parallel lists written in onSaveInstanceState. The loop
		// is bounded by the names list, so the values list must be at least as long.
		if (savedInstanceState != null) {
			ArrayList<String> names = savedInstanceState.getStringArrayList("property_name_list");
			ArrayList<String> values = savedInstanceState.getStringArrayList("property_value_list");
			if (names != null && values != null) {
				properties = new HashMap();
				for (int i = 0; i < names.size(); i++) {
					String name = names.get(i);
					String value = values.get(i);
					properties.put(name, value);
				}
			}
		}
		// The contents area starts hidden and is shown only once initViews has the defaults.
		init();
		return ret;
	}
	/**
	* 初期化をおこないます。
	*/
	public void init() {
		if (rootView != null) {
			View contentsView = findViewById(R.id.contents);
			contentsView.setVisibility(View.INVISIBLE);
		}
	}
	/* TaskのStart */
	private void startGetWebpubDefaultTask() {
		// Arguments go in this order: index, user, password, proxy user, proxy password, path.
		// startWebpubTask builds the same array.
		String[] args = new String[] {
			Integer.toString(getIndex()),
			getUser(),
			getPassword(),
			getProxyUser(),
			getProxyPassword(),
			getPath()
		};
		GetWebpubDefaultTaskHandler taskHandler = new GetWebpubDefaultTaskHandler(this);
		GetWebpubDefaultTask task =  new GetWebpubDefaultTask();
		String publicType = null;
		// Only the mode "upload" gives "u". Every other mode, including null, gives "w".
		if ("upload".equals(getPublicMode())) {
			publicType = "u";
		} else {
			publicType = "w";
		}
		task.setPublicType(publicType);
		startTask(task, taskHandler, args);
	}
	/* Views Settings */
	private void initViews() {
		// If either the root view or the defaults are missing, no row is set up and contents stay
		// hidden. initFragmentMenu then leaves publish disabled.
		if (rootView != null && properties != null) {
			final PreferenceTextView nameView = (PreferenceTextView) findViewById(R.id.name_preference);
			final PreferenceInputCheckView countLimitCheckView = (PreferenceInputCheckView) findViewById(R.id.count_limit_check_preference);
			final PreferenceLeftInputTextView countLimitView = (PreferenceLeftInputTextView) findViewById(R.id.count_limit_preference);
			final PreferenceInputCheckView daysLimitCheckView = (PreferenceInputCheckView) findViewById(R.id.days_limit_check_preference);
			final PreferenceLeftInputTextView daysLimitView = (PreferenceLeftInputTextView) findViewById(R.id.days_limit_preference);
			final PreferenceInputCheckView passwordCheckView = (PreferenceInputCheckView) findViewById(R.id.password_check_preference);
			final PreferenceInputPasswordView passwordView = (PreferenceInputPasswordView) findViewById(R.id.password_preference);
			final PreferenceInputCheckView displayCheckView = (PreferenceInputCheckView) findViewById(R.id.display_check_preference);
			final PreferenceInputTextView commentView = (PreferenceInputTextView) findViewById(R.id.comment_preference);
			final PreferenceInputCheckView sendMailCheckView = (PreferenceInputCheckView) findViewById(R.id.send_mail_after_check_preference);
			final PreferenceInputAddressView addressView = (PreferenceInputAddressView) findViewById(R.id.address_preference);
			final PreferenceInputCheckView emailLimitCheckView = (PreferenceInputCheckView) findViewById(R.id.send_e_mail_address_limit_check_preference);
			final PreferenceInputCheckView mailAuthCheckView = (PreferenceInputCheckView) findViewById(R.id.mail_auth_check_preference);

			/* キーボードを非表示にさせる。 */
			countLimitCheckView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(final View v, final boolean hasFocus) {
					if (hasFocus) {
						InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			});
			daysLimitCheckView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(final View v, final boolean hasFocus) {
					if (hasFocus) {
						InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			});
			passwordCheckView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(final View v, final boolean hasFocus) {
					if (hasFocus) {
						InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			});
			displayCheckView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(final View v, final boolean hasFocus) {
					if (hasFocus) {
						InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			});
			sendMailCheckView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(final View v, final boolean hasFocus) {
					if (hasFocus) {
						InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			});
			emailLimitCheckView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(final View v, final boolean hasFocus) {
					if (hasFocus) {
						InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			});
			mailAuthCheckView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(final View v, final boolean hasFocus) {
					if (hasFocus) {
						InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			});

			nameView.setTitle(R.string.name);
			// The name row shows the resource name taken from the path being published.
			nameView.setValue(PathUtils.getResourceName(getPath()));

			// The title is a format string filled with the subclass's limit prefix string.
			countLimitCheckView.setTitle(getString(R.string.count_limit, getString(getLimitPrefix())));
			countLimitCheckView.setContentBgTop();
			countLimitCheckView.setToggleTarget(countLimitView);

			countLimitView.setTitle(R.string.times);
			countLimitView.setContentBgMiddle();

			// The default flag only pre-checks the box. The system flag also locks it on.
			if ("1".equals(properties.get("system_default_deleteafterdownloadflg"))) {
				countLimitCheckView.setValue(true);
			}
			if ("1".equals(properties.get("system_deleteafterdownload"))) {
				countLimitCheckView.setValue(true);
				countLimitCheckView.setCheckEnabled(false);
			}
			// The count field is hidden when neither flag is "1". For example, with the default
			// flag "0" and the system flag "1", the box is checked and locked and the field stays
			// visible but is not prefilled, because prefilling below needs the default flag.
			if (!("1".equals(properties.get("system_default_deleteafterdownloadflg"))) && !("1".equals(properties.get("system_deleteafterdownload")))) {
				countLimitView.setVisibility(View.GONE);
			}
			if (properties.containsKey("system_default_deleteafterdownload") && "1".equals(properties.get("system_default_deleteafterdownloadflg"))) {
				countLimitView.setValue((String)properties.get("system_default_deleteafterdownload"));
			}

			daysLimitCheckView.setTitle(getString(R.string.expire_days, getString(getLimitPrefix())));
			daysLimitCheckView.setContentBgMiddle();
			daysLimitCheckView.setToggleTarget(daysLimitView);

			daysLimitView.setTitle(R.string.days);
			daysLimitView.setContentBgMiddle();
			if ("1".equals(properties.get("system_default_webpubexpireflg"))) {
				daysLimitCheckView.setValue(true);
			}
			if ("1".equals(properties.get("system_publicexpire"))) {
				daysLimitCheckView.setValue(true);
				daysLimitCheckView.setCheckEnabled(false);
			}
			if (!("1".equals(properties.get("system_default_webpubexpireflg"))) && !("1".equals(properties.get("system_publicexpire")))) {
				daysLimitView.setVisibility(View.GONE);
			}
			if (properties.containsKey("system_default_webpubexpiredays") && "1".equals(properties.get("system_default_webpubexpireflg"))) {
				// Parsing and printing again normalizes the number, so "007" becomes "7". A
				// non-numeric value throws NumberFormatException, which is not caught here.
				int defaultWebpubExpireDays = Integer.parseInt((String) properties.get("system_default_webpubexpiredays"));
				daysLimitView.setValue(Integer.toString(defaultWebpubExpireDays));
			}

			passwordCheckView.setTitle(R.string.password);
			passwordCheckView.setContentBgMiddle();
			passwordCheckView.setToggleTarget(passwordView);

			passwordView.setContentBgMiddle();
			// The password field is visible at first only when the default flag is "1". The system
			// flag then checks and locks the box.
			if ("1".equals(properties.get("system_default_usewebpubpassword"))) {
				passwordCheckView.setValue(true);
			} else {
				passwordView.setVisibility(View.GONE);
			}
			if ("1".equals(properties.get("system_usewebpubpassword"))) {
				passwordCheckView.setValue(true);
				passwordCheckView.setCheckEnabled(false);
			}
			// The hidden flag removes both password rows, whatever the steps above set.
			if ("1".equals(properties.get("system_webpubpassword_hidden"))) {
				passwordCheckView.setVisibility(View.GONE);
				passwordView.setVisibility(View.GONE);
			}

			displayCheckView.setTitle(getString(R.string.invisible, getString(getInvisiblePrefix())));
			displayCheckView.setContentBgMiddle();

			commentView.setTitle(R.string.webpub_comment);

			sendMailCheckView.setTitle(getString(R.string.send_mail_after, getString(getLimitPrefix())));

			addressView.setTitle(R.string.address);
			addressView.setContentBgMiddle();

			// These two flags choose the row that closes the block. isContentBgBottom means the
			// comment row is last because the send-mail row is hidden. isSendMailBgBottom means
			// the send-mail row is last because the mail-auth rows are hidden.
			boolean isContentBgBottom = false;
			boolean isSendMailBgBottom = false;
			// Upload mode reads the deliveryfilenotvisible keys and checks whether "um" is
			// present. Every other mode reads the webpubsubfoldernotvisible keys and checks "wm".
			if ("upload".equals(getPublicMode())) {
				if ("1".equals(properties.get("system_default_deliveryfilenotvisible"))) {
					displayCheckView.setValue(true);
				}
				if ("1".equals(properties.get("system_deliveryfilenotvisible"))) {
					displayCheckView.setValue(true);
					displayCheckView.setCheckEnabled(false);
				}
				if (!properties.containsKey("um")) {
					sendMailCheckView.setVisibility(View.GONE);
					isContentBgBottom = true;
				} else {
					sendMailCheckView.setVisibility(View.VISIBLE);
				}
			} else {
				// This test is inverted: any value other than "0", including a missing key, checks
				// the box. For example, when system_webpubsubfoldernotvisible is absent, the row
				// ends up checked and locked.
				if (!"0".equals(properties.get("system_default_webpubsubfoldernotvisible"))) {
					displayCheckView.setValue(true);
				}
				if (!"0".equals(properties.get("system_webpubsubfoldernotvisible"))) {
					displayCheckView.setValue(true);
					displayCheckView.setCheckEnabled(false);
				}
				if (!properties.containsKey("wm")) {
					sendMailCheckView.setVisibility(View.GONE);
					isContentBgBottom = true;
				} else {
					sendMailCheckView.setVisibility(View.VISIBLE);
				}
			}

			// Here the branch depends on whether the mode is null, not on "upload". A null mode
			// uses the keys "wxu", "wx" and "wxa". Any non-null mode uses "uxu", "ux" and "uxa".
			if (getPublicMode() == null) {
				if (properties.containsKey("wxu") == true) {
					setVisibilityMailAuthItems(View.VISIBLE);
					if ("1".equals(properties.get("system_default_public_mailauth_webpub_use"))) {
						mailAuthCheckView.setValue(true);
						// onCheckedChanged is called directly with a null button so that the
						// toggle effect for the value just set is applied at once.
						mailAuthCheckView.onCheckedChanged(null, true);
					} else {
						mailAuthCheckView.setValue(false);
						mailAuthCheckView.onCheckedChanged(null, false);
					}
					// When "wx" is present, mail auth is forced on and the user cannot clear it.
					if (properties.containsKey("wx") == true) {
						mailAuthCheckView.setValue(true);
						mailAuthCheckView.setCheckEnabled(false);
					}
					// When "wxa" is present, the address-limit check is editable and takes the
					// default. Otherwise it is forced true and hidden, so startWebpubTask computes
					// isMailAuthAnonymous as false.
					if (properties.containsKey("wxa") == true) {
						emailLimitCheckView.setClickable(true);
						emailLimitCheckView.setEnabled(true);
						if ("1".equals(properties.get("system_default_public_mailauth_webpub_onymous"))) {
							emailLimitCheckView.setValue(true);
							emailLimitCheckView.onCheckedChanged(null, true);
						} else {
							emailLimitCheckView.setValue(false);
							emailLimitCheckView.onCheckedChanged(null, false);
						}
					} else {
						emailLimitCheckView.setValue(true);
						emailLimitCheckView.setVisibility(View.GONE);
					}
					// The mail-auth rows follow the comment row, so the comment row cannot be the
					// bottom row.
					isContentBgBottom = false;
				} else {
					// With the mail-auth rows hidden, both checks are cleared, so validate skips
					// the address checks and the send-mail row becomes the bottom row.
					setVisibilityMailAuthItems(View.GONE);
					mailAuthCheckView.setValue(false);
					emailLimitCheckView.setValue(false);
					isSendMailBgBottom = true;
				}
			} else {
				if (properties.containsKey("uxu") == true) {
					// This non-null-mode branch does the same work as the null-mode branch above,
					// using the "uxu", "ux" and "uxa" keys.
					setVisibilityMailAuthItems(View.VISIBLE);
					if ("1".equals(properties.get("system_default_public_mailauth_webpub_use"))) {
						mailAuthCheckView.setValue(true);
						mailAuthCheckView.onCheckedChanged(null, true);
					} else {
						mailAuthCheckView.setValue(false);
						mailAuthCheckView.onCheckedChanged(null, false);
					}
					if (properties.containsKey("ux") == true) {
						mailAuthCheckView.setValue(true);
						mailAuthCheckView.setCheckEnabled(false);
					}
					if (properties.containsKey("uxa") == true) {
						emailLimitCheckView.setClickable(true);
						emailLimitCheckView.setEnabled(true);
						if ("1".equals(properties.get("system_default_public_mailauth_webpub_onymous"))) {
							emailLimitCheckView.setValue(true);
							emailLimitCheckView.onCheckedChanged(null, true);
						} else {
							emailLimitCheckView.setValue(false);
							emailLimitCheckView.onCheckedChanged(null, false);
						}
					} else {
						emailLimitCheckView.setValue(true);
						emailLimitCheckView.setVisibility(View.GONE);
					}
					isContentBgBottom = false;
				} else {
					setVisibilityMailAuthItems(View.GONE);
					mailAuthCheckView.setValue(false);
					emailLimitCheckView.setValue(false);
					isSendMailBgBottom = true;
				}
			}

			if (isSendMailBgBottom == true) {
				sendMailCheckView.setContentBgBottom();
			} else {
				sendMailCheckView.setContentBgMiddle();
			}

			// The default flag checks send-mail and keeps the comment row in the middle. The
			// system flag only locks the box in its current state and does not check it.
			if ("1".equals(properties.get("system_default_sendmailafterdownload"))) {
				sendMailCheckView.setValue(true);
				isContentBgBottom = false;
			}
			if ("1".equals(properties.get("system_sendmailafterdownload"))) {
				sendMailCheckView.setCheckEnabled(false);
			}

			if (isContentBgBottom == true) {
				commentView.setContentBgBottom();
			} else {
				commentView.setContentBgMiddle();
			}

			// The display row is kept only for paths ending in "/". For example, "/docs/" keeps it
			// and "/docs/a.txt" hides it.
			if (!getPath().endsWith("/")) {
				displayCheckView.setVisibility(View.GONE);
			}
			View contentsView = findViewById(R.id.contents);
			// Showing contents here is what lets initFragmentMenu enable the publish item.
			contentsView.setVisibility(View.VISIBLE);

		}
		initFragmentMenu();
	}
	/**
	 * Sets up the address rows and the two mail-auth checks. The given visibility applies to the
	 * first address row, both checks and the add button. Rows 2 to 10 are always hidden, and the
	 * counter is reset, so after each call only the first address row can be showing.
	 */
	private void setVisibilityMailAuthItems(final int visibility) {
		final PreferenceInputAddressView addressView02 = (PreferenceInputAddressView) findViewById(R.id.address_preference02);
		final PreferenceInputAddressView addressView03 = (PreferenceInputAddressView) findViewById(R.id.address_preference03);
		final PreferenceInputAddressView addressView04 = (PreferenceInputAddressView) findViewById(R.id.address_preference04);
		final PreferenceInputAddressView addressView05 = (PreferenceInputAddressView) findViewById(R.id.address_preference05);
		final PreferenceInputAddressView addressView06 = (PreferenceInputAddressView) findViewById(R.id.address_preference06);
		final PreferenceInputAddressView addressView07 = (PreferenceInputAddressView) findViewById(R.id.address_preference07);
		final PreferenceInputAddressView addressView08 = (PreferenceInputAddressView) findViewById(R.id.address_preference08);
		final PreferenceInputAddressView addressView09 = (PreferenceInputAddressView) findViewById(R.id.address_preference09);
		final PreferenceInputAddressView addressView10 = (PreferenceInputAddressView) findViewById(R.id.address_preference10);

		PreferenceInputAddressView addressView = (PreferenceInputAddressView) findViewById(R.id.address_preference);
		final PreferenceInputCheckView mailAuthCheckView = (PreferenceInputCheckView) findViewById(R.id.mail_auth_check_preference);
		final View mailAuthAreaView = findViewById(R.id.mail_auth_area);
		final PreferenceInputCheckView emailLimitCheckView = (PreferenceInputCheckView) findViewById(R.id.send_e_mail_address_limit_check_preference);
		final View mailAddressAreaView = findViewById(R.id.mail_address_area);
		final View add_mailaddressView = findViewById(R.id.add_mailaddress_view);


		addressView.setTitle(R.string.mailaddress1);
		addressView.setContentBgMiddle();
		addressView.setVisibility(visibility);
		addMailaddressCount = 1;

		addressView02.setTitle(R.string.mailaddress2);
		addressView02.setContentBgMiddle();
		addressView02.setVisibility(View.GONE);

		addressView03.setTitle(R.string.mailaddress3);
		addressView03.setContentBgMiddle();
		addressView03.setVisibility(View.GONE);

		addressView04.setTitle(R.string.mailaddress4);
		addressView04.setContentBgMiddle();
		addressView04.setVisibility(View.GONE);

		addressView05.setTitle(R.string.mailaddress5);
		addressView05.setContentBgMiddle();
		addressView05.setVisibility(View.GONE);

		addressView06.setTitle(R.string.mailaddress6);
		addressView06.setContentBgMiddle();
		addressView06.setVisibility(View.GONE);

		addressView07.setTitle(R.string.mailaddress7);
		addressView07.setContentBgMiddle();
		addressView07.setVisibility(View.GONE);

		addressView08.setTitle(R.string.mailaddress8);
		addressView08.setContentBgMiddle();
		addressView08.setVisibility(View.GONE);

		addressView09.setTitle(R.string.mailaddress9);
		addressView09.setContentBgMiddle();
		addressView09.setVisibility(View.GONE);

		addressView10.setTitle(R.string.mailaddress10);
		addressView10.setContentBgMiddle();
		addressView10.setVisibility(View.GONE);
		// Row 10 is the last possible row, so its middle background is replaced with the bottom
		// one.
		addressView10.setContentBgBottom();


		mailAuthCheckView.setTitle(R.string.mailauth);
		mailAuthCheckView.setToggleTarget(mailAuthAreaView);
		mailAuthCheckView.setCheckedBgType(3);
		mailAuthCheckView.setUncheckedBgType(4);
		mailAuthCheckView.setVisibility(visibility);
		emailLimitCheckView.setTitle(R.string.mailadresslimit);
		emailLimitCheckView.setToggleTarget(mailAddressAreaView);
		emailLimitCheckView.setCheckedBgType(3);
		emailLimitCheckView.setUncheckedBgType(4);
		emailLimitCheckView.setVisibility(visibility);
		add_mailaddressView.setVisibility(visibility);

		add_mailaddressView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The counter is raised before it is compared, so starting from 1, three clicks
				// show rows 2, 3 and 4. The click that reaches 10 also hides the button, so the
				// counter never goes past 10.
				addMailaddressCount++;
				// addMailaddressCount = 1-10
				if (addMailaddressCount == 2) {
					addressView02.setVisibility(View.VISIBLE);
				} else if (addMailaddressCount == 3) {
					addressView03.setVisibility(View.VISIBLE);
				} else if (addMailaddressCount == 4) {
					addressView04.setVisibility(View.VISIBLE);
				} else if (addMailaddressCount == 5) {
					addressView05.setVisibility(View.VISIBLE);
				} else if (addMailaddressCount == 6) {
					addressView06.setVisibility(View.VISIBLE);
				} else if (addMailaddressCount == 7) {
					addressView07.setVisibility(View.VISIBLE);
				} else if (addMailaddressCount == 8) {
					addressView08.setVisibility(View.VISIBLE);
				} else if (addMailaddressCount == 9) {
					addressView09.setVisibility(View.VISIBLE);
				} else if (addMailaddressCount == 10) {
					addressView10.setVisibility(View.VISIBLE);
					add_mailaddressView.setVisibility(View.GONE);
				}
			}
		});
	}

	protected abstract int getLimitPrefix();

	protected abstract int getInvisiblePrefix();

	protected abstract String getPublicMode();

	protected abstract int getPublicationTitle();

	protected abstract int getTitle();

	protected abstract void showErrorDialog(String msg);

	/**
	 * Returns 0 when every check passes, otherwise the string resource id of the first failure.
	 * The checks run in order: count, days, password, then addresses. Each later check runs only
	 * while the message is still 0.
	 */
	public int validate(boolean isCountLimitChecked, String countLimit, boolean isDaysLimitChecked, String daysLimit, boolean isPasswordChecked, String password, boolean isAuthPasswordChecked, List<String> mailAddressList) {
		int message = 0;

		if (isCountLimitChecked) {
			// Preset so that any exception or non-number input ends with the numeral message.
			message = R.string.is_numeral;
			try {
				if (StringUtils.isNumber(countLimit)) {
					// system_deleteafterdownloadが設定されている場合、0回/x回 < XではNG
					// XX回を超えるようには設定できない 最大入力:9999
					if (countLimit.length() <= 4) {
						int countLimitNum = Integer.parseInt(countLimit);
						if (countLimitNum < 1) {
							message = R.string.set_count_limit_at_least_1_time;
						} else if ("1".equals(properties.get("system_deleteafterdownload"))) {
							int systemDefaultDeleteAfterDownload = Integer.parseInt((String)properties.get("system_default_deleteafterdownload"));
							if (countLimitNum > systemDefaultDeleteAfterDownload) {
								message = R.string.set_count_limit_at_most_n_times;
							} else {
								message = 0;
							}
						} else {
							message = 0;
						}
					} else {
						message = R.string.set_count_limit_at_most_n_times;
					}
				} else {
					message = R.string.is_numeral;
				}
			} catch (Exception e) {
				message = R.string.is_numeral;
			}
		}

		if (message == 0 && isDaysLimitChecked) {
			// XX日を超えるようには設定できない 最大入力:9999
			message = R.string.publication_expire_is_set_to_n_day_or_less;
			try {
				if (!StringUtils.isNumber(daysLimit)) {
					message = R.string.publication_expire_is_invalid;
				} else {
					// An expire limit below 1 rejects any days value before the input is even
					// parsed.
					int expireDaysLimit = StringUtils.getExpireDaysLimit((String)properties.get("expire"));
					if (expireDaysLimit < 1) {
						message = R.string.publication_expire_cannot_be_set_up;
					} else if (daysLimit.length() <= 4) {
						int daysLimitNum = Integer.parseInt(daysLimit);
						if (daysLimitNum < 1) {
							message = R.string.publication_expire_is_set_to_one_day_or_more;
						} else if ("1".equals(properties.get("system_publicexpire"))) {
							int defaultWebpubExpireDays = Integer.parseInt((String) properties.get("system_default_webpubexpiredays"));
							if (daysLimitNum > Math.min(defaultWebpubExpireDays, expireDaysLimit)) {
								message = R.string.publication_expire_is_set_to_n_day_or_less;
							} else {
								message = 0;
							}
						} else if (daysLimitNum > expireDaysLimit) {
							message = R.string.publication_expire_is_set_to_n_day_or_less;
						} else {
							message = 0;
						}
					}
				}
			} catch (Exception e) {
				message = R.string.publication_expire_is_set_to_n_day_or_less;
			}
		}

		if (message == 0 && isPasswordChecked) {
			// The password check returns 0 or a message resource id, which is passed on as it is.
			message = RegExpUtils.validateWebPubPassword(password);
		}

		if (message == 0 && isAuthPasswordChecked) {
			// An empty list fails at once. Otherwise the first invalid address stops the loop with
			// its message.
			if (mailAddressList.size() == 0) {
				message = R.string.input_mail_address;
			} else {
				for (String mailAddress: mailAddressList) {
					message = RegExpUtils.validateWebPubMailAddress(mailAddress);
					if (message != 0) {
						break;
					}
				}
			}
		}

		return message;
	}
	/**
	 * Turns a validate result into display text, filling in the format arguments each message
	 * needs.
	 */
	protected String getMessage(int message) {
		String messageStr = "";
		if (message == R.string.set_count_limit_at_least_1_time) {
			// N回は1回以上で設定してください。
			messageStr = getString(message, getString(R.string.count_limit, getString(getLimitPrefix())));
		} else if (message == R.string.set_count_limit_at_most_n_times) {
			// N回はN回以下で設定してください。 最大9999
			int umax = Integer.MAX_VALUE; // 無制限
			String umaxStr = (String)properties.get("system_default_deleteafterdownload");
			if (umaxStr != null) {
				int umaxTop = Integer.parseInt(umaxStr);
				if (umaxTop != 0) {
					umax = umaxTop;
				}
			}
			umax = Math.min(umax, 9999);
			messageStr = getString(message, getString(R.string.count_limit, getString(getLimitPrefix())), umax);
		} else if (message == R.string.publication_expire_is_set_to_n_day_or_less) {
			// 公開期限はN日以下で設定してください。
			int expMax = Integer.MAX_VALUE; // 無制限
			String expMaxStr = (String)properties.get("system_default_webpubexpiredays");
			if (expMaxStr != null) {
				int expMaxTop = Integer.parseInt(expMaxStr);
				if (expMaxTop != 0) {
					expMax = expMaxTop;
				}
			}
			// The expire limit lowers the shown maximum too. For example, a default of "30" with a
			// limit of 14 shows 14.
			expMax = Math.min(expMax, StringUtils.getExpireDaysLimit((String)properties.get("expire")));
			expMax = Math.min(expMax, 9999);
			messageStr = getString(message, expMax);
		} else if (message == R.string.publication_expire_cannot_be_set_up) {
			messageStr = getString(message);
		} else if (message == R.string.is_numeral) {
			// The numeral message is only produced by the count check, so it is filled with the
			// count-limit title.
			messageStr = getString(message, getString(R.string.count_limit, getString(getLimitPrefix())));
		} else {
			messageStr = getString(message);
		}
		return messageStr;
	}

	/**
	 * Reads every row, validates the values, then either starts WebpubTask with them or shows the
	 * error message. Does nothing when the view is gone.
	 */
	public void startWebpubTask() {
		if (rootView != null) {
				PreferenceInputCheckView countLimitCheckView = (PreferenceInputCheckView) findViewById(R.id.count_limit_check_preference);
				PreferenceLeftInputTextView countLimitView = (PreferenceLeftInputTextView) findViewById(R.id.count_limit_preference);
				PreferenceInputCheckView daysLimitCheckView = (PreferenceInputCheckView) findViewById(R.id.days_limit_check_preference);
				PreferenceLeftInputTextView daysLimitView = (PreferenceLeftInputTextView) findViewById(R.id.days_limit_preference);
				PreferenceInputCheckView passwordCheckView = (PreferenceInputCheckView) findViewById(R.id.password_check_preference);
				PreferenceInputPasswordView passwordView = (PreferenceInputPasswordView) findViewById(R.id.password_preference);
				PreferenceInputCheckView displayCheckView = (PreferenceInputCheckView) findViewById(R.id.display_check_preference);
				PreferenceInputTextView commentView = (PreferenceInputTextView) findViewById(R.id.comment_preference);
				PreferenceInputCheckView sendMailCheckView = (PreferenceInputCheckView) findViewById(R.id.send_mail_after_check_preference);
				PreferenceInputAddressView addressView02 = (PreferenceInputAddressView) findViewById(R.id.address_preference02);
				PreferenceInputAddressView addressView03 = (PreferenceInputAddressView) findViewById(R.id.address_preference03);
				PreferenceInputAddressView addressView04 = (PreferenceInputAddressView) findViewById(R.id.address_preference04);
				PreferenceInputAddressView addressView05 = (PreferenceInputAddressView) findViewById(R.id.address_preference05);
				PreferenceInputAddressView addressView06 = (PreferenceInputAddressView) findViewById(R.id.address_preference06);
				PreferenceInputAddressView addressView07 = (PreferenceInputAddressView) findViewById(R.id.address_preference07);
				PreferenceInputAddressView addressView08 = (PreferenceInputAddressView) findViewById(R.id.address_preference08);
				PreferenceInputAddressView addressView09 = (PreferenceInputAddressView) findViewById(R.id.address_preference09);
				PreferenceInputAddressView addressView10 = (PreferenceInputAddressView) findViewById(R.id.address_preference10);
				PreferenceInputAddressView addressView01 = (PreferenceInputAddressView) findViewById(R.id.address_preference);
				PreferenceInputCheckView emailLimitCheckView = (PreferenceInputCheckView) findViewById(R.id.send_e_mail_address_limit_check_preference);
				PreferenceInputCheckView mailAuthCheckView = (PreferenceInputCheckView) findViewById(R.id.mail_auth_check_preference);

				boolean isCountLimitChecked = countLimitCheckView.getValue();
				String countLimitStr = countLimitView.getValue();
				boolean isDaysLimitChecked = daysLimitCheckView.getValue();
				String daysLimitStr = daysLimitView.getValue();
				boolean isPasswordChecked = passwordCheckView.getValue();
				String password = passwordView.getValue();

				List<String> mailAddressList = new ArrayList<String>();
				boolean isAuthPasswordChecked = mailAuthCheckView.getValue();
				// Anonymous mode is the inverse of the address-limit check.
				boolean isMailAuthAnonymous = !(emailLimitCheckView.getValue());

				// Empty address rows are skipped. Rows are read whether they are visible or not,
				// so text in a hidden row is still sent.
				if (addressView01.getValue().length() > 0) {
					mailAddressList.add(addressView01.getValue());
				}
				if (addressView02.getValue().length() > 0) {
					mailAddressList.add(addressView02.getValue());
				}
				if (addressView03.getValue().length() > 0) {
					mailAddressList.add(addressView03.getValue());
				}
				if (addressView04.getValue().length() > 0) {
					mailAddressList.add(addressView04.getValue());
				}
				if (addressView05.getValue().length() > 0) {
					mailAddressList.add(addressView05.getValue());
				}
				if (addressView06.getValue().length() > 0) {
					mailAddressList.add(addressView06.getValue());
				}
				if (addressView07.getValue().length() > 0) {
					mailAddressList.add(addressView07.getValue());
				}
				if (addressView08.getValue().length() > 0) {
					mailAddressList.add(addressView08.getValue());
				}
				if (addressView09.getValue().length() > 0) {
					mailAddressList.add(addressView09.getValue());
				}
				if (addressView10.getValue().length() > 0) {
					mailAddressList.add(addressView10.getValue());
				}

				// The address checks run only when mail auth is on and anonymous mode is off.
				int message = validate(isCountLimitChecked, countLimitStr, isDaysLimitChecked, daysLimitStr, isPasswordChecked, password, (isAuthPasswordChecked && !(isMailAuthAnonymous)), mailAddressList);
				if (message == 0) {
					boolean isDisplayChecked = displayCheckView.getValue();
					String comment = commentView.getValue();
					try {
						// Re-encodes the comment so that each UTF-8 byte becomes one character. If
						// this fails, the exception is ignored and the comment is sent unchanged.
						comment =new String(comment.getBytes("UTF-8"), "ISO-8859-1");
					}catch(Exception e){}
					boolean isSendMailAfterChecked = sendMailCheckView.getValue();
					String[] args = new String[] {
						Integer.toString(getIndex()),
						getUser(),
						getPassword(),
						getProxyUser(),
						getProxyPassword(),
						getPath()
					};
					AbstWebpubTaskHandler taskHandler = getWebpubTaskHandler();
					WebpubTask task =  new WebpubTask();
					task.setPublicMode(getPublicMode());
					if (isCountLimitChecked) {
						task.setCountLimit(countLimitStr);
					}
					if (isDaysLimitChecked) {
						// The task receives one day less than entered, so an input of 7 is sent as
						// "6". Parsing is safe here because validate has already passed the value.
						task.setDaysLimit(String.valueOf(Integer.parseInt(daysLimitStr) - 1));
					}
					if (isPasswordChecked) {
						task.setPassword(password);
					}
					task.setDisplayCheck(isDisplayChecked);
					// An empty comment is not set on the task.
					if (comment != null && !"".equals(comment)) {
						task.setComment(comment);
					}
					task.setSendMailAfterCheck(isSendMailAfterChecked);
					task.setMailauth(isAuthPasswordChecked);
					task.setMailauthAnonymous(isMailAuthAnonymous);
					task.setAddress(mailAddressList);
					// Publish stays disabled until onTaskFinished(String) enables it again.
					setMenuItemEnabled(R.id.action_publish, false);
					startTask(task, taskHandler, args);
				} else {
					String msg = getMessage(message);
					showErrorDialog(msg);
				}
		}
	}

	protected abstract AbstWebpubTaskHandler getWebpubTaskHandler();

	/*
	 * メニュー関連
	 */
	@Override
	public int getLayoutId() {
		return R.layout.view_fragment_webpub_preference;
	}

	@Override
	public void initFragmentMenu() {
		super.initFragmentMenu();
		this.setMenuItemVisible(R.id.action_publish, true);
		View contentsView = findViewById(R.id.contents);
		// Publish is enabled only once initViews has made the contents visible.
		if (contentsView != null && contentsView.getVisibility() == View.VISIBLE) {
			this.setMenuItemEnabled(R.id.action_publish, true);
		} else {
			this.setMenuItemEnabled(R.id.action_publish, false);
		}
		setMenuItemVisible(R.id.action_go_parent, true);
		setMenuItemText(R.id.action_go_parent, R.string.back);
	}

	@Override
	public boolean onFragmentMenuItemSelected(FragmentMenu menu, View menuItem) {
		requestFocus();
		boolean ret = true;
		int menuItemId = menuItem.getId();
		if (menuItemId == R.id.action_publish) {
			startWebpubTask();
		} else if (menuItemId == R.id.action_go_parent) {
			finishFragment(true);
		} else if (menuItemId == R.id.action_up_separator) {
			// The up separator moves page 1 to page 0 and page 2 to page 1. The down separator
			// moves page 1 to page 2 and page 0 to page 1. Any other page does nothing.
			if (getActivity() instanceof ScrollActivity) {
				ScrollActivity scrollActivity = (ScrollActivity)getActivity();
				if (scrollActivity.getLastPage() == 1) {
					scrollActivity.getScrollLayout().setCurrentItem(0);
				} else if (scrollActivity.getLastPage() == 2) {
					scrollActivity.getScrollLayout().setCurrentItem(1);
				}
			}
		} else if (menuItemId == R.id.action_down_separator) {
			if (getActivity() instanceof ScrollActivity) {
				ScrollActivity scrollActivity = (ScrollActivity)getActivity();
				if (scrollActivity.getLastPage() == 1) {
					scrollActivity.getScrollLayout().setCurrentItem(2);
				} else if (scrollActivity.getLastPage() == 0) {
					scrollActivity.getScrollLayout().setCurrentItem(1);
				}
			}
		} else {
			ret = false;
		}
		// Items not handled here are passed on to the superclass.
		return ret ? ret : super.onFragmentMenuItemSelected(menu, menuItem);
	}
	/**
	 * タスクの処理終了時に呼び出されるメソッド
	 */
	public void onTaskFinished(String result) {
		// Re-enables publish after the publish task finishes, whether or not it succeeded.
		setMenuItemEnabled(R.id.action_publish, true);
	}

	public void onTaskFinished(HashMap properties) {
		// Get Default Webpub Properties
		this.properties = properties;
		initViews();
	}
}
