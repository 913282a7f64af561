/*
 * Lists the folders of a location so the user can choose where a copy, move (modes 1 and 2) or
 * upload (mode 4) should go. Each folder tap or go-parent request sends a navigation event
 * carrying the target path plus the source path, mode, resource names and back path. The exec
 * button is enabled only when the current folder is a valid destination. Exec and back end the
 * choice by sending a completion event to the fragment event listener. Empty overrides switch off
 * the drawer, rename, folder creation, delete and edit mode.
 */
package jp.prisalio.sakurapocket.fragment.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import java.util.ArrayList;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.adapter.DestinationListAdapter;
import jp.prisalio.sakurapocket.adapter.base.AbstResourceListAdapter;
import jp.prisalio.sakurapocket.adapter.row.IRowItem;
import jp.prisalio.sakurapocket.adapter.row.MakeDirHeader;
import jp.prisalio.sakurapocket.data.DrawerMenuType;
import jp.prisalio.sakurapocket.data.base.IResource;
import jp.prisalio.sakurapocket.fragment.event.FragmentEvent;
import jp.prisalio.sakurapocket.util.PathUtils;
import jp.prisalio.sakurapocket.widget.layout.FragmentMenu;

public abstract class AbstDestinationSelectFragment extends AbstResourceListFragment {

	/**
	 * Fragment arguments from onCreate, read later for "mode", "path" and "resource_names"; it
	 * stays null if none were given.
	 */
	private Bundle extra;
	private boolean isInDefaultFolder = false;

	private int mode;
	private String srcPath;
	private String srcName;
	/**
	 * Taken from the "back_path" argument and passed on unchanged in navigation and completion
	 * events; it is not written to saved instance state.
	 */
	private String backPath;

	public boolean isInDefaultFolder() {
		return isInDefaultFolder;
	}
	public void setInDefaultFolder(boolean isInDefaultFolder) {
		this.isInDefaultFolder = isInDefaultFolder;
	}
	public int getMode() {
		return mode;
	}
	public void setMode(int mode) {
		this.mode = mode;
	}
	public String getSrcPath() {
		return srcPath;
	}
	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
	}
	public String getSrcName() {
		return srcName;
	}
	public void setSrcName(String srcName) {
		this.srcName = srcName;
	}
	private void setSrcName() {
		srcName = PathUtils.getResourceName(srcPath);
	}

	/**
	 * These no-op overrides switch off drawer, editing and folder-management actions while a
	 * destination is being chosen.
	 */
	@Override
	public void closeDrawer() {
	}
	@Override
	public void openDrawer(ArrayList<IRowItem> checked_row) {
	}
	@Override
	public void onDrawerMenuItemClick(ArrayList<IRowItem> checked, DrawerMenuType type) {
	}

	@Override
	public void rename(IResource target, String new_name) {
	}
	@Override
	public void makeDirectory(String new_name) {
	}
	@Override
	public void delete(ArrayList<IRowItem> checked_row) {
	}

	/**
	 * Edit mode is always reported as off, and setEditMode and toggleEditMode cannot turn it on.
	 */
	@Override
	public boolean isEditMode() {
		return false;
	}
	@Override
	public void setEditMode(boolean mode) {
	}
	@Override
	public void toggleEditMode() {
	}
	@Override
	public boolean isEditMenuVisible() {
		return false;
	}
	@Override
	protected int getEditMenuItemId() {
		return 0;
	}
	@Override
	public void showNewFolderNameInputDialog() {
	}
	@Override
	public void onResume() {
		// Every instance is an AbstResourceListFragment, so updateFlag is always set before
		// super.onResume runs.
		if(this instanceof AbstResourceListFragment) {
			updateFlag = true;
		}
		super.onResume();

		updateList();
		// The cast relies on createAdapter returning a DestinationListAdapter; the adapter
		// receives the source path after the list update.
		if(adapter != null) {
			((DestinationListAdapter)adapter).setSrcPath(srcPath);
		}
		String path = getPath();
		// HEADER の設定
		String tmp_path;
		String header_path;
		// header_path is the parent of the current folder: "/a/b/" gives tmp_path "/a/b" and
		// header "/a", and "/a/b" also gives "/a".
		if(path.endsWith("/")) {
			int last_slash = path.lastIndexOf("/");
			tmp_path = path.substring(0, last_slash);
			last_slash = tmp_path.lastIndexOf("/");
			header_path = tmp_path.substring(0, last_slash);
		} else {
			int last_slash = path.lastIndexOf("/");
			header_path = path.substring(0, last_slash);
		}
		// At the first level the parent is "" or "/" (for example "/a/" gives ""), so the view is
		// marked as top; deeper paths are not.
		if (!header_path.equals("") && !header_path.equals("/")) {
			setTop(false);
		} else {
			setTop(true);
		}

		getPath();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extra = getArguments();
		// Arguments take priority and saved state is read only when there are none; back_path is
		// only ever read from the arguments.
		if(extra != null) {
			this.extra = extra;
			mode = extra.getInt("mode");
			srcPath = extra.getString("src_path");
			backPath = extra.getString("back_path");
		}
		else if(savedInstanceState != null) {
			mode = savedInstanceState.getInt("mode");
			srcPath = savedInstanceState.getString("src_path");
		}
		setSrcName();
		// resetList runs only after the mode and source fields are set.
		resetList();
	}

	@Override
	public AbstResourceListAdapter createAdapter() {
		// onResume casts the adapter to this type.
		return new DestinationListAdapter(context);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("mode", mode);
		outState.putString("src_path", srcPath);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void initFragmentMenu() {
		super.initFragmentMenu();
		hideAllMenuItem();

		// The exec item's enabled state comes from checkExecutable each time the menu is built.
		setMenuItemEnabled(R.id.action_exec, checkExecutable());
		setMenuItemText(R.id.action_exec, getExecMenuTitle());
		setMenuItemVisible(R.id.action_exec, true);

		setMenuItemEnabled(R.id.action_back, true);
		setMenuItemVisible(R.id.action_back, true);
	}

	private int getExecMenuTitle() {
		int execDefaultTitleResId;
		// Mode 1 shows the copy label, mode 2 the move label, and every other mode, upload
		// included, shows the decision label.
		switch(mode) {
		case 1 :
			execDefaultTitleResId = R.string.copy;
			break;
		case 2 :
			execDefaultTitleResId = R.string.move;
			break;
		default :
			execDefaultTitleResId = R.string.decision;
		}

		return execDefaultTitleResId;
	}

	public boolean checkExecutable() {
		// Writability is the first requirement; in mode 4, or with no source path, it is the only
		// one.
		boolean executable = isWritable();
		if(executable) {
			if(srcPath != null && mode != 4) {
				String path = getPath();
				// Both paths go through PathUtils.getNormalizedPath before being compared, rather
				// than being compared as raw strings.
				path = PathUtils.getNormalizedPath(path);
				String src = PathUtils.getNormalizedPath(srcPath);

				// 移動先がコピー元・移動元の場合はfalse
				if(path.equals(src)) {
					return false;
				}

				// An unknown source name or a missing adapter makes the folder not executable.
				if(srcName == null || "".equals(srcName) || adapter == null) {
					return false;
				}

				// 同名ファイルが存在する場合はfalse
				ArrayList<String> curResList = adapter.getResourceNameList();
				// Example: if srcName is "a.txt" and PathUtils.existsSameName finds it among the
				// listed names, exec stays disabled.
				if(PathUtils.existsSameName(srcName, curResList)) {
					return false;
				}
			}
		}
		else {
			//書き込み不可
			executable = false;
		}

		return executable;
	}

	@Override
	public void onListItemClick(AbsListView l, View v, int position, long id) {
		// The superclass handling runs before this navigation.
		super.onListItemClick(l, v, position, id);
		if(v.isEnabled()) {

			// Rows are read from listAdapter here, not from adapter.
			IRowItem row = (IRowItem)listAdapter.getItem(position);
			// The MakeDirHeader row acts as the go-up entry and content rows open their own path;
			// any other row does nothing.
			if(row instanceof MakeDirHeader) {
				//親ディレクトリ移動
				moveParentDir();
			}
			else {
				//コンテンツを開く
				if(row.isContent()) {
					String startPath = ((IResource)row).getPath();
					startSelectDestination(startPath);
				}
			}
		}
	}

	public void moveParentDir() {
		String path = getPath();
		// Dropping the trailing slash makes the parent lookup work on "/a/b" instead of "/a/b/".
		if(path != null && path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		//親ディレクトリ移動
		path = PathUtils.getResourcePath(path);
		startSelectDestination(path);
	}

	public void startSelectDestination(String path) {
		Intent data = new Intent();
		data.putExtra("path", path);
		data.putExtra("src_path", getSrcPath());
		data.putExtra("mode", getMode());
		String[] resourceNames = extra.getStringArray("resource_names");
		data.putExtra("resource_names", resourceNames);
		// back_path is carried along with each navigation event.
		data.putExtra("back_path", backPath);
		sendFragmentEvent(268435457, data);
	}

	@Override
	public void setFragmentMenuTitle() {
		String title = null;

		// Modes without a case keep the current title.
		switch(mode) {
		case 1 :
			title = getString(R.string.destination_select, getString(R.string.copy));
			break;
		case 2 :
			title = getString(R.string.destination_select, getString(R.string.move));
			break;
		case 4 :
			title = getString(R.string.destination_select, getString(R.string.upload));
			break;
		}

		if(title != null) {
			setFragmentMenuTitle(title);
		}
	}

	@Override
	public boolean onFragmentMenuItemSelected(FragmentMenu fragmentMenu, View v) {
		requestFocus();
		int id = v.getId();

		boolean doing = false;
		do{
			if(id == R.id.action_go_parent) {

				// In mode 4, go-parent does not navigate; it sends event 268435489 with no data
				// instead.
				if (mode != 4) {
					//親ディレクトリ移動
					moveParentDir();
				} else {
					sendFragmentEvent(268435489);
				}
				doing = true;
				break;
			}
			if(id == R.id.action_exec) {
				//決定 -- 実行
				Bundle data = extra;
				// The mode is read from the arguments; mode 4 returns the argument "path", and
				// other modes return the folder now shown.
				if(data.getInt("mode") == 4) {
					uploadNotifyEnd(data);
				}
				else {
					String path = getPath();
					notifyEnd(path);
				}
				doing = true;
				break;
			}
			// Back ends the choice with a null path.
			if(id == R.id.action_back) {
				//戻る
				notifyEnd(null);
				doing = true;
				break;
			}
		}while(false);

		if(! doing) {
			return super.onFragmentMenuItemSelected(fragmentMenu, v);
		}
		return doing;
	}

	public void notifyEnd(String path) {
		// Without a listener, nothing is stopped or sent.
		if(getFragmentEventListener() != null) {

			//タスク終了
			stopTask();

			//イベント生成
			FragmentEvent event = new FragmentEvent(this, 268435459);
			//イベントデータ
			Intent data = new Intent();
			data.putExtra("path", path);
			data.putExtra("src_path", AbstDestinationSelectFragment.this.getSrcPath());
			data.putExtra("mode", AbstDestinationSelectFragment.this.getMode());
			data.putExtra("back_path", backPath);
			event.setData(data);
			//リスナーにイベント伝達
			getFragmentEventListener().onFragmentEvent(event);
		}
	}

	public void uploadNotifyEnd(Bundle extra) {
		if(getFragmentEventListener() != null) {

			//タスク終了
			stopTask();

			//イベント生成
			FragmentEvent event = new FragmentEvent(this, 268435459);
			//イベントデータ
			Intent data = new Intent();
			// The path comes from the bundle and the resource names are added; back_path is not
			// included here.
			data.putExtra("path", extra.getString("path"));
			data.putExtra("src_path", AbstDestinationSelectFragment.this.getSrcPath());
			data.putExtra("mode", AbstDestinationSelectFragment.this.getMode());
			data.putExtra("resource_names", extra.getStringArray("resource_names"));
			event.setData(data);
			//リスナーにイベント伝達
			getFragmentEventListener().onFragmentEvent(event);
		}
	}

	@Override
	public boolean onFragmentEvent(FragmentEvent event) {
		boolean done = false;

		// These two event types are consumed; others go to the superclass, whose result is not
		// passed on.
		switch(event.getEventType()) {
		case 268435472 :
		case 268435473 :
			done = true;
			break;
		}

		if(! done) {
			super.onFragmentEvent(event);
		}
		return done;
	}
}
