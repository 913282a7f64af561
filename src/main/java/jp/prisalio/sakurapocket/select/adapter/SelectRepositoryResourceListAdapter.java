/*
 * Lists repository resources for choosing a folder, using the same row rule as the local list: a
 * row is enabled only for a folder whose normalized path differs from srcPath. It adds no
 * filtering, so composeList copies every resource. Its type is one of the two that the base
 * adapter checks before handling thumbnails.
 */
package jp.prisalio.sakurapocket.select.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.adapter.row.IRowItem;
import jp.prisalio.sakurapocket.data.base.IResource;
import jp.prisalio.sakurapocket.select.adapter.base.AbstSelectResourceListAdapter;
import jp.prisalio.sakurapocket.util.PathUtils;

public class SelectRepositoryResourceListAdapter extends AbstSelectResourceListAdapter {
	private String srcPath;
	
	public String getSrcPath() {
		return srcPath;
	}
	
	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
	}
	

	public SelectRepositoryResourceListAdapter(Context context) {
		super(context);
	}

	@Override
	protected View getContentView(int position, View layout, ViewGroup parent,
			IRowItem item) {
		layout = super.getContentView(position, layout, parent, item);
		
		IResource res = (IResource)item;
		String currentPath = PathUtils.getNormalizedPath(res.getPath());
		String targetPath = PathUtils.getNormalizedPath(srcPath);
		View menuIcon = layout.findViewById(R.id.menu_icon);
		View row = layout.findViewById(R.id.row);
		
		// フォルダのみ選択可能
		boolean flagEnable = res.isDirectory();
			
		setViewBackground(menuIcon, R.drawable.ic_action_next_item);
		
		// Files and the folder matching srcPath get the disabled background and state.
		if(flagEnable && !currentPath.equals(targetPath)) {
			layout.setEnabled(true);
			layout.setActivated(true);
			
			setViewBackground(row, R.drawable.list_row_bg);
		}
		else {
			layout.setEnabled(false);
			layout.setActivated(false);
			setViewBackground(row, R.drawable.list_row_bg_disable);
		}
		
		// Clears any listener left on a recycled row's menu icon.
		if(menuIcon != null) {
			menuIcon.setOnClickListener(null);
		}
		
		return layout;
	}
}
