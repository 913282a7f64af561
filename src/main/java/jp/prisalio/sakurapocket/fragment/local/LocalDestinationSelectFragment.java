/*
 * Lists the local directory at the fragment's path so a destination can be chosen, sorted by name
 * ascending. newInstance packs the path, source path, mode and a top flag into the arguments.
 * getResourceList reads the directory, drops dot entries, recomputes the top flag and passes the
 * list to setResourceList. setResourceList pushes writability and mode flags into the adapter
 * before the list itself.
 */
package jp.prisalio.sakurapocket.fragment.local;

import android.app.Activity;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;

import jp.prisalio.sakurapocket.ProselfApp;
import jp.prisalio.sakurapocket.data.LocalResource;
import jp.prisalio.sakurapocket.data.base.IResource;
import jp.prisalio.sakurapocket.fragment.base.AbstDestinationSelectFragment;
import jp.prisalio.sakurapocket.util.PathUtils;
import jp.prisalio.sakurapocket.util.SDCardUtils;
import jp.prisalio.sakurapocket.util.sort.SortUtils;

public class LocalDestinationSelectFragment extends AbstDestinationSelectFragment{

	public static LocalDestinationSelectFragment newInstance(String path, int mode){
		return LocalDestinationSelectFragment.newInstance(path, path, mode);
	}
	public static LocalDestinationSelectFragment newInstance(String path, String srcPath, int mode){
		LocalDestinationSelectFragment fragment = new LocalDestinationSelectFragment();
		Bundle args = new Bundle();
		args.putString("path", path);
		args.putString("src_path", srcPath);
		// top is true only when the normalized path is empty; getResourceList later also treats
		// "/" as top.
		args.putBoolean("top", "".equals(PathUtils.getNormalizedPath(path)));
		args.putInt("mode", mode);
		fragment.setArguments(args);
		return fragment;
	}


	@Override
	protected int getEditMenuItemId() {
		return 0;
	}


	@Override
	public void initParams(Activity activity) {
		ProselfApp app = (ProselfApp)activity.getApplication();
		if(app!=null){
			context = app.getApplicationContext();
		}
		setSortOrder(SortUtils.SortOrder.SORT_BY_NAME_ASC);
	}

	@Override
	public void getResourceList() {
		ArrayList<IResource> resourceListTmp = new ArrayList<IResource>();
		String path = PathUtils.getNormalizedPath(getPath());
		setFragmentMenuTitle();
		String[] resourceList = SDCardUtils.getLocalResourceList(path);
		for(int i=0; i<resourceList.length; i++){
			String resourceName = resourceList[i];
			// Dot entries are skipped so only real children of the directory are listed.
			if(".".equals(resourceName) || "..".equals(resourceName)){
				continue;
			}
			LocalResource localResource = new LocalResource(resourceName);
			resourceListTmp.add(localResource);
		}
		if(path.equals("") || path.equals("/")){
			setTop(true);
		} else {
			setTop(false);
		}
		setResourceList(resourceListTmp);
		setFragmentMenuTitle();
		initFragmentMenu();
	}
	@Override
	public void setResourceList(ArrayList<IResource> resourceList) {
		// Without an adapter the new list is not stored either, so resourceList keeps its previous
		// value.
		if(adapter == null){
			return;
		}
		File file = new File(getPath());
		// Writability of the current directory is recomputed from File.canWrite on every refresh.
		setWritable(file.canWrite());

		// Folder creation is switched off in the adapter on each refresh.
		adapter.setMakeDirEnabled(false);
		adapter.setTop(isTop());
		adapter.setEditMode(isEditMode());
		adapter.setSelectMode(isSelectMode());
		adapter.setResourceList(resourceList, getSortOrder());
		this.resourceList = resourceList;
	}


}
