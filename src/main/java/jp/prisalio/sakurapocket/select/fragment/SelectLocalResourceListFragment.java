package jp.prisalio.sakurapocket.select.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.activity.ScrollActivity;
import jp.prisalio.sakurapocket.adapter.row.IRowItem;
import jp.prisalio.sakurapocket.data.LocalResource;
import jp.prisalio.sakurapocket.data.base.IResource;
import jp.prisalio.sakurapocket.fragment.base.AbstFragment;
import jp.prisalio.sakurapocket.fragment.base.AbstManageFragment;
import jp.prisalio.sakurapocket.fragment.dialog.ResourceNameInputDialogFragment;
import jp.prisalio.sakurapocket.fragment.local.LocalManageFragment;
import jp.prisalio.sakurapocket.fragment.local.LocalResourceListFragment;
import jp.prisalio.sakurapocket.pref.AppPreferences;
import jp.prisalio.sakurapocket.select.adapter.SelectLocalResourceListAdapter;
import jp.prisalio.sakurapocket.select.adapter.base.AbstSelectResourceListAdapter;
import jp.prisalio.sakurapocket.select.fragment.base.AbstSelectResourceListFragment;
import jp.prisalio.sakurapocket.select.fragment.dialog.event.SelectNewFolderNameInputDialogHandler;
import jp.prisalio.sakurapocket.select.task.event.SelectMakeDirectoryTaskHandler;
import jp.prisalio.sakurapocket.util.DisplayUtils;
import jp.prisalio.sakurapocket.util.PathUtils;
import jp.prisalio.sakurapocket.util.SDCardUtils;
import jp.prisalio.sakurapocket.widget.layout.FragmentMenu;

/**
 * A fragment to display the resource of SD card.
 */
public class SelectLocalResourceListFragment extends AbstSelectResourceListFragment {
	// Member variable
	private int mode;
	/**
	 * Name of the copy or move source, used by checkExecutable to refuse a destination that
	 * already holds an entry of the same name. A null or empty value disables the select button.
	 */
	private String srcName;
	/**
	 * Cleared by the cancel and select buttons before dismiss, so that onPause does not save the
	 * selection again after the user has chosen explicitly.
	 */
	private boolean isSaveSelectInfo = true;

	/**
	 * Set the name of the resource of copy source / migration source.
	 */
	private void setSrcName() {
		// Must run after srcPath is assigned, which initParams does just before calling it.
		srcName = PathUtils.getResourceName(srcPath);
	}

	/**
	 * Create new instance
	 * @param args Arguments
	 */
	public static SelectLocalResourceListFragment newInstance(Bundle args) {
		SelectLocalResourceListFragment fragment = new SelectLocalResourceListFragment();

		// Only the four known keys are copied from args. A missing key gives null for the strings
		// and false or 0 for top and mode.
		Bundle arguments = new Bundle();
		arguments.putString("path", args.getString("path"));
		arguments.putBoolean("top", args.getBoolean("top"));
		arguments.putString("src_path", args.getString("src_path"));
		arguments.putInt("mode", args.getInt("mode"));
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returns no content view because this fragment shows its layout through onCreateDialog.
		return null;
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// Set the callbacks for received events from this fragment and its children
		setFragmentEventListener(this);

		// Display the menu item of reload
		setMenuItemVisible(R.id.action_reload, true);

		// Set display size of list
		initViewSize();

		// Not dismiss the dialog when press the touch panel other than the dialog
		setCancelable(false);

		return dialog;
	}

	@Override
	public void onPause() {
		super.onPause();

		// The selection is saved only when the second pane holds a LocalManageFragment whose
		// container shows a LocalResourceListFragment. Otherwise pausing leaves nothing behind.
		ScrollActivity activity = (ScrollActivity) getActivity();
		AbstFragment parentFragment = (AbstFragment) activity.findFragmentById(R.id.second_content);
		if (!(parentFragment instanceof LocalManageFragment)) {
			return;
		}
		AbstFragment supportFragment = (AbstFragment) ((LocalManageFragment) parentFragment)
				.findFragmentById(R.id.fragment_container);
		if (!(supportFragment instanceof LocalResourceListFragment)) {
			return;
		}

		// Save the selection information only while a passcode is set and saving is not suppressed
		if (AppPreferences.getPasscode(activity) != null) {
			// The state is saved and the dialog closed only while a passcode is set, so the chosen
			// state can be restored later.
			if (isSaveSelectInfo) {
				// Save the selected path, the source path and the mode, then close the dialog
				((LocalResourceListFragment) supportFragment).saveSelectInfo(getPath(), srcPath, mode);
				dismiss();
			}
		}
	}

	@Override
	public void initViewSize() {
		// Set the size of list
		View listView = findViewById(R.id.list);
		// Set display size of list(screen height - select menu - footer menu - 100[px])
		ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
		// These heights come from the layout params, so they are the declared sizes and not
		// measured ones.
		int selectMenuHeight = findViewById(R.id.select_menu).getLayoutParams().height;
		int footerMenuHeight = findViewById(R.id.footer_menu).getLayoutParams().height;
		int offset = 100;
		// For example, a 1920 px display with a 96 px select menu and a 120 px footer gives 1920 -
		// 96 - 120 - 100 = 1604 px. Nothing here keeps the result from dropping below zero on a
		// small screen.
		layoutParams.height = DisplayUtils.displayHeight(getActivity()) - selectMenuHeight - footerMenuHeight - offset;
		listView.setLayoutParams(layoutParams);
	}

	@Override
	public void initParams() {
		// Bundled data
		Bundle arguments = getArguments();
		setPath(arguments.getString("path"));
		// The top flag comes from the path text and not from the "top" argument, so "" and "/" are
		// the only top paths.
		setTop(isTop(getPath()));
		srcPath = arguments.getString("src_path");
		setSrcName();
		mode = arguments.getInt("mode");
	}

	@Override
	public void onListItemClick(ListView listView, View v, int position, long id) {
		super.onListItemClick(listView, v, position, id);

		// Rows that are disabled ignore clicks. Non-content rows and plain files are also ignored,
		// so only directories are entered.
		if (!v.isEnabled()) {
			return;
		}

		// Move into the clicked directory
		IRowItem item = (IRowItem) listAdapter.getItem(position);
		if (item.isContent()) {
			IResource resource = (IResource) item;
			if (resource.isDirectory()) {
				setPath(resource.getPath());
				setTop(false);
				getResourceList();
			}
		}
	}

	@Override
	public void getResourceList() {
		ArrayList<IResource> resourceList = new ArrayList<IResource>();

		// Get the resource list of SD card and add to "resourceList"
		String localPath = PathUtils.getNormalizedPath(getPath());
		String[] localResourceNameList = SDCardUtils.getLocalResourceList(localPath);
		// Throws if SDCardUtils returns null for the path.
		for (int i = 0; i < localResourceNameList.length; i++) {
			String localResourceName = localResourceNameList[i];
			// The "." and ".." entries are skipped so they never show as folders.
			if (".".equals(localResourceName) || "..".equals(localResourceName)) {
				continue;
			}
			resourceList.add(new LocalResource(localResourceName));
		}
		// The normalized path sets the top flag here, while isTop elsewhere checks the raw path.
		if (localPath.equals("") || localPath.equals("/")) {
			setTop(true);
		} else {
			setTop(false);
		}

		// setResourceList updates the writable flag, which initFragmentMenu and checkExecutable
		// (through initFooterMenu) read afterwards, so this call must come first.
		setResourceList(resourceList);

		initFragmentMenu();
		setFragmentMenuTitle();
		initFooterMenu();
	}

	@Override
	public void setResourceList(ArrayList<IResource> resourceList) {
		// If the adapter does not exist yet, both the list and the writable flag are left
		// unchanged.
		if (adapter != null) {
			File file = new File(getPath());
			// If you can write the folder, true will be set.
			setWritable(file.canWrite());

			adapter.setResourceList(resourceList);
			this.resourceList = resourceList;
		}
	}

	@Override
	public AbstSelectResourceListAdapter createAdapter() {
		return new SelectLocalResourceListAdapter(context);
	}

	@Override
	public void initReloadButton() {
	}

	@Override
	public void makeDirectory(String directoryName) {
		// Create a directory
		File directory = new File(PathUtils.removeLastSlash(getPath()) + "/" + directoryName + "/");
		SelectMakeDirectoryTaskHandler successHandler = new SelectMakeDirectoryTaskHandler(this);
		// The result is reported straight to the handler with a null task, and false covers both a
		// name that already exists and a failed mkdir.
		successHandler.onTaskExecuted(null, makeDir(directory));
	}

	protected boolean makeDir(File file) {
		boolean success = false;
		try {
			// Check if the file not already exists
			if (!file.exists()) {
				// Create the file
				success = file.mkdir();
			}
		} catch (Exception e) {
		}
		return success;
	}

	@Override
	public void showNewFolderNameInputDialog() {
		// Show a dialog to input a name of the folder
		ResourceNameInputDialogFragment dialog = ResourceNameInputDialogFragment.newCreateFolderInstance("");
		// Set the dialog event handler
		dialog.setDialogListener(new SelectNewFolderNameInputDialogHandler(this));
		// Show dialog
		showDialog(dialog, "new_folder_name_input_dialog");
	}

	@Override
	public void initFragmentMenu() {
		super.initFragmentMenu();

		// Back button enabled or disabled
		if (isTop()) {
			setMenuItemVisible(R.id.action_back, false);
		} else {
			setMenuItemVisible(R.id.action_back, true);
		}

		// Folder creation button enabled or disabled
		if (isWritable()) {
			setMenuItemVisible(R.id.newfolder, true);
		} else {
			setMenuItemVisible(R.id.newfolder, false);
		}
	}

	@Override
	public boolean onFragmentMenuItemSelected(FragmentMenu menu, View v) {
		int id = v.getId();
		if (id == R.id.action_back) {
			backToUpperDirectory();
		} else if (id == R.id.action_reload) {
			updateList();
		} else if (id == R.id.newfolder) {
			showNewFolderNameInputDialog();
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Back to upper directory
	 */
	private void backToUpperDirectory() {
		String path = getPath();
		// A trailing slash is removed first so that the parent is taken from the last real
		// segment. For example, "/a/b/" becomes "/a/b" and then the parent of "/a/b".
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		path = PathUtils.getResourcePath(path);
		setPath(path);
		setTop(isTop(path));
		getResourceList();
	}

	@Override
	public void initFooterMenu() {
		// Set the event handler when tapped the cancel button
		findViewById(R.id.select_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isSaveSelectInfo = false;
				ScrollActivity activity = (ScrollActivity) getActivity();
				AbstFragment parentFragment = (AbstFragment) activity.findFragmentById(R.id.second_content);
				if (parentFragment instanceof AbstManageFragment) {
					AbstFragment supportFragment = ((AbstFragment) ((AbstManageFragment) parentFragment)
							.findFragmentById(R.id.fragment_container));
					if (supportFragment instanceof LocalResourceListFragment) {
						LocalResourceListFragment contentFragment = (LocalResourceListFragment) supportFragment;
						// Update resource list
						contentFragment.updateList();
						// Initializing the saved select information
						contentFragment.saveSelectInfo("", "", 0);
					}
				}
				dismiss();
			}
		});

		// Change the character string by the mode
		TextView selectFolder = (TextView) findViewById(R.id.select_folder);
		// A mode other than 1 (copy) or 2 (move) keeps the label from the layout.
		if (mode == 1) {
			selectFolder.setText(R.string.copy);
		} else if (mode == 2) {
			selectFolder.setText(R.string.move);
		}

		// If copy or migration is doable enable the button, otherwise disable the button
		if (checkExecutable()) {
			selectFolder.setEnabled(true);
			selectFolder.setTextColor(getResources().getColor(R.color.holo_blue));

			// Set the event handler when tapped the select folder button
			selectFolder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isSaveSelectInfo = false;
					ScrollActivity activity = (ScrollActivity) getActivity();
					AbstFragment parentFragment = (AbstFragment) activity.findFragmentById(R.id.second_content);
					if (parentFragment instanceof AbstManageFragment) {
						AbstFragment supportFragment = ((AbstFragment) ((AbstManageFragment) parentFragment)
								.findFragmentById(R.id.fragment_container));
						if (supportFragment instanceof LocalResourceListFragment) {
							LocalResourceListFragment contentFragment = (LocalResourceListFragment) supportFragment;
							contentFragment.updateList();
							// The destination is reported before the saved info is cleared, and
							// isSaveSelectInfo is already false, so onPause will not save it back.
							contentFragment.onDestinationSelected(srcPath, getPath(), mode);
							contentFragment.saveSelectInfo("", "", 0);
						}
					}
					dismiss();
				}
			});
		} else {
			selectFolder.setEnabled(false);
			selectFolder.setTextColor(getResources().getColor(R.color.button_text_shadow));
		}
	}

	/**
	 * Returns whether copy or migration is doable.
	 * @return If true,doable. Else, not.
	 */
	public boolean checkExecutable() {
		// No editable
		if (!isWritable()) {
			return false;
		}

		// A null srcPath skips every source check, so any writable folder can be chosen.
		if (srcPath != null) {
			// In the case of copying or moving to the directory where copy source or migration source exists
			if (PathUtils.getNormalizedPath(getPath()).equals(PathUtils.getNormalizedPath(srcPath))) {
				return false;
			} else if (srcName == null || "".equals(srcName)) {
				return false;
			} else if (adapter == null) {
				return false;
			}

			// In the case of copy or move to the directory which has the resource of same name
			ArrayList<String> resourceNameList = adapter.getResourceNameList();
			// The name is checked against the adapter's current list, so it is only as up to date
			// as the last setResourceList call.
			if (PathUtils.existsSameName(srcName, resourceNameList)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Set the top path status
	 * @param path Represented path
	 * @return Whether the path status is a top
	 */
	private boolean isTop(String path) {
		return (path.equals("") || path.equals("/"));
	}
}
