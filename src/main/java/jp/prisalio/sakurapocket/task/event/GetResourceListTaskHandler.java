/*
 * Delivers a fetched resource list to the list fragment that requested it and refreshes that
 * fragment's view. After the progress dialog is dismissed, a non-null list is stored, thumbnail
 * fragments also rebuild their list and thumbnails, and the menu title, menu and reload button are
 * then updated for every list fragment. A null list is reported through the base failure handling,
 * except on the destination-select fragment, where it is silently ignored. Unknown-host and other
 * exceptions each show their own message.
 */
package jp.prisalio.sakurapocket.task.event;

import java.util.ArrayList;

import jp.prisalio.sakurapocket.data.base.IResource;
import jp.prisalio.sakurapocket.fragment.base.AbstResourceListFragment;
import jp.prisalio.sakurapocket.fragment.event.base.AbstSimpleTaskFragmentHandler;
import jp.prisalio.sakurapocket.fragment.server.RepositoryDestinationSelectFragment;
import jp.prisalio.sakurapocket.fragment.server.RepositoryResourceThumbnailListFragment;
import jp.prisalio.sakurapocket.task.base.AbstProselfTask;

public class GetResourceListTaskHandler extends AbstSimpleTaskFragmentHandler implements AbstProselfTask.OnTaskExecutedListener<ArrayList<IResource>> {
	public GetResourceListTaskHandler(AbstResourceListFragment fragment) {
		super(fragment);
	}
	@Override
	protected String getSuccessDialogMessage() {
		return null;
	}
	@Override
	protected String getFailedDialogMessage() {
		return null;
	}
	@Override
	protected String getFailedDialogMessage(int errorStatus) {
		return null;
	}
	@Override
	public void onPositiveClick(Void result) {

	}
	@Override
	public void onNegativeClick(Void result) {

	}
	@Override
	public void onCancel() {

	}
	@Override
	public void onTaskExecuted(AbstProselfTask task, ArrayList<IResource> result) {
		final AbstResourceListFragment listFragment = (AbstResourceListFragment)fragment;
		listFragment.dismissProgressDialog();
		// Null means the fetch failed; an empty list still counts as success and is shown.
		if (result != null) {
			listFragment.setResourceList(result);
			if (listFragment instanceof RepositoryResourceThumbnailListFragment) {
				final RepositoryResourceThumbnailListFragment thumbnailFragment = (RepositoryResourceThumbnailListFragment)listFragment;
				// These four steps run in this order after the new list is stored, and only for
				// thumbnail fragments.
				thumbnailFragment.makeListView();
				thumbnailFragment.initThumbnailList();
				thumbnailFragment.releaseStaticList();
				thumbnailFragment.initShowThumbnailWithoutScroll();
			}
			listFragment.setFragmentMenuTitle();
			listFragment.initFragmentMenu();
			// The reload button is re-enabled only on success; the failure path leaves it as it
			// was.
			listFragment.enableReloadButton();
		} else {
			// A destination-select fragment gets no failure dialog or toast when its list cannot
			// be loaded.
			if (!(listFragment instanceof RepositoryDestinationSelectFragment)) {
				onFailed(task);
			}
		}
	}

	@Override
	public void onUnknownHostException() {
		// The toast comes first, then the fragment event.
		fragment.showCanNotConnectToServerToast();
		// notifies the fragment that fetching the resource list failed
		fragment.sendFragmentEvent(268435490);
	}	
	/**
	 * Unlike the unknown-host case, no fragment event is sent here, only a message.
	 */
	@Override
	public void onOtherException() {
		fragment.showCanNotGetFileList();
	}

}
