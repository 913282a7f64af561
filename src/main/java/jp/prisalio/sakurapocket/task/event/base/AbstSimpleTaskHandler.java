/*
 * Handles the Boolean outcome of a task for a resource list fragment: the progress dialog is
 * dismissed first, then a success or failure dialog is picked from the result and the task's error
 * status. The dialog text comes from the message hooks near the end, which by default format
 * generic success, failure or HTTP-status strings around resId; subclasses override those hooks to
 * change the wording.
 */
package jp.prisalio.sakurapocket.task.event.base;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.base.AbstResourceListFragment;
import jp.prisalio.sakurapocket.fragment.event.base.AbstSimpleTaskFragmentHandler;
import jp.prisalio.sakurapocket.task.base.AbstProselfTask;

public abstract class AbstSimpleTaskHandler extends
		AbstSimpleTaskFragmentHandler implements
		AbstProselfTask.OnTaskExecutedListener<Boolean> {
	/**
	 * Resource id formatted into the default messages; set by the constructor.
	 */
	protected int resId;

	public AbstSimpleTaskHandler(AbstResourceListFragment f, int resourceId) {
		super(f);
		this.resId = resourceId;
	}

	@Override
	public void onTaskExecuted(AbstProselfTask task, Boolean result) {
		((AbstResourceListFragment) fragment).dismissProgressDialog();

		if (result.equals(true)) {
			showSuccessDialog();
		} else if (result.equals(false)) {
			// The status-bearing message is used only when a task (local operations pass none) has a
			// status list and the status is not -1; otherwise the plain failure message is shown.
			if ((task != null) && (task.getErrorStatuses() != null) && (task.getErrorStatus() != -1)) {
				showErrorDialog(task.getErrorStatus());
			} else {
				showErrorDialog();
			}
		}
	}

	/**
	 * These three take the resource id as a parameter so a subclass can name a different resource;
	 * the no-argument versions below use the field.
	 */
	protected String getSuccessString(int resId) {
		return getString(R.string.was_successful, resId);
	}

	protected String getFailedString(int resId) {
		return getString(R.string.was_failed, resId);
	}

	protected String getFailedStringWith(int resId, int status) {
		return getString(R.string.was_failed_with_http_response, resId, status);
	}

	protected String getSuccessString() {
		return getString(R.string.was_successful, resId);
	}

	protected String getFailedString() {
		return getString(R.string.was_failed, resId);
	}

	protected String getFailedStringWith(int status) {
		return getString(R.string.was_failed_with_http_response, resId, status);
	}

	@Override
	protected String getSuccessDialogMessage() {
		return getSuccessString();
	}

	@Override
	protected String getFailedDialogMessage() {
		return getFailedString();
	}

	@Override
	protected String getFailedDialogMessage(int errorStatus) {
		return getFailedStringWith(errorStatus);
	}
	
	/**
	 * Dialog button and cancel callbacks do nothing here.
	 */
	@Override
	public void onPositiveClick(Void arg0) {
	}

	@Override
	public void onNegativeClick(Void arg0) {
	}

	@Override
	public void onCancel() {
	}
}
