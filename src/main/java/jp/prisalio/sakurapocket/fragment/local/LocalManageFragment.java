/*
 * Hosts the local-storage screens in one container and routes fragment events between them. It
 * starts at a list of the Download folder on external storage. By event code it pushes list,
 * destination-select, repository-list or web-view fragments or opens the detail activity, and
 * unhandled codes go to the superclass. A selection flow saves the back-stack depth in a check
 * count; when it ends, the stack pops to that depth and the chosen path goes to the list fragment
 * on top.
 */
package jp.prisalio.sakurapocket.fragment.local;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import androidx.fragment.app.Fragment;

import java.io.File;

import jp.prisalio.sakurapocket.ProselfApp;
import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.activity.LocalResourceDetailActivity;
import jp.prisalio.sakurapocket.fragment.WebViewFragment;
import jp.prisalio.sakurapocket.fragment.base.AbstDestinationSelectFragment;
import jp.prisalio.sakurapocket.fragment.base.AbstFragment;
import jp.prisalio.sakurapocket.fragment.base.AbstManageFragment;
import jp.prisalio.sakurapocket.fragment.event.FragmentEvent;
import jp.prisalio.sakurapocket.fragment.server.RepositoryDestinationSelectFragment;

public class LocalManageFragment extends AbstManageFragment {

	/**
	 * Static, so its value is shared by every instance and copied into each list fragment that
	 * startLocalResourceListFragment starts.
	 */
	public static boolean localManageOneBackFlag = false;

	public static LocalManageFragment newInstance(int parentContainerId) {
		LocalManageFragment fragment = new LocalManageFragment();
		fragment.setParentContainerId(parentContainerId);
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}
	public LocalManageFragment() {
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onResume(){
		super.onResume();
	}
	@Override
	public AbstFragment createFirstFragment(){
		String path = Environment.getExternalStorageDirectory() + "/Download";
		File downloadDir = new File(path);
		// The folder is created if absent; mkdir creates only the last path level.
		if(!downloadDir.exists()){
			downloadDir.mkdir();
		}
		final AbstFragment abstFragment = LocalResourceListFragment.newInstance(path);
		abstFragment.setParentContainerId(getParentContainerId());
		return abstFragment;
	}

	@Override
	public boolean onFragmentEvent(FragmentEvent event) {
		boolean handled = true;
		int eventType = event.getEventType();
		Intent intent = event.getEventData();
		switch(eventType){
		case 268435457:
			// A negative check count means no selection flow is open, so only the first screen of
			// a flow stores the back-stack depth and nested pushes do not overwrite it.
			if(getCheckCount()<0){
				setCheckCount(getBackStackCount());
			}
			startDestinationSelectFragment(intent.getStringExtra("path"), intent.getStringExtra("src_path"), intent.getIntExtra("mode", -1));
			break;
		case 268435458:
			if(getCheckCount()<0){
				setCheckCount(getBackStackCount());
			}
			startRepositoryListFragment();
			break;
		case 268435459:
			onEndSelectDestination(intent);
			break;
		case 805306369:
			startLocalResourceListFragment(intent.getStringExtra("path"));
			break;
		case 805306370:
			// The event's own intent is reused, retargeted to the detail activity and started with
			// request code 288.
			intent.setClass(context, LocalResourceDetailActivity.class);
			startActivityForResult(intent, 288);
			break;
		case 805306371:
			startLocalResourceListFragment(intent.getStringExtra("path"));
			break;
		case 536870915:
			startDestinationSelectFragment(intent.getStringExtra("path"), intent.getIntExtra("index", -1));
			break;
		case 268435463:
			startWebViewFragmet(intent.getStringExtra("path"));
			break;
		default:
			handled = false;
		}
		if(!handled){
			return super.onFragmentEvent(event);
		}
		return handled;
	}
	private void onEndSelectDestination(Intent extras) {
		// Pops to the depth saved when the flow began, then clears it to -1 so the next flow
		// records a fresh depth; the container lookup after that sees the fragment that started
		// the flow.
		popBackStackForCheckCount();
		setCheckCount(-1);
		Fragment targetFragment = findFragmentById(R.id.fragment_container);

		if(targetFragment instanceof LocalResourceListFragment){
			((LocalResourceListFragment)targetFragment).onDestinationSelected(extras.getStringExtra("src_path"), extras.getStringExtra("path"), extras.getIntExtra("mode", -1));
		}
	}

	private void startRepositoryListFragment(){
		AbstFragment abstFragment = UploadRepositoryListFragment.newInstance();
		startFragment(abstFragment);
	}
	private void startDestinationSelectFragment(String path, int index){//Upload
		// A null path with a non-negative index starts an upload from scratch: this container's
		// stored upload info is cleared and the index saved. Any other input keeps the stored
		// info.
		if(path==null){
			if(index>=0){
				ProselfApp app = (ProselfApp)this.getActivity().getApplication();
				app.clearUploadInfo(getParentContainerId());
				app.setUploadIndex(getParentContainerId(), index);
			}
		}
		// Always uses mode 4 with an empty source path, so the server-side destination fragment is
		// chosen below.
		startDestinationSelectFragment(path, "", 4);

	}
	protected void startDestinationSelectFragment(String path, String srcPath, int mode){
		AbstDestinationSelectFragment abstFragment = null;
		// mode 4 selects a destination on the server (upload)
		if(mode != 4){
			abstFragment = LocalDestinationSelectFragment.newInstance(path, srcPath, mode);
		} else {
			abstFragment = RepositoryDestinationSelectFragment.newInstance(path, srcPath, mode);
		}
		if(abstFragment != null){
			startFragment(abstFragment);
		}
	}
	private void startLocalResourceListFragment(String path) {
		AbstFragment abstFragment = LocalResourceListFragment.newInstance(path);
		abstFragment.setLocalOneBackFlag(localManageOneBackFlag);
		startFragment(abstFragment);
	}

	private void startLocalResourceDetailFragment(String path){
		AbstFragment abstFragment = LocalResourceDetailFragment.newInstance(path);
		startFragment(abstFragment);
	}

	private void startWebViewFragmet(String url){
		WebViewFragment fragment = WebViewFragment.newInstance("file://" + url);
		startFragment(fragment);
	}
	@Override
	public int getLayoutId() {
		return R.layout.view_fragment_manage;
	}


	@Override
	public void toggleEditMode() {
		//Do nothing
	}

	@Override
	public boolean isDroppable() {
		// Dropping is allowed only when the visible fragment is a local list whose directory is
		// writable.
		Fragment f = findFragmentById(R.id.fragment_container);
		if(f instanceof LocalResourceListFragment){
			return ((LocalResourceListFragment)f).isWritable();
		}
		return false;
	}
	@Override
	public boolean isEditMenuVisible() {
		return false;
	}
}
