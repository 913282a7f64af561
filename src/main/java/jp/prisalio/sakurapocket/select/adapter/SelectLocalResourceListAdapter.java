/*
 * Lists local files for choosing a folder. Entries that PathUtils marks as hidden are dropped when
 * the list is composed. A row is enabled only when it is a folder whose normalized path differs
 * from srcPath.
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

public class SelectLocalResourceListAdapter extends AbstSelectResourceListAdapter {
	/**
	 * Path compared, after PathUtils normalization, with every row; the row that matches it is
	 * always shown disabled.
	 */
	private String srcPath;
	
	public String getSrcPath() {
		return srcPath;
	}
	
	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
	}
	

	public SelectLocalResourceListAdapter(Context context) {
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
		
		// Both conditions must hold, so a file is never selectable and neither is the folder
		// matching srcPath. setEnabled and setActivated change together, so the row's state and
		// its background stay in step.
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
		
		if(menuIcon != null) {
			menuIcon.setOnClickListener(null);
		}
		
		return layout;
	}
	
	/**
	 * Overrides the base copy so that hidden names never reach itemList, while resourceList itself
	 * keeps them.
	 */
	@Override
	public void composeList() {
		itemList.clear();
		
		for(IResource resource : resourceList) {
			if(PathUtils.isHiddenFile(resource.getName())) {
				// 処理しない
			}
			else {
				itemList.add(resource);
			}
		}
		
		notifyDataSetChanged();
	}
}
