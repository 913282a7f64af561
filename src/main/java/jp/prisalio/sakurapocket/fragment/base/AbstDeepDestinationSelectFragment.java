/*
 * Lets the user pick a repository as the starting point for choosing a destination. A tap on a
 * content row records that repository for the parent container and asks, through a fragment event,
 * to browse it from "/". The operation mode and source path come from the fragment arguments, or
 * from saved state when there are none. Menu actions either go up to the parent folder or end the
 * choice by sending a completion event straight to the fragment event listener, carrying the path,
 * source path and mode.
 */
package jp.prisalio.sakurapocket.fragment.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import jp.prisalio.sakurapocket.ProselfApp;
import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.adapter.RepositoryListAdapter;
import jp.prisalio.sakurapocket.adapter.row.IRowItem;
import jp.prisalio.sakurapocket.fragment.event.FragmentEvent;
import jp.prisalio.sakurapocket.fragment.server.RepositoryManageFragment;
import jp.prisalio.sakurapocket.util.PathUtils;
import jp.prisalio.sakurapocket.widget.layout.FragmentMenu;

public abstract class AbstDeepDestinationSelectFragment extends AbstRepositoryListFragment {

	/**
	 * Fragment arguments as received in onCreate, read again later for "mode", "path" and
	 * "resource_names"; it stays null when the fragment was created without arguments.
	 */
	private Bundle extra;

	private int mode;
	private String srcPath;
	private String srcName;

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
	/**
	 * Derives the source's display name from srcPath; onCreate calls it after srcPath is set, so
	 * the name follows whichever bundle supplied the path.
	 */
	private void setSrcName() {
		srcName = PathUtils.getResourceName(srcPath);
	}

	@Override
	public void onResume() {
		super.onResume();

		RepositoryListAdapter listAdapter = adapter;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments win over saved state: the saved bundle is read only when no arguments were
		// given, so a recreated fragment that still has its arguments reloads mode and src_path
		// from them.
		Bundle extra = getArguments();
		if(extra != null) {
			this.extra = extra;
			mode = extra.getInt("mode");
			srcPath = extra.getString("src_path");
		}
		else if(savedInstanceState != null) {
			mode = savedInstanceState.getInt("mode");
			srcPath = savedInstanceState.getString("src_path");
		}
		setSrcName();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stored so onCreate can restore the mode and source path when the fragment has no
		// arguments.
		outState.putInt("mode", mode);
		outState.putString("src_path", srcPath);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void initFragmentMenu() {
		super.initFragmentMenu();
		// Starts from an empty menu and turns on only the items below; go-parent gets its label
		// but stays hidden, and exec starts disabled.
		hideAllMenuItem();

		setMenuItemText(R.id.action_go_parent, R.string.go_parent);
		setMenuItemVisible(R.id.action_go_parent, false);

		setMenuItemEnabled(R.id.action_exec, false);
		setMenuItemText(R.id.action_exec, getExecMenuTitle());
		setMenuItemVisible(R.id.action_exec, true);

		setMenuItemEnabled(R.id.action_back, true);
		setMenuItemVisible(R.id.action_back, true);
	}

	@Override
	public void onListItemClick(AbsListView l, View v, int position, long id) {
		if(v.isEnabled()) {

			// Only content rows start a selection; other rows, such as headers, are ignored.
			IRowItem row = (IRowItem)adapter.getItem(position);
			if(! row.isContent()) {
				return;
			}

			// The tapped position is published in a static field of RepositoryManageFragment and
			// is also stored in the app for this fragment's parent container.
			RepositoryManageFragment.index = position;

			Intent data = new Intent();
			data.putExtra("index", position);
			data.putExtra("path", (String)null);
			data.putExtra("top", true);
			ProselfApp app = (ProselfApp)getActivity().getApplication();
			// Repository info for the parent container is cleared before the new index is set, so
			// state from a previously chosen repository is not kept.
			app.clearRepositoryInfo(getParentContainerId());
			app.setRepositoryIndex(getParentContainerId(), position);
			// Browsing of the chosen repository begins at its root.
			startSelectDestination("/");
		}
	}

	public void moveParentDir() {
		String path = getPath();
		// The trailing slash is dropped first, so a folder path such as "/a/b/" ends in its own
		// name and the parent lookup works on "/a/b".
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
		// The resource names to be placed are carried from the arguments into every navigation
		// event.
		String[] resourceNames = extra.getStringArray("resource_names");
		data.putExtra("resource_names", resourceNames);
		sendFragmentEvent(268435457, data);
	}

	public void setFragmentMenuTitle() {
		String title = null;

		// Only mode 4 has a title here; in any other mode the current title is left unchanged.
		switch(mode) {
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
		// The do/while(false) block lets each handled item break out; ids that are not handled
		// fall through to the superclass.
		do{
			if(id == R.id.action_go_parent) {
				//親ディレクトリ移動
				moveParentDir();
				doing = true;
				break;
			}
			if(id == R.id.action_exec) {
				//決定 -- 実行
				Bundle data = extra;
				// The mode is read from the arguments, not from the mode field; in mode 4 the path
				// sent back is the argument "path", and otherwise it is the current location.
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
			// Back ends the selection with a null path.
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
		// Nothing is stopped or sent when no listener is attached.
		if(getFragmentEventListener() != null) {

			//タスク終了
			stopTask();

			//イベント生成
			FragmentEvent event = new FragmentEvent(this, 268435459);
			//イベントデータ
			Intent data = new Intent();
			data.putExtra("path", path);
			data.putExtra("src_path", AbstDeepDestinationSelectFragment.this.getSrcPath());
			data.putExtra("mode", AbstDeepDestinationSelectFragment.this.getMode());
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
			// Unlike notifyEnd, the path comes from the given bundle and the resource names are
			// included.
			data.putExtra("path", extra.getString("path"));
			data.putExtra("src_path", AbstDeepDestinationSelectFragment.this.getSrcPath());
			data.putExtra("mode", AbstDeepDestinationSelectFragment.this.getMode());
			data.putExtra("resource_names", extra.getStringArray("resource_names"));
			event.setData(data);
			//リスナーにイベント伝達
			getFragmentEventListener().onFragmentEvent(event);
		}
	}

	@Override
	public boolean onFragmentEvent(FragmentEvent event) {
		boolean done = false;

		// Events of these two types are consumed here and never reach the superclass.
		switch(event.getEventType()) {
		case 268435472 :
		case 268435473 :
			done = true;
			break;
		}

		// Other events go to the superclass, but its result is not passed on; false is returned
		// for them.
		if(! done) {
			super.onFragmentEvent(event);
		}
		return done;
	}

	private int getExecMenuTitle() {
		return R.string.decision;
	}

	@Override
	protected int getEditMenuItemId() {
		return 0;
	}
}
