/*
 * Shows a non-cancelable dialog in which the user browses repository folders to pick a destination
 * for copying or moving the resource at src_path. initParams loads the repository index,
 * credentials and source from the arguments and preferences. getResourceList and makeDirectory
 * start server tasks with the shared credential parameters, and their handlers are given this
 * fragment; setResourceList records the writable flag from the response header and rebuilds the
 * menu. The footer buttons and onPause report the outcome to the RepositoryResourceListFragment
 * inside the activity's main container; isSaveSelectInfo keeps onPause from saving again once a
 * footer button has been used.
 */
package jp.prisalio.sakurapocket.select.fragment;

import android.app.Dialog;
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
import jp.prisalio.sakurapocket.activity.ScrollActivity;
import jp.prisalio.sakurapocket.adapter.row.IRowItem;
import jp.prisalio.sakurapocket.data.base.IResource;
import jp.prisalio.sakurapocket.fragment.base.AbstFragment;
import jp.prisalio.sakurapocket.fragment.base.AbstManageFragment;
import jp.prisalio.sakurapocket.fragment.dialog.ResourceNameInputDialogFragment;
import jp.prisalio.sakurapocket.fragment.server.RepositoryManageFragment;
import jp.prisalio.sakurapocket.fragment.server.RepositoryResourceListFragment;
import jp.prisalio.sakurapocket.pref.AppPreferences;
import jp.prisalio.sakurapocket.pref.RepositoryPreferences;
import jp.prisalio.sakurapocket.select.adapter.SelectRepositoryResourceListAdapter;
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

public class SelectResourceListFragment extends AbstSelectResourceListFragment {
	
	/**
	 * Last path component of srcPath, checked against the destination's names so the copy or move
	 * does not collide with an existing entry.
	 */
	private String srcName;
	/**
	 * 1 labels the select button as copy and 2 as move; any other value keeps the layout's label.
	 * It is passed unchanged to onDestinationSelected and saveSelectInfo.
	 */
	private int mode;
	/**
	 * Cleared by both footer buttons so that the onPause that follows their dismiss() does not
	 * save the browse state again.
	 */
	private boolean isSaveSelectInfo = true;
	
	/**
	 * Reads srcPath, so initParams calls it only after assigning srcPath.
	 */
	private void setSrcName() {
		this.srcName = PathUtils.getResourceName(srcPath);
	}
	
	/**
	 * Copies only the listed keys from params; any key absent from params arrives as a null
	 * string, 0 or false, following Bundle's defaults.
	 */
	public static SelectResourceListFragment newInstance(Bundle params) {
		
		SelectResourceListFragment f = new SelectResourceListFragment();
		
		Bundle args = new Bundle();
		args.putString("path", params.getString("path"));
		args.putBoolean("top", params.getBoolean("top"));
		args.putInt("position", params.getInt("position"));
		args.putString("user", params.getString("user"));
		args.putString("password", params.getString("password"));
		args.putString("proxy_user", params.getString("proxy_user"));
		args.putString("proxy_password", params.getString("proxy_password"));
		args.putString("src_path", params.getString("src_path"));
		args.putInt("mode", params.getInt("mode"));
		f.setArguments(args);
		
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// No content view is built here; the visible UI is the dialog returned by onCreateDialog.
		return null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		setFragmentEventListener(this);
		// Reload is shown at first; initFragmentMenu hides it again once a list has been loaded.
		setMenuItemVisible(R.id.action_reload, true);
		this.initViewSize();
		// The back key cannot close the dialog, so it closes only through the footer buttons or
		// the dismiss in onPause.
		setCancelable(false);
		return dialog;
	}

	/**
	 * 現在開いているRepositoryResourceListFragmentの保持している各種情報を保存する
	 */
	@Override
	public void onPause() {
		super.onPause();
		ScrollActivity activity = (ScrollActivity)getActivity();
		AbstFragment f = (AbstFragment) activity.findFragmentById(R.id.first_content);
		if (f instanceof RepositoryManageFragment) {
			
			AbstFragment f2 = (AbstFragment) ((RepositoryManageFragment)f).findFragmentById(R.id.fragment_container);
			if (f2 instanceof RepositoryResourceListFragment) {
				String passcode = AppPreferences.getPasscode(activity);
				// Saving happens only when a passcode is stored and no footer button has run; the
				// dialog is then dismissed so it is not left open behind the saved state.
				if (passcode != null && isSaveSelectInfo) {
					((RepositoryResourceListFragment)f2).saveSelectInfo(getPath(), srcPath, mode);
					dismiss();
				}
			}
		}
	}
	
	/**
	 * 一覧部分のサイズを動的に指定する
	 */
	@Override
	public void initViewSize() {
		
		View listView = rootView.findViewById(R.id.list);
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		int height = findViewById(R.id.select_menu).getLayoutParams().height;
		int height2 = findViewById(R.id.footer_menu).getLayoutParams().height;
		// The list takes the display height minus both menu heights and 100 px, e.g. 1920 - 120 -
		// 144 - 100 = 1556 px.
		params.height = DisplayUtils.displayHeight(getActivity()) - height - height2 - 100;
		listView.setLayoutParams(params);
	}
	
	/**
	 * 各種パラメータを初期化する
	 */
	@Override
	public void initParams() {
		
		Bundle params = getArguments();
		// The repository comes from the last selected index in preferences; the "position"
		// argument is not read here.
		int index = AppPreferences.getLastSelectedRepositoryIndex(context);
		setIndex(index);
		setPath(params.getString("path"));;
		// Top state is derived by comparing the path with the domain, not taken from the "top"
		// argument.
		setTop(isTop(index, getPath()));
		
		if (RepositoryPreferences.isSaveAuthInfo(context, getIndex())) {
			setUser(RepositoryPreferences.getUser(context, getIndex()));
			setPassword(RepositoryPreferences.getPassword(context, getIndex()));
		}
		
		// These setters run after the stored credentials are applied, so the argument values take
		// precedence, even when an argument is null.
		setUser(params.getString("user"));;
		setPassword(params.getString("password"));;
		
		if (RepositoryPreferences.isSaveProxyAuthInfo(context, getIndex())) {
			setProxyUser(RepositoryPreferences.getProxyUser(context, getIndex()));
			setProxyPassword(RepositoryPreferences.getProxyPassword(context, getIndex()));
		}
		setProxyUser(params.getString("proxy_user"));
		setProxyPassword(params.getString("proxy_password"));
		
		srcPath = params.getString("src_path");
		setSrcName();
		mode = params.getInt("mode");
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Disabled rows are ignored, and only directory content rows navigate; moving down a level
		// can never reach the top, so top is cleared directly.
		if (v.isEnabled()) {
			IRowItem e = (IRowItem)listAdapter.getItem(position);
			if (e.isContent()) {
				IResource r = (IResource)e;
				if (r.isDirectory()) {
					setPath(r.getPath());
					setTop(false);
					getResourceList();
				}
			}
		}
	}
	
	@Override
	public void getResourceList() {
		// Parameter order is index, user, password, proxy user, proxy password, path; the result
		// comes back through the handler.
		String[] params = { Integer.toString(getIndex()), getUser(), getPassword(), getProxyUser(), getProxyPassword(), getPath() };
		GetSelectResourceListTaskHandler handler = new GetSelectResourceListTaskHandler(this);
		startTask(new GetResourceListTask(), handler, params);
	}
	
	@Override
	public void makeDirectory(String dirName) {
		// Same order as getResourceList, with the new folder name appended last.
		String[] params = { Integer.toString(getIndex()), getUser(), getPassword(), getProxyUser(), getProxyPassword(), getPath(), dirName };
		SelectMakeDirectoryTaskHandler handler = new SelectMakeDirectoryTaskHandler(this);
		startTask(new MakeDirectoryTask(), handler, params);
	}
	
	@Override
	public void showNewFolderNameInputDialog() {
		
		// Starts with an empty name; the entered name returns to this fragment through
		// SelectNewFolderNameInputDialogHandler.
		ResourceNameInputDialogFragment df = ResourceNameInputDialogFragment.newCreateFolderInstance("");
		df.setDialogListener(new SelectNewFolderNameInputDialogHandler(this));
		showDialog(df, "new_folder_name_input_dialog");
	}
	
	@Override
	public AbstSelectResourceListAdapter createAdapter() {
		AbstSelectResourceListAdapter a = new SelectRepositoryResourceListAdapter(context);
		return a;
	}
	
	@Override
	public void setResourceList(ArrayList<IResource> list) {
		AbstProselfTask t = getTask();
		// The writable flag changes only when the current task is a GetResourceListTask with a
		// permission map; otherwise the previous value stays. "1" means writable, and any other
		// value, or a missing header, means read-only.
		if (t != null && t instanceof GetResourceListTask) {
			HashMap<String, String> header = ((GetResourceListTask)t).getPermissionMap();
			if (header != null) {
				String writableHeader = header.get("X-NG-CHECK-WRITABLE");
				if ("1".equals(writableHeader)) {
					setWritable(true);
				} else {
					setWritable(false);
				}
			}
		}
		
		// The list is stored only when an adapter exists.
		if (adapter != null) {
			adapter.setResourceList(list);
			resourceList = list;
		}
		
		// Runs after the writable update so that the new-folder item reflects the folder just
		// loaded.
		initFragmentMenu();
	}
	
	/**
	 * True when the normalized path has exactly two segments and the second is "sakura_pocket".
	 * For example, "//home//sakura_pocket/" becomes "home/sakura_pocket/", which splits into
	 * ["home", "sakura_pocket"] because split drops the trailing empty string.
	 */
	public boolean getInDefaultFolder() {
		
		boolean result = false;
		
		String path = getPath();
		
		// A loop is needed because a single replace turns "///" into "//".
		while (path.indexOf("//") != -1) {
			path = path.replace("//", "/");
		}
		
		if (path.startsWith("/")) {
			path = path.substring(1, path.length());
		}
		
		String[] dirs = path.split("/");
		if (dirs.length == 2) {
			if (dirs[1].equals("sakura_pocket")) {
				result = true;
			}
		}
		
		return result;
	}
	
	@Override
	public void initFragmentMenu() {
		
		super.initFragmentMenu();
		
		// Back is hidden at the top. When the upper-folder preference is 0, it is also hidden in
		// the default folder.
		if (!isTop()) {
			//上位のフォルダには進めない
			if (AppPreferences.getCanMoveUpperFolder(context) == 0) {
				
				//默认目录下的不能回上级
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
			//書き込み可能
			setMenuItemVisible(R.id.newfolder, true);
		} else {
			//書き込み不可
			setMenuItemVisible(R.id.newfolder, false);
		}
		
		// Reload stays hidden and disabled after a load; initReloadButton turns it back on.
		setMenuItemVisible(R.id.action_reload, false);
		setMenuItemEnabled(R.id.action_reload, false);
	}
	
	@Override
	public void initReloadButton() {
		// Must run before the two lines below, because initFragmentMenu hides and disables reload.
		initFragmentMenu();
		setMenuItemVisible(R.id.action_reload, true);
		setMenuItemEnabled(R.id.action_reload, true);
	}
	
	@Override
	public boolean onFragmentMenuItemSelected(FragmentMenu view, View v) {
		// Ids not handled here return false.
		boolean result = true;
		switch (v.getId()) {
		case R.id.action_back:
			backToUpperDirectory();
			break;
			
		case R.id.action_reload:
			updateList();
			break;
			
		case R.id.newfolder:
			showNewFolderNameInputDialog();
			break;
			
		default:
			result = false;
			break;
		}
		
		return result;
	}
	
	private void backToUpperDirectory() {
		String path = getPath();
		// The trailing slash is removed before PathUtils.getResourcePath derives the new path; top
		// state is then recomputed and the list reloaded.
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		
		path = PathUtils.getResourcePath(path);
		
		setPath(path);
		
		setTop(isTop(getIndex(), path));
		
		getResourceList();
	}
	
	@Override
	public void initFooterMenu() {
		
		// Cancel refreshes the underlying list and clears its saved selection state with empty
		// values and mode 0.
		this.findViewById(R.id.select_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isSaveSelectInfo = false;
				
				ScrollActivity activity = (ScrollActivity)getActivity();
				AbstFragment f = (AbstFragment) activity.findFragmentById(R.id.first_content);
				if (f instanceof AbstManageFragment) {
					
					AbstFragment f2 = (AbstFragment) ((AbstManageFragment)f).findFragmentById(R.id.fragment_container);
					if (f2 instanceof RepositoryResourceListFragment) {
						((RepositoryResourceListFragment)f2).updateList();
						((RepositoryResourceListFragment)f2).saveSelectInfo("", "", 0);
					}
				}
				
				dismiss();
			}
		});
		
		TextView selectFolderButton = (TextView)findViewById(R.id.select_folder);
		if (mode == 1) {
			selectFolderButton.setText(R.string.copy);
		} else if (mode == 2) {
			selectFolderButton.setText(R.string.move);
		}
		
		// Evaluated once, when the footer is set up, so the button reflects the writable flag and
		// the adapter contents at that moment.
		if (checkExecutable()) {
			selectFolderButton.setEnabled(true);
			selectFolderButton.setTextColor(getResources().getColor(R.color.holo_blue));
			selectFolderButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					isSaveSelectInfo = false;
					
					ScrollActivity activity = (ScrollActivity)getActivity();
					AbstFragment f = (AbstFragment) activity.findFragmentById(R.id.first_content);
					if (f instanceof AbstManageFragment) {
						
						AbstFragment f2 = (AbstFragment) ((AbstManageFragment)f).findFragmentById(R.id.fragment_container);
						if (f2 instanceof RepositoryResourceListFragment) {
							((RepositoryResourceListFragment)f2).updateList();
							((RepositoryResourceListFragment)f2).onDestinationSelected(srcPath, getPath(), mode);
							((RepositoryResourceListFragment)f2).saveSelectInfo("", "", 0);
						}
					}
					
					dismiss();
				}
			});
		} else {
			selectFolderButton.setEnabled(false);
			selectFolderButton.setTextColor(getResources().getColor(R.color.button_text_shadow));
		}
	}
	
	/**
	 * True only when the current folder is writable, and either srcPath is null, or the normalized
	 * destination differs from the normalized source and the non-empty srcName is not among the
	 * adapter's names. With no adapter the result is false.
	 */
	public boolean checkExecutable() {
		
		boolean result = false;
		
		//親が書き込み可能ディレクトリかどうかをチェック
		if (isWritable()) {
			//src と destinationが同じでないかをチェック
			if (srcPath == null) {
				result = true;
			} else {
				String afterPath = PathUtils.getNormalizedPath(getPath());
				String beforePath = PathUtils.getNormalizedPath(srcPath);
				
				if (!afterPath.equals(beforePath)) {
				    //コピー/移動先に同じ名前のファイルが存在しないかどうかをチェック
					if (srcName != null) {
						if (!"".equals(srcName)) {
							if (adapter != null) {
								ArrayList<String> nameList = adapter.getResourceNameList();
								if (!PathUtils.existsSameName(srcName, nameList)) {
									result = true;
								}
							}
						}
					}
					
				}
			}
		}
		
		return result;
	}
	
	/**
	 * @param index
	 * @param path
	 * @return path ディレクトリの最上段のディレクトリの場合はtrue/それ以外はfalse
	 */
	private boolean isTop(int index, String path) {
		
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
		
		return (path.equals(domain));
	}
}
