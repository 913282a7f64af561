/*
 * Shows a dialog for choosing a repository folder as an upload destination. newInstance packs the
 * arguments, initParams turns them into the index, path and credentials, and getResourceList and
 * makeDirectory start tasks with them. The tasks report back through their handlers;
 * setResourceList takes the writable flag from the listing task's headers and rebuilds the menu.
 * Tapping a directory row or pressing back changes the path and reloads. Confirming sends the
 * current path as a fragment event and closes the dialog.
 */
package jp.prisalio.sakurapocket.select.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.prisalio.sakurapocket.ProselfApp;
import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.adapter.row.IRowItem;
import jp.prisalio.sakurapocket.data.base.IResource;
import jp.prisalio.sakurapocket.fragment.dialog.ResourceNameInputDialogFragment;
import jp.prisalio.sakurapocket.pref.AppPreferences;
import jp.prisalio.sakurapocket.pref.RepositoryPreferences;
import jp.prisalio.sakurapocket.select.adapter.SelectUploadRepositoryResourceListAdapter;
import jp.prisalio.sakurapocket.select.adapter.base.AbstSelectResourceListAdapter;
import jp.prisalio.sakurapocket.select.fragment.base.AbstSelectResourceListFragment;
import jp.prisalio.sakurapocket.select.fragment.dialog.event.SelectNewFolderNameInputDialogHandler;
import jp.prisalio.sakurapocket.select.task.event.GetSelectResourceListTaskHandler;
import jp.prisalio.sakurapocket.select.task.event.SelectMakeDirectoryTaskHandler;
import jp.prisalio.sakurapocket.task.GetResourceListTask;
import jp.prisalio.sakurapocket.task.MakeDirectoryTask;
import jp.prisalio.sakurapocket.task.base.AbstProselfTask;
import jp.prisalio.sakurapocket.util.DisplayUtils;
import jp.prisalio.sakurapocket.util.PathUtils;
import jp.prisalio.sakurapocket.widget.layout.FragmentMenu;

public class UploadSelectResourceListFragment extends AbstSelectResourceListFragment {

	/**
	 * Only the path, top flag, repository position and the two credential pairs are copied from
	 * extras; any other extras are dropped.
	 */
	public static UploadSelectResourceListFragment newInstance(Bundle extras) {
		UploadSelectResourceListFragment dialog = new UploadSelectResourceListFragment();
		Bundle args = new Bundle();
		args.putString("path", extras.getString("path"));
		args.putBoolean("top", extras.getBoolean("top"));

		args.putInt("position", extras.getInt("position"));
		args.putString("user", extras.getString("user"));
		args.putString("password", extras.getString("password"));
		args.putString("proxy_user", extras.getString("proxy_user"));
		args.putString("proxy_password", extras.getString("proxy_password"));

		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The dialog must exist before the list, menu and footer views that initViewSize looks up
		// can be found.
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		setFragmentEventListener(this);
		setMenuItemVisible(R.id.action_reload, true);
		initViewSize();
		setCancelable(false);
		return dialog;
	}

	@Override
	public void initViewSize() {
		View listArea = findViewById(R.id.list);
		ViewGroup.LayoutParams params = listArea.getLayoutParams();

		View menu = findViewById(R.id.select_menu);
		int menuHeight = menu.getLayoutParams().height;
		View footer = findViewById(R.id.footer_menu);
		int footerHeight = footer.getLayoutParams().height;
		// The list gets whatever height is left on screen. For example, a 1920 display with a 120
		// menu and a 140 footer gives 1920 - 120 - 140 - 100 = 1560.
		params.height = DisplayUtils.displayHeight(getActivity()) - menuHeight - footerHeight - 100;
		listArea.setLayoutParams(params);
	}

	@Override
	public void initParams() {
		Bundle args = getArguments();
		setIndex(args.getInt("position"));
		setPath(args.getString("path"));
		setTop(args.getBoolean("top"));

		setUser(args.getString("user"));
		setPassword(args.getString("password"));

		// Stored credentials are used only when saving is enabled for this repository and the
		// passed password is null or empty; the stored user then replaces the passed one as well.
		if (RepositoryPreferences.isSaveAuthInfo(context, getIndex())) {
			if (getPassword() == null || getPassword().equals("")) {
				setUser(RepositoryPreferences.getUser(context, getIndex()));
				setPassword(RepositoryPreferences.getPassword(context, getIndex()));
			}
		}

		setProxyUser(args.getString("proxy_user"));
		setProxyPassword(args.getString("proxy_password"));

		if (RepositoryPreferences.isSaveProxyAuthInfo(context, getIndex())) {
			if (getProxyPassword() == null || getProxyPassword().equals("")) {
				setProxyUser(RepositoryPreferences.getProxyUser(context, getIndex()));
				setProxyPassword(RepositoryPreferences.getProxyPassword(context, getIndex()));
			}
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Rows that are not content, and content that is not a directory, are ignored; only a
		// directory tap moves into that folder and reloads.
		IRowItem item = (IRowItem) listAdapter.getItem(position);
		if (!item.isContent()) {
			return;
		}
		IResource res = (IResource) item;

		if (!res.isDirectory()) {
			return;
		}
		setPath(res.getPath());
		setTop(false);
		getResourceList();
	}

	@Override
	public void updateList() {
		// A null user, or a null or empty password, opens the credential prompt instead of loading
		// the list.
		if (getUser() == null || getPassword() == null || (getPassword().equals(""))) {
			showAuthInfoInputDialog();
		} else {
			super.updateList();
		}
	}

	@Override
	public void getResourceList() {
		// The order is index, user, password, proxy user, proxy password, path; makeDirectory
		// sends the same values and adds the new folder name at the end.
		String[] parameters = new String[] { Integer.toString(getIndex()), getUser(), getPassword(), getProxyUser(), getProxyPassword(), getPath() };
		GetSelectResourceListTaskHandler handler = new GetSelectResourceListTaskHandler(this);
		startTask(new GetResourceListTask(), handler, parameters);
	}

	@Override
	public void makeDirectory(String path) {
		String[] parameters = new String[] { Integer.toString(getIndex()), getUser(), getPassword(), getProxyUser(), getProxyPassword(),
				getPath(), path };
		startTask(new MakeDirectoryTask(), new SelectMakeDirectoryTaskHandler(this), parameters);
	}

	@Override
	public void showNewFolderNameInputDialog() {
		ResourceNameInputDialogFragment dialog = ResourceNameInputDialogFragment.newCreateFolderInstance("");
		dialog.setDialogListener(new SelectNewFolderNameInputDialogHandler(this));
		showDialog(dialog, "new_folder_name_input_dialog");
	}

	@Override
	public AbstSelectResourceListAdapter createAdapter() {
		return new SelectUploadRepositoryResourceListAdapter(context);
	}

	@Override
	public void setResourceList(ArrayList<IResource> resources) {
		// Writability changes only when the current task is a listing task that has a permission
		// map, and only a header value of exactly "1" counts as writable. In every other case the
		// previous value is kept.
		AbstProselfTask task = getTask();
		if (task != null && (task instanceof GetResourceListTask)) {
			GetResourceListTask selectTask = (GetResourceListTask) task;
			HashMap<String, String> headers = selectTask.getPermissionMap();
			if (headers != null) {
				boolean isWritable = "1".equals(headers.get("X-NG-CHECK-WRITABLE"));
				setWritable(isWritable);
			}
		}

		// Without an adapter the list is left as it was, but the menu is still rebuilt from the
		// writable flag.
		if (adapter != null) {
			adapter.setResourceList(resources);
			resourceList = resources;
		}
		initFragmentMenu();
	}

	public boolean getInDefaultFolder() {
		// Repeated slashes are collapsed and one leading slash is removed before splitting. For
		// example, "//home//sakura_pocket/" becomes ["home", "sakura_pocket"], since split drops
		// the trailing empty part, so the result is true.
		String path = getPath();
		while (true) {
			if (path.indexOf("//") != -1) {
				path = path.replace("//", "/");
			} else {
				break;
			}
		}
		if (path.startsWith("/")) {
			path = path.substring(1, path.length());
		}
		String[] paths = path.split("/");
		if (paths.length == 2) {
			String folder = paths[1];
			if (folder.equals("sakura_pocket")) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void initFragmentMenu() {
		super.initFragmentMenu();
		// Back is hidden at the top. Below the top it is also hidden inside the default folder
		// when the preference returns 0, and shown in all other cases.
		if (!isTop()) {
			if (AppPreferences.getCanMoveUpperFolder(context) == 0) {
				if (getInDefaultFolder()) {
					setMenuItemVisible(R.id.action_back, false);
				} else {
					setMenuItemVisible(R.id.action_back, true);
				}
			} else {
				setMenuItemVisible(R.id.action_back, true);
			}
		} else {
			setMenuItemVisible(R.id.action_back, false);
		}
		if (isWritable()) {
			setMenuItemVisible(R.id.newfolder, true);
		} else {
			setMenuItemVisible(R.id.newfolder, false);
		}
		// Reload stays hidden and disabled after each rebuild; only initReloadButton shows it
		// again.
		setMenuItemVisible(R.id.action_reload, false);
		setMenuItemEnabled(R.id.action_reload, false);
	}

	@Override
	public void initReloadButton() {
		initFragmentMenu();
		setMenuItemVisible(R.id.action_reload, true);
		setMenuItemEnabled(R.id.action_reload, true);
	}

	@Override
	public boolean onFragmentMenuItemSelected(FragmentMenu menu, View item) {
		int itemId = item.getId();
		// Handled ids return true; any other id returns false so the item falls through to other
		// handling.
		switch (itemId) {
		case R.id.action_back: {
			backToUpperDirectory();
		}
			break;
		case R.id.action_reload: {
			updateList();
		}
			break;
		case R.id.newfolder: {
			showNewFolderNameInputDialog();
		}
			break;
		default:
			return false;
		}
		return true;
	}

	private void backToUpperDirectory() {
		String path = getPath();
		// The trailing slash is removed before the path is passed to PathUtils. The result becomes
		// the new path, and the top flag is worked out again from it.
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		String parentPath = PathUtils.getResourcePath(path);
		setPath(parentPath);
		setTop(isTop(getIndex(), parentPath));
		getResourceList();
	}

	@Override
	public void initFooterMenu() {
		View selectCancel = findViewById(R.id.select_cancel);
		selectCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		TextView selectFolder = (TextView) findViewById(R.id.select_folder);
		selectFolder.setText(R.string.upload_select_folder);
		// The select button works only in a writable folder; otherwise it is disabled and shown in
		// the shadow colour.
		if (isWritable()) {
			selectFolder.setEnabled(true);
			selectFolder.setTextColor(getResources().getColor(R.color.holo_blue));
			selectFolder.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("path", getPath());
					sendFragmentEvent(268435458, intent);
					dismiss();
				}
			});
		} else {
			selectFolder.setEnabled(false);
			selectFolder.setTextColor(getResources().getColor(R.color.button_text_shadow));
		}
	}

	private boolean isTop(int position, String path) {
		String domain = ProselfApp.getDomain();
		if (domain.endsWith("/")) {
			domain = domain.substring(0, domain.length() - 1);
		}
		if (domain.startsWith("/")) {
			domain = domain.substring(1, domain.length());
		}
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		if (path.startsWith("/")) {
			path = path.substring(1, path.length());
		}
		// One leading and one trailing slash are removed from both values before they are
		// compared, so the domain "/dom/" and the path "dom/" match.
		return path.equals(domain);
	}
}
