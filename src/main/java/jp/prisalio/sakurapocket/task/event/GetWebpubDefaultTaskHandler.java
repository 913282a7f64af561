/*
 * Passes the HashMap of web-publication defaults from a task to an AbstWebpubPreferenceFragment.
 * The progress dialog is dismissed first, and onTaskFinished is called on both success and
 * failure. All dialog messages are null and the click and cancel callbacks are empty.
 */
package jp.prisalio.sakurapocket.task.event;

import java.util.HashMap;

import jp.prisalio.sakurapocket.fragment.base.AbstWebpubPreferenceFragment;
import jp.prisalio.sakurapocket.fragment.event.base.AbstSimpleTaskFragmentHandler;
import jp.prisalio.sakurapocket.task.base.AbstProselfTask;

public class GetWebpubDefaultTaskHandler extends AbstSimpleTaskFragmentHandler implements AbstProselfTask.OnTaskExecutedListener<HashMap> {

	public GetWebpubDefaultTaskHandler(AbstWebpubPreferenceFragment fragment) {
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
	public void onTaskExecuted(AbstProselfTask task, HashMap result) {
		AbstWebpubPreferenceFragment preferenceFragment = (AbstWebpubPreferenceFragment)fragment;
		preferenceFragment.dismissProgressDialog();
		// The fragment's onTaskFinished must accept null, because on failure it is called with the
		// null result.
		if (result != null) {
			preferenceFragment.onTaskFinished(result);
		} else {
			// The failure is reported before the fragment is told that the task has finished.
			onFailed(task);
			preferenceFragment.onTaskFinished(result);
		}
	}
}
