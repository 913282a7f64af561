/*
 * Runs a dialog that can't be cancelled, where the user picks a repository folder and names the
 * local file or files to upload there. Selections and credentials arrive through onFragmentEvent
 * and are kept in fields. updateView and initFooterView turn those fields into the folder field,
 * its click handler and the enabled state of the upload button. Pressing upload calls
 * getResourceList, which fills missing credentials from stored repository settings or an input
 * dialog and then starts GetResourceListTask. uploadData builds a sorted transfer list on a
 * background thread and hands it to an overwrite-confirmation handler, using OtherUploadService
 * for one item and DragUploadService for several.
 */
package jp.prisalio.sakurapocket.select.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.activity.LoginActivity;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import jp.prisalio.sakurapocket.pref.AppPreferences;
import jp.prisalio.sakurapocket.pref.RepositoryPreferences;
import jp.prisalio.sakurapocket.select.fragment.base.AbstSelectTaskFragment;
import jp.prisalio.sakurapocket.select.fragment.dialog.SelectAuthInfoInputDialogFragment;
import jp.prisalio.sakurapocket.select.fragment.dialog.SelectProxyAuthInfoInputDialogFragment;
import jp.prisalio.sakurapocket.select.fragment.dialog.event.SelectMultiOverwriteConfirmDialogHandler;
import jp.prisalio.sakurapocket.select.fragment.dialog.event.SelectOverwriteConfirmDialogHandler;
import jp.prisalio.sakurapocket.select.fragment.event.SelectAuthInfoInputDialogHandler;
import jp.prisalio.sakurapocket.select.fragment.event.SelectFragmentEvent;
import jp.prisalio.sakurapocket.select.fragment.event.SelectProxyAuthInfoInputDialogHandler;
import jp.prisalio.sakurapocket.select.service.OtherUploadService;
import jp.prisalio.sakurapocket.select.task.event.GetSelectResourceListTaskHandler;
import jp.prisalio.sakurapocket.service.DragUploadService;
import jp.prisalio.sakurapocket.service.TransferFile;
import jp.prisalio.sakurapocket.synctool.webdav.FileManager;
import jp.prisalio.sakurapocket.task.GetResourceListTask;
import jp.prisalio.sakurapocket.util.DisplayUtils;
import jp.prisalio.sakurapocket.util.PathUtils;
import jp.prisalio.sakurapocket.util.encryptor.Encryptor;
import jp.prisalio.sakurapocket.util.login.RepositoryLogin;

public class UploadSelectTopFragment extends AbstSelectTaskFragment {

	/**
	 * Index of the chosen repository in the stored repository list. -1 means none, which keeps the
	 * upload button disabled; every selection reset sets it back to -1.
	 */
	private int position = -1;
	/**
	 * Repository URL. isTop walks its slashes, and the folder and upload click handlers act only
	 * while it is non-null.
	 */
	private String url;
	private String folderName;
	/**
	 * Remote destination folder. Null, empty or "/" keeps upload disabled, and isTop may replace
	 * an empty value with the root path parsed from url.
	 */
	private String path;

	/**
	 * Local folder of the resource in a single-item upload.
	 */
	private String resourcePath;
	/**
	 * Names of the resources to upload. More than one switches the screen to a read-only list and
	 * the upload to DragUploadService.
	 */
	private String[] resourceNames;
	/**
	 * Source folder for each entry of resourceNames at the same index, read only in the multi-item
	 * upload.
	 */
	private String resourcePaths[];
	/**
	 * One-slot holder for the name typed in the title field, sent as resource_names in the
	 * single-item upload intent.
	 */
	private String uploadNames[] = new String[1];

	/**
	 * Arguments start as an empty Bundle; all state comes later from events and preferences.
	 */
	public static UploadSelectTopFragment newInstance() {
		UploadSelectTopFragment fragment = new UploadSelectTopFragment();
		fragment.setArguments(new Bundle());
		return fragment;
	}

	@Override
	public int getLayoutId() {
		return R.layout.view_fragment_select_top;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Returns null; the controls are reached through rootView and wired in onCreateDialog, not
		// here.
		return null;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// initContext runs first because initView reads preferences through context.
		initContext();
		initView();
		initKeyboardFocus();
		// Registers this fragment so onFragmentEvent receives the selection and credential events.
		setFragmentEventListener(this);
		// Back press and outside touches do not dismiss the dialog; the cancel button closes it by
		// finishing the activity.
		setCancelable(false);
		return dialog;
	}

	private void initKeyboardFocus() {
		final EditText inputText = (EditText) findViewById(R.id.document_title);
		final View linearLayout = findViewById(R.id.main_layout);
		final View scrollView = findViewById(R.id.scroll_contents);
		final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Touching the main layout or the scroll area hides the soft keyboard and pulls focus off
		// the title field. Returning false lets the touch keep its normal handling, such as
		// scrolling.
		linearLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				inputMethodManager.hideSoftInputFromWindow(linearLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				linearLayout.requestFocus();
				return false;
			}
		});
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				inputMethodManager.hideSoftInputFromWindow(linearLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				linearLayout.requestFocus();
				return false;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set on every resume, so it replaces the repository index that initView read from
		// preferences earlier, during onCreateDialog.
		position = 0;
		// The URL comes from the static field on LoginActivity.
		url = LoginActivity.url;
		SharedPreferences prefs_save_checkbox_state = getActivity().getSharedPreferences("save_login_info", Activity.MODE_PRIVATE);
		final boolean isSaveLoginInfo = prefs_save_checkbox_state.getBoolean("isSaveLoginInfo", false);
		// When the save-login flag is on, the stored username and the decrypted stored password
		// are used; otherwise both are cleared. Any exception here is swallowed, so a failed
		// decryption leaves the user set and the password unchanged.
		try {
			if (isSaveLoginInfo) {
				setUser(prefs_save_checkbox_state.getString("username", ""));
				String encryptedPassword = prefs_save_checkbox_state.getString("password", "");
				setPassword(Encryptor.decrypt(encryptedPassword, "ENCRYPTION_KEY_PLACEHOLDER"));
			} else {
				setUser("");
				setPassword("");
			}
		} catch (Exception e) {
		}

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onFragmentEvent(final SelectFragmentEvent event) {
		event.getSource();
		int eventType = event.getEventType();
		boolean gotIt = true;
		Intent data = event.getEventData();
		switch (eventType) {
			// A repository was picked. Take its URL and index, and clear folder, path and all
			// credentials so getResourceList later fills them from that repository's stored values
			// or the input dialog.
			case 268435457:
				url = data.getStringExtra("url");
				position = data.getIntExtra("position", -1);
				path = null;
				folderName = "";
				setUser(null);
				setPassword(null);
				setProxyUser(null);
				setProxyPassword(null);
				updateView();
				break;
			// A folder was picked; the field shows only its last path segment from
			// PathUtils.getResourceName.
			case 268435458:
				path = data.getStringExtra("path");
				String temp = PathUtils.getResourceName(path);
				folderName = temp;
				updateView();
				break;
			// Local resources were picked. "path" holds a single folder, while "paths" and
			// "resource_names" can carry several items.
			case 268435460:
				resourcePath = data.getStringExtra("path");
				resourcePaths = data.getStringArrayExtra("paths");
				resourceNames = data.getStringArrayExtra("resource_names");

				updateResourceName();
				updateView();
				break;
			// Credentials from the auth dialog replace the current ones without redrawing
			// anything.
			case 268435462:
				setUser(data.getStringExtra("user"));
				setPassword(data.getStringExtra("password"));
				break;
			case 268435463:
				setProxyUser(data.getStringExtra("proxy_user"));
				setProxyPassword(data.getStringExtra("proxy_password"));
				break;
			// Event types not handled here go to the base class; handled ones return true.
			default:
				gotIt = false;
		}
		if (!gotIt) {
			return super.onFragmentEvent(event);
		} else {
			return true;
		}

	}

	/**
	 * With several names, hides the editable title and adds one text row per name. With one name,
	 * shows it in the editable title so it can be changed before upload.
	 */
	private void updateResourceName() {
		if (resourceNames.length > 1) {
			EditText text = (EditText) rootView.findViewById(R.id.document_title);
			text.setVisibility(View.GONE);
			LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.multi_title_layout);
			for (int i = 0; i < resourceNames.length; i++) {
				View nameView = getActivity().getLayoutInflater().inflate(R.layout.select_multi_document_title_item, null);
				layout.addView(nameView);
				TextView titleText = (TextView) nameView.findViewById(R.id.multi_title);
				titleText.setText(resourceNames[i]);
			}
		} else {
			EditText text = (EditText) rootView.findViewById(R.id.document_title);
			// initFooterView's click handler copies the edited text into uploadNames[0] when
			// upload is pressed.
			text.setText(resourceNames[0]);
			text.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Enables the upload button only when a repository index, a real destination folder (not null,
	 * empty or "/") and at least one local source are all set. Example: position 0, path
	 * "/u1/docs" and resourcePath set give an enabled blue button, while path "/" gives a disabled
	 * grey one.
	 */
	private void initFooterView() {
		TextView uploadButton = (TextView) rootView.findViewById(R.id.upload_button);
		if(position == -1 || path == null || path.equals("") || path.equals("/") || (resourcePath == null && resourcePaths == null)) {
			uploadButton.setEnabled(false);
			uploadButton.setTextColor(getResources().getColor(R.color.button_text_shadow));
			return;
		} else {
			uploadButton.setEnabled(true);
			uploadButton.setTextColor(getResources().getColor(R.color.holo_blue));
			uploadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taken whenever url is non-null, since both sides read the same field. A null
					// url resets the selection and asks for a server.
					if(url != null && url.equals(UploadSelectTopFragment.this.url)) {
						EditText text = (EditText) rootView.findViewById(R.id.document_title);
						// Only a single-item upload takes its name from the title field.
						if (resourceNames == null || resourceNames.length <= 1) {
							uploadNames[0] = text.getText().toString();
						}
						// Credentials are resolved and the remote listing task is started from
						// here.
						getResourceList();
					} else {
						Toast.makeText(context, R.string.select_server_to_upload, Toast.LENGTH_LONG).show();
						// The reset leaves position at -1, so updateView below disables the upload
						// button.
						url = "";
						folderName = "";
						path = "";
						position = -1;
						updateView();
					}
				}
			});
		}
	}

	/**
	 * Long titles and folder names stay on one line ending in an ellipsis instead of wrapping.
	 */
	private void setViewEllipsize() {
		EditText titleText = (EditText) rootView.findViewById(R.id.document_title);
		EditText folderText = (EditText) rootView.findViewById(R.id.folder);
		titleText.setEllipsize(TextUtils.TruncateAt.END);
		titleText.setHorizontallyScrolling(true);
		folderText.setEllipsize(TextUtils.TruncateAt.END);
		folderText.setHorizontallyScrolling(true);
	}

	/**
	 * Redraws the folder field and re-arms its listener; the list dialog opens on the chosen
	 * repository.
	 */
	private void updateView() {
		setViewEllipsize();
		EditText text = (EditText) rootView.findViewById(R.id.folder);
		text.setText(folderName);
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(url != null && url.equals(UploadSelectTopFragment.this.url)) {
					Bundle bundle = new Bundle();
					bundle.putInt("position", position);
					// With no folder yet, the default is "/<user>/sakura_pocket". The user comes
					// from the saved login info when that flag is on, and from the current user
					// otherwise; with no current user, path stays empty. Example: user "u1" gives
					// "/u1/sakura_pocket".
					if (path == null || path.equals("")) {
						SharedPreferences prefs_save_checkbox_state = getActivity().getSharedPreferences("save_login_info", Activity.MODE_PRIVATE);
						boolean isSaveLoginInfo = prefs_save_checkbox_state.getBoolean("isSaveLoginInfo", false);
						if (isSaveLoginInfo) {
							String userName = prefs_save_checkbox_state.getString("username", null);
							path = "/" + userName + "/sakura_pocket";
						} else {
							String userName = getUser();
							if (userName != null && !userName.equals("")) {
								path = "/" + userName + "/sakura_pocket";
							} else {
								path = "";
							}
						}

					}
					// isTop runs before path is stored, so a root path it writes into this.path
					// when path is empty is the one the list dialog receives.
					bundle.putBoolean("top", isTop(position, path));
					bundle.putString("path", path);
					// Credentials and proxy credentials pass through in the bundle, each possibly
					// null.
					bundle.putString("user", getUser());
					bundle.putString("password", getPassword());
					bundle.putString("proxy_user", getProxyUser());
					bundle.putString("proxy_password", getProxyPassword());
					final UploadSelectResourceListFragment fragment = UploadSelectResourceListFragment.newInstance(bundle);
					// initView and showSelectResourceListFragment use the same tag for this list
					// dialog.
					fragment.show(getManager(), "select_container_tag");
				} else {
					Toast.makeText(context, R.string.select_server_to_upload, Toast.LENGTH_LONG).show();
					url = "";
					folderName = "";
					path = "";
					position = -1;
					updateView();
				}

			}
		});
		// Recomputes the upload button state from the values just displayed.
		initFooterView();
	}

	public void updateViewSize() {
		if (resourceNames != null && resourceNames.length > 1) {
		}
	}

	/**
	 * Sizes the scroll area to the display height minus the header height, the footer height and a
	 * fixed 100, taking the heights from their layout params. Example: 1920 − 150 − 120 − 100 =
	 * 1550.
	 */
	public void initViewSize() {
		final View scrollLayout = rootView.findViewById(R.id.scroll_contents);
		final View headerLayout = rootView.findViewById(R.id.fragment_menu);
		final View footerLayout = rootView.findViewById(R.id.footer_menu);
		final ViewGroup.LayoutParams scrollViewParam = scrollLayout.getLayoutParams();
		final ViewGroup.LayoutParams headerViewParam = headerLayout.getLayoutParams();
		final ViewGroup.LayoutParams footerViewParam = footerLayout.getLayoutParams();
		int headerHeight = headerViewParam.height;
		int footerHeight = footerViewParam.height;
		scrollViewParam.height = DisplayUtils.displayHeight(getActivity()) - headerHeight - footerHeight - 100;
		scrollLayout.setLayoutParams(scrollViewParam);
	}

	private void initView() {
		setViewEllipsize();
		initViewSize();
		TextView titleText = (TextView) rootView.findViewById(R.id.title_of_document);
		EditText text = (EditText) rootView.findViewById(R.id.folder);
		// Focus starts on the title label rather than on either editable field.
		titleText.requestFocus();
		final View btn = rootView.findViewById(R.id.select_cancel);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel finishes the hosting activity, not just this dialog.
				getActivity().finish();
			}
		});

		// Restores the last repository index. A negative value means none was chosen, and the
		// folder field then gets no click listener until updateView runs.
		position = AppPreferences.getLastSelectedRepositoryIndex(context);
		if (position >= 0) {
			SharedPreferences prefs_save_checkbox_state = getActivity().getSharedPreferences("save_login_info", Activity.MODE_PRIVATE);
			final boolean isSaveLoginInfo = prefs_save_checkbox_state.getBoolean("isSaveLoginInfo", false);
			if (isSaveLoginInfo) {
				// With saved login info the starting folder is the stored first-boot path;
				// otherwise it is empty, which keeps the upload button disabled.
				path = AppPreferences.getFirstBootLocalPath(context);
			} else {
				path = "";
			}
			String temp = PathUtils.getResourceName(path);
			folderName = temp;
			text.setText(temp);
			text.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RepositoryPreferences.getRepositoryListItemContent(context, position);
					if(url != null && url.equals(UploadSelectTopFragment.this.url)) {
						Bundle bundle = new Bundle();
						bundle.putInt("position", position);
						// Unlike updateView, path is stored before isTop runs, so the bundle keeps
						// the value from before any rewrite that isTop makes.
						bundle.putString("path", path);
						bundle.putBoolean("top", isTop(position, path));
						bundle.putString("user", getUser());
						bundle.putString("password", getPassword());
						bundle.putString("proxy_user", getProxyUser());
						bundle.putString("proxy_password", getProxyPassword());
						final UploadSelectResourceListFragment fragment = UploadSelectResourceListFragment.newInstance(bundle);
						fragment.show(getManager(), "select_container_tag");
					} else {
						Toast.makeText(context, R.string.select_server_to_upload, Toast.LENGTH_LONG).show();
						url = "";
						folderName = "";
						path = "";
						position = -1;
						updateView();
					}

				}
			});
		} else {
			// Without a repository the path is still loaded, but position stays negative, so
			// upload remains disabled.
			path = AppPreferences.getFirstBootLocalPath(context);
		}
		initFooterView();
	}

	/**
	 * Opens the folder list for the current repository directly, skipping the url check and the
	 * default-folder fill done by the click handlers, then prompts the user to pick a folder.
	 */
	public void showSelectResourceListFragment() {
		Bundle bundle = new Bundle();
		bundle.putInt("position", position);
		bundle.putString("path", path);
		bundle.putBoolean("top", isTop(position, path));
		bundle.putString("user", getUser());
		bundle.putString("password", getPassword());
		bundle.putString("proxy_user", getProxyUser());
		bundle.putString("proxy_password", getProxyPassword());
		final UploadSelectResourceListFragment fragment = UploadSelectResourceListFragment.newInstance(bundle);
		fragment.show(getManager(), "select_container_tag");
		Toast.makeText(context, R.string.select_folder_to_upload, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Decides whether path is the repository's top folder. With a stored domain, both values lose
	 * one leading and one trailing slash and are compared: domain "/u1/" and path "u1/" both
	 * become "u1", giving true.
	 */
	private boolean isTop(final int position, String path) {
		String domain = RepositoryPreferences.getDomain(context, position);
		if (domain == null || path == null) {
			// No domain known: compare against the path part of the repository URL
			boolean isDepthRoot = true;
			boolean isRemoveLimit = false;
			String tmpPath = url;
			int j=0;
			while (isDepthRoot) {
				int index1 = tmpPath.lastIndexOf("/");
				tmpPath = tmpPath.substring(0, tmpPath.lastIndexOf("/"));
				if (index1 - tmpPath.lastIndexOf("/") == 1) {
					String rootPath = "";
					if (isRemoveLimit) {
						rootPath = url.substring(j, url.length());
						if (rootPath.endsWith("/")) {
							rootPath = rootPath.substring(0, rootPath.length() - 1);
						}
						if (rootPath.startsWith("/")) {
							rootPath = rootPath.substring(1, rootPath.length());
						}
					}
					if (path.endsWith("/")) {
						path = path.substring(0, path.length() - 1);
					}
					if (path.startsWith("/")) {
						path = path.substring(1, path.length());
					}
					isDepthRoot = false;
					if (path.equals(rootPath))
						return true;
					// An empty path under a non-empty root counts as top, and this.path is set to
					// that root.
					if (!rootPath.equals("") && path.equals("")) {
						this.path = rootPath;
						return true;
					}
					return false;
				} else {
					isRemoveLimit = true;
					j = index1;
					isDepthRoot = true;
				}
			}
			return true;
		}
		if (domain.endsWith("/")) {
			domain = domain.substring(0, domain.length() - 1);
		}
		if (domain.startsWith("/")) {
			domain = domain.substring(1, domain.length());
		}
		// Trimming changes only the local copy; this.path is not touched here.
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		if (path.startsWith("/")) {
			path = path.substring(1, path.length());
		}
		if (path.equals(domain))
			return true;
		return false;
	}

	/**
	 * Fills missing credentials from the stored settings of the repository at position. If the
	 * password is still empty, it asks for it in a dialog whose result calls onAuthInfoInput,
	 * which re-enters this method. Otherwise it starts GetResourceListTask with the parameters in
	 * the order index, user, password, proxy user, proxy password, path.
	 */
	private void getResourceList() {
		if (this.getPassword() == null || this.getPassword().equals("")) {
			this.setUser(RepositoryPreferences.getUser(context, position));
			this.setPassword(RepositoryPreferences.getPassword(context, position));
		}
		// Proxy credentials are reloaded the same way but never prompt, so a missing proxy
		// password does not stop the task.
		if (this.getProxyPassword() == null || this.getProxyPassword().equals("")) {

			this.setProxyUser(RepositoryPreferences.getProxyUser(context, position));
			this.setProxyPassword(RepositoryPreferences.getProxyPassword(context, position));
		}
		if (this.getPassword() == null || this.getPassword().equals("")) {
			showAuthInfoInputDialog();
		} else {
			String params[] = new String[] { Integer.toString(position),
					getUser(), getPassword(), getProxyUser(),
					getProxyPassword(), path };
			final GetSelectResourceListTaskHandler handler = new GetSelectResourceListTaskHandler(this);
			startTask(new GetResourceListTask(), handler, params);
		}
	}

	@Override
	public void onAuthInfoInputCancel() {
	}

	@Override
	public void showAuthInfoInputDialog() {
		final SelectAuthInfoInputDialogFragment dialogFragment = SelectAuthInfoInputDialogFragment.newInstance();
		// Tells the dialog which repository the credentials belong to; the proxy dialog below gets
		// no index.
		dialogFragment.setIndex(position);
		dialogFragment.setDialogListener(new SelectAuthInfoInputDialogHandler(this));
		showDialog(dialogFragment, "auth_info_input_dialog");
	}

	@Override
	public void onAuthInfoInput() {
		getResourceList();
	}

	@Override
	public void initReloadButton() {
		// This screen has no reload button to set up.
		return;
	}

	@Override
	public void onProxyAuthInfoInputCancel() {
	}

	@Override
	public void showProxyAuthInfoInputDialog() {
		final SelectProxyAuthInfoInputDialogFragment dialogFragment = SelectProxyAuthInfoInputDialogFragment.newInstance();
		dialogFragment.setDialogListener(new SelectProxyAuthInfoInputDialogHandler(this));
		showDialog(dialogFragment, "proxy_auth_info_input_dialog");
	}

	@Override
	public void onProxyAuthInfoInput() {
		getResourceList();
	}

	/**
	 * Builds the upload on a new thread. One item goes through OtherUploadService with the name
	 * from the title field; several go through DragUploadService with their own names and source
	 * folders. Each item becomes transfer entries via the service's createUploadList, the list is
	 * sorted by local path plus name, and an overwrite-confirmation handler gets the list and the
	 * service intent.
	 */
	public void uploadData() {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				// A null or one-entry name array is the single-item case.
				if(resourceNames == null || resourceNames.length <= 1) {
					Intent intent = new Intent(context, OtherUploadService.class);
					intent.putExtra("index", position);
					intent.putExtra("user", getUser());
					intent.putExtra("password", getPassword());
					intent.putExtra("proxy_user", getProxyUser());
					intent.putExtra("proxy_password", getProxyPassword());
					intent.putExtra("path", path);
					intent.putExtra("local_path", resourcePath);
					intent.putExtra("resource_names", uploadNames);
					// The intent carries the repository index and credentials that RepositoryLogin
					// uses to build the FileManager. If it returns null, no entries are added and
					// the confirmation still runs with an empty list.
					FileManager fm = RepositoryLogin.getFileManager(intent, context);
					ArrayList<TransferFile> uploadList = new ArrayList<TransferFile>();
					// The domain is "/" plus the user name, for example "/u1". It is set on
					// DragUploadService and stripped from the normalized destination.
					String domain = "/" + getUser();
					DragUploadService.setDomain(domain);
					String destPath = PathUtils.removeDomain(domain,
							PathUtils.getNormalizedPath(path));
					for (int i = 0; i < resourceNames.length; i++) {
						String resourceName = resourceNames[i];
						if (fm != null) {
							// Every item is read from resourcePath. The target is skipped only
							// when it is exactly "/", which happens when folder and name are both
							// empty.
							String targetPath = resourcePath + "/" + resourceNames[i];
							if (!"/".equals(targetPath)) {
								try {
									OtherUploadService.createUploadList(fm, uploadList,
											targetPath, destPath, false, uploadNames);
								} catch (Exception e) {
									// A failing item shows an error dialog whose buttons all
									// dismiss this fragment; the loop still goes on with the
									// remaining items.
									e.printStackTrace();
									AbstDialogFragment.DialogListener listener = new AbstDialogFragment.DialogListener<Void>() {
										@Override
										public void onPositiveClick(Void dialog) {
											dismiss();
										}

										@Override
										public void onNegativeClick(Void dialog) {
											dismiss();
										}

										@Override
										public void onCancel() {
											dismiss();
										}
									};
									showErrorDialog(R.string.error, R.string.upload_failure_dialog, listener);
								}
							}
						}
					}
					// Sorting by local path plus name puts entries in string order, for example
					// "/a/x" before "/b/a".
					Collections.sort(uploadList, new Comparator<TransferFile>() {
						@Override
						public int compare(TransferFile lhs, TransferFile rhs) {
							String source = lhs.getLocalPath() + "/" + lhs.getName();
							String dest = rhs.getLocalPath() + "/" + rhs.getName();
							return source.compareTo(dest);
						}
					});
					showOverwriteConfirmDialog(uploadList, intent, getPath(), uploadNames);
				} else {
					// Multi-item case: resourcePaths[i] must line up with resourceNames[i].
					Intent intent = new Intent(context, DragUploadService.class);
					intent.putExtra("index", position);
					intent.putExtra("user", getUser());
					intent.putExtra("password", getPassword());
					intent.putExtra("proxy_user", getProxyUser());
					intent.putExtra("proxy_password", getProxyPassword());
					intent.putExtra("path", path);
					intent.putExtra("local_path", resourcePath);
					intent.putExtra("resource_names", resourceNames);
					FileManager fm = RepositoryLogin.getFileManager(intent, context);
					ArrayList<TransferFile> uploadList = new ArrayList<TransferFile>();
					String domain = "/" + getUser();
					DragUploadService.setDomain(domain);
					String destPath = PathUtils.removeDomain(domain,
							PathUtils.getNormalizedPath(path));
					for (int i = 0; i < resourceNames.length; i++) {
						String resourceName = resourceNames[i];
						if (fm != null) {
							String targetPath = resourcePaths[i] + "/" + resourceNames[i];
							if (!"/".equals(targetPath)) {
								try {
									// createUploadList here gets no name array.
									DragUploadService.createUploadList(fm, uploadList,
											targetPath, destPath, false);
								} catch (Exception e) {
									e.printStackTrace();
									AbstDialogFragment.DialogListener listener = new AbstDialogFragment.DialogListener<Void>() {
										@Override
										public void onPositiveClick(Void dialog) {
											dismiss();
										}

										@Override
										public void onNegativeClick(Void dialog) {
											dismiss();
										}

										@Override
										public void onCancel() {
											dismiss();
										}
									};
									showErrorDialog(R.string.error, R.string.upload_failure_dialog, listener);
								}
							}
						}
					}
					Collections.sort(uploadList, new Comparator<TransferFile>() {
						@Override
						public int compare(TransferFile lhs, TransferFile rhs) {
							String source = lhs.getLocalPath() + "/" + lhs.getName();
							String dest = rhs.getLocalPath() + "/" + rhs.getName();
							return source.compareTo(dest);
						}
					});
					// The multi-item handler takes the same list, intent and destination, but no
					// name array.
					multiShowOverwriteConfirmDialog(uploadList, intent, getPath());
				}

			}
		};
		// The list building runs on a new thread, and this method returns at once.
		new Thread(run).start();
	}

	/**
	 * Wraps the list, service intent, destination and names in a confirmation handler together
	 * with this fragment and a false flag, then shows its dialog.
	 */
	public void showOverwriteConfirmDialog(final ArrayList<TransferFile> uploadList, final Intent serviceIntent, final String path, String[] resourceNames) {
		final SelectOverwriteConfirmDialogHandler listener = new SelectOverwriteConfirmDialogHandler(UploadSelectTopFragment.this, uploadList, serviceIntent, path, false, resourceNames);
		listener.showDialog();
	}

	public void multiShowOverwriteConfirmDialog(final ArrayList<TransferFile> uploadList, final Intent serviceIntent, final String path) {
		final SelectMultiOverwriteConfirmDialogHandler listener = new SelectMultiOverwriteConfirmDialogHandler(UploadSelectTopFragment.this, uploadList, serviceIntent, path, false);
		listener.showDialog();
	}

}
