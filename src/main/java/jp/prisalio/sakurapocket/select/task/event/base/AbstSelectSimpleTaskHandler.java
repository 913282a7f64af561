/*
 * Handles the Boolean result of a simple task started from a resource list fragment. It first
 * dismisses the fragment's progress dialog, then shows a success dialog, passes login timeouts to
 * onFailed, or shows an error dialog with or without a status code. Dialog messages come from
 * R.string templates whose first argument is a resource id, normally the resId given at
 * construction. The cancel and button callbacks do nothing here.
 */
package jp.prisalio.sakurapocket.select.task.event.base;

import java.net.SocketTimeoutException;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.select.fragment.base.AbstSelectResourceListFragment;
import jp.prisalio.sakurapocket.select.fragment.event.base.AbstSelectSimpleTaskFragmentHandler;
import jp.prisalio.sakurapocket.task.base.AbstProselfTask;

public abstract class AbstSelectSimpleTaskHandler extends AbstSelectSimpleTaskFragmentHandler
		implements AbstProselfTask.OnTaskExecutedListener<Boolean> {

	/**
	 * String resource id substituted into the success and failure templates by the no-argument
	 * message helpers.
	 */
	protected int resId;

	public AbstSelectSimpleTaskHandler(
			final AbstSelectResourceListFragment fragment,
			final int resId) {
		super(fragment);

		this.resId = resId;
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onNegativeClick(final Void param) {
	}

	@Override
	public void onPositiveClick(final Void param) {
	}

	@Override
	public void onTaskExecuted(final AbstProselfTask task, final Boolean result) {
		((AbstSelectResourceListFragment) fragment).dismissProgressDialog();

		// A boxed true leads to the success dialog and a boxed false to the failure handling
		// below.
		final boolean success = result.equals(true);
		final boolean fail = result.equals(false);
		if (success) {
			showSuccessDialog();
		} else if (fail) {
			// タイムアウトの場合
            if (task != null &&
                    task.getFailedProselfLoginException() != null &&
                    task.getFailedProselfLoginException().getCause() instanceof SocketTimeoutException) {
                // A login failure caused by SocketTimeoutException goes to onFailed instead of an
                // error dialog. Returning here keeps the generic error dialog from also appearing.
                onFailed(task);
                return;
            }
			// Only a recorded status other than -1 gets the status-specific message. A -1 status
			// or a missing error status list falls back to the plain failure message.
			if (task != null && task.getErrorStatuses() != null &&
					task.getErrorStatus() != -1) {
				showErrorDialog(task.getErrorStatus());
			} else {
				showErrorDialog();
			}
		}
	}

	protected String getSuccessString(final int res) {
		return getString(R.string.was_successful, res);
	}

	protected String getFailedString(final int res) {
		return getString(R.string.was_failed, res);
	}

	/**
	 * Fills the HTTP failure template with an explicit resource id and the response code, unlike
	 * the overload below that uses resId.
	 */
	protected String getFailedStringWith(final int host, final int response) {
		return getString(R.string.was_failed_with_http_response,
				host, response);
	}

	protected String getSuccessString() {
		return getString(R.string.was_successful, resId);
	}

	protected String getFailedString() {
		return getString(R.string.was_failed, resId);
	}

	protected String getFailedStringWith(final int response) {
		return getString(R.string.was_failed_with_http_response,
				resId, response);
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
	protected String getFailedDialogMessage(final int status) {
		// The status value fills the same template slot that getFailedString() fills with resId.
		return getFailedString(status);
	}

}
