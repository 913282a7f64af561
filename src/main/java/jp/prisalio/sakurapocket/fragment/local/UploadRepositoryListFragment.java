/*
 * Repository list that LocalManageFragment starts for event 268435458. It reuses
 * AbstRepositoryListFragment with the edit menu hidden and a delete-button callback that does
 * nothing.
 */
package jp.prisalio.sakurapocket.fragment.local;

import android.os.Bundle;

import jp.prisalio.sakurapocket.adapter.row.IRowItem;
import jp.prisalio.sakurapocket.fragment.base.AbstRepositoryListFragment;

public class UploadRepositoryListFragment extends AbstRepositoryListFragment {

	public static UploadRepositoryListFragment newInstance() {
		UploadRepositoryListFragment fragment = new UploadRepositoryListFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	public UploadRepositoryListFragment() {

	}
	@Override
	public void onDeleteButtonClick(int position, IRowItem data) {

	}
	@Override
	public boolean isEditMenuVisible() {
		return false;
	}
}
