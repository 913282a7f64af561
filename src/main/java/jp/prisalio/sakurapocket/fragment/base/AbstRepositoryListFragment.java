/*
 * Lists the saved repositories from AppPreferences through a RepositoryListAdapter. On view
 * creation it copies user and password from the activity's intent into the application object and
 * into static fields of RepositoryManageFragment. It then sends exactly one startup event, chosen
 * from the upload flag, the intent data, the app's stored path and gallery mode. Row clicks send
 * events that carry the row position. resetList rebuilds the adapter on resume and whenever edit
 * mode is toggled.
 */
package jp.prisalio.sakurapocket.fragment.base;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import java.util.ArrayList;

import jp.prisalio.sakurapocket.ProselfApp;
import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.activity.ScrollActivity;
import jp.prisalio.sakurapocket.adapter.RepositoryListAdapter;
import jp.prisalio.sakurapocket.adapter.row.IRowItem;
import jp.prisalio.sakurapocket.data.RepositoryListItemFooter;
import jp.prisalio.sakurapocket.fragment.server.RepositoryManageFragment;
import jp.prisalio.sakurapocket.pref.AppPreferences;
import jp.prisalio.sakurapocket.pref.RepositoryPreferences;

public abstract class AbstRepositoryListFragment  extends AbstEditModeFragment 
		implements RepositoryListAdapter.OnDeleteButtonClickListener
{
	
	/**
	 * Recreated by resetList and released in onDestroy.
	 */
	protected RepositoryListAdapter adapter;

	/**
	 * Static, so it is shared by every instance. It is cleared on each normal-mode click on a
	 * content row.
	 */
	public static boolean emptyFlag;

	private boolean firstOpenFlag = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		resetList();

		Intent intent = new Intent();
		intent = getActivity().getIntent();
		ProselfApp app = ((ProselfApp)getActivity().getApplication());
		// The first repository index is reset to 0 every time the view is created.
		app.setFirstRepositoryIndex(0);
		app.setFirstRepositoryUser(intent.getStringExtra("user"));
		app.setFirstRepositoryPassword(intent.getStringExtra("password"));

		RepositoryManageFragment.username = intent.getStringExtra("user");
		RepositoryManageFragment.password = intent.getStringExtra("password");

		// The flag is cleared on the activity intent after sending, so a later onCreateView takes
		// one of the other branches. The early return skips them this time.
		if(intent.getBooleanExtra("end_upload_flag", false) == true){
			sendFragmentEvent(536870933, intent);
			intent.putExtra("end_upload_flag", false);
			return view;
		}

		// Precedence is intent data first, then the app's stored path, then the default event.
		// Gallery mode chooses between each pair of events.
		if(intent.getData() != null){
			if(intent.getBooleanExtra("direct_upload", false) == true){
				//直接アップロードの時に処理する
				if(AppPreferences.isGalleryMode(context)){
					sendFragmentEvent(536870937, intent);
				}else{
					sendFragmentEvent(536870931, intent);
				}
				// Only a ScrollActivity receives the uri, and its uploadFlag is reset.
				if(getActivity() instanceof ScrollActivity){
					((ScrollActivity)getActivity()).uri = intent.getData();
					ScrollActivity.uploadFlag = false;
				}
			}else{
				sendFragmentEvent(536870932, intent);
			}
		}else if(app.getPath() != null){
			// The stored path is copied onto the intent under "path" for the receiver.
			intent.putExtra("path", app.getPath());
			if(AppPreferences.isGalleryMode(context)){
				sendFragmentEvent(536870937, intent);
			}else{
				sendFragmentEvent(536870931, intent);
			}
		}else{
			if(AppPreferences.isGalleryMode(context)){
				sendFragmentEvent(536870945, intent);
			}else{
				sendFragmentEvent(536870930, intent);
			}
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		setFragmentMenuTitle(R.string.server_list);
		// Rebuilt on every resume so that changed repository preferences appear. Repository info
		// for this container is then cleared in the app object.
		resetList();
		Activity activity = getActivity();
		if(activity != null){
			((ProselfApp)activity.getApplication()).clearRepositoryInfo(getParentContainerId());
		}
	}

	@Override
	public void onDestroy() {
		if(adapter != null){
			adapter.onDestroy();
		}
		adapter = null;
		super.onDestroy();
	}

	@Override
	public void onListItemClick(AbsListView parent, View view, int position, long id) {
		super.onListItemClick(parent, view, position, id);
		// The position indexes the adapter. In edit mode the footer row is the last position.
		IRowItem item = (IRowItem) adapter.getItem(position);
		if(isEditMode()){
			if(item.isContent()){
				sendIntFragmentEvent(536870914, "index", position);
			}else if(item.isFooter()){
				sendFragmentEvent(536870913);
			}
		}else if(item.isContent()){
			// Repository preferences are stored per list position.
			SharedPreferences prefs = RepositoryPreferences.getPrefs(getActivity(), position);
			String url = prefs.getString("url", "");
			// URLの最後の"/"の直前が"/"でなければ末尾をパスとして扱う
			boolean last_path_flag = 
					(url.lastIndexOf("/")!=-1) 
						&& ( url.lastIndexOf("/")
								- (url.substring(0,url.lastIndexOf("/")).lastIndexOf("/"))
							)!=1;
			emptyFlag = false;

			Intent intent = new Intent();
			intent.putExtra("index", position);
			// The defaults are no path and top true. The path is replaced below only when the URL
			// ends in a path segment.
			intent.putExtra("path", (String) null);
			intent.putExtra("top", true);
			if(last_path_flag
					&&url.lastIndexOf("/")+1<= url.length()){
				String displayname = 
						url.substring(
								url.lastIndexOf("/")+1,url.length());
				intent.putExtra("displayname", displayname);
				intent.putExtra("path", displayname);
				intent.putExtra("last_path_flag", last_path_flag);
			}
			sendFragmentEvent(536870915, intent);
		}
	}

	protected void resetList() {
		AbsListView list = getListView();
		// The first visible row is remembered so that the rebuilt list keeps its scroll position.
		int position = list != null ? list.getFirstVisiblePosition() : 0;
		ArrayList<IRowItem> data = null;

		// Without a context the existing adapter is kept and only its mode and footer are
		// refreshed.
		if(context != null){
			data = AppPreferences.getRepositoryList(context);
			if(adapter != null){
				// The list is detached before the old adapter is destroyed.
				setListAdapter(null);
				adapter.onDestroy();
				adapter = null;
			}
			adapter = new RepositoryListAdapter(context, data);
			adapter.setOnDeleteButtonClickListener(this);
		}

		adapter.setEditMode(isEditMode());

		if(isEditMode()){
			// The footer is removed before it is added, so repeated calls leave only one footer.
			adapter.removeFooter();
			adapter.addItem(new RepositoryListItemFooter());
		}

		setListAdapter(adapter);
		if(list != null){
			list.setSelection(position);
		}
	}

	@Override
	public void toggleEditMode(){
		// Rebuilt after toggling so that the adapter's edit flag and footer match the new mode.
		super.toggleEditMode();
		resetList();
	}

	@Override
	protected int getEditMenuItemId() {
		return R.id.action_edit_left;
	}

	@Override
	public int getLayoutId() {
		return R.layout.view_fragment_list;
	}
	
	@Override
	public boolean isEditMenuVisible(){
		return true;
	}

}
