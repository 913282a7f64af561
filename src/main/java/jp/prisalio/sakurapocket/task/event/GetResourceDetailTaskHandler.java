/*
 * Delivers a fetched resource detail to a RepositoryResourceDetailFragment. Once the task ends the
 * progress dialog is dismissed; a non-null detail is stored and the title and menu refreshed,
 * while null goes to the base class failure handling. All dialog messages are null and the click
 * and cancel callbacks are empty.
 */
package jp.prisalio.sakurapocket.task.event;

import jp.prisalio.sakurapocket.data.RepositoryResourceDetail;
import jp.prisalio.sakurapocket.fragment.event.base.AbstSimpleTaskFragmentHandler;
import jp.prisalio.sakurapocket.fragment.server.RepositoryResourceDetailFragment;
import jp.prisalio.sakurapocket.task.base.AbstProselfTask;

public class GetResourceDetailTaskHandler extends AbstSimpleTaskFragmentHandler implements
		AbstProselfTask.OnTaskExecutedListener<RepositoryResourceDetail> {

	public GetResourceDetailTaskHandler(RepositoryResourceDetailFragment fragment) {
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
	public void onTaskExecuted(AbstProselfTask task, RepositoryResourceDetail result) {
		// The cast requires that this handler was built with a RepositoryResourceDetailFragment.
		RepositoryResourceDetailFragment repositoryDetailFragment = (RepositoryResourceDetailFragment)fragment;
		repositoryDetailFragment.dismissProgressDialog();
		if (result != null) {
			// The detail is stored before the title and menu are rebuilt.
			repositoryDetailFragment.setResourceDetail(result);
			repositoryDetailFragment.setActionBarTitle();
			repositoryDetailFragment.initFragmentMenu();
		} else {
			// A null result is the only failure signal this handler checks.
			onFailed(task);
		}
	}


}
