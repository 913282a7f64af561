/*
 * Handles a task whose result is a String, for a web publication preference fragment. The progress
 * dialog is dismissed and the fragment is given the result before any dialog appears. A non-null
 * result is shown as the publication address in a success dialog, and confirming or cancelling
 * that dialog closes the fragment. A null result leads to an error dialog, which includes the HTTP
 * status when one is available.
 */
package jp.prisalio.sakurapocket.task.event.base;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.base.AbstTaskFragment;
import jp.prisalio.sakurapocket.fragment.base.AbstWebpubPreferenceFragment;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import jp.prisalio.sakurapocket.fragment.event.base.AbstSimpleTaskFragmentHandler;
import jp.prisalio.sakurapocket.task.base.AbstProselfTask;

public abstract class AbstWebpubTaskHandler extends AbstSimpleTaskFragmentHandler
	implements AbstProselfTask.OnTaskExecutedListener<String> {
	protected int resId;
	
	public AbstWebpubTaskHandler(AbstTaskFragment f, int resId) {
		super(f);
		this.resId = resId;
	}

	@Override
	public void onTaskExecuted(AbstProselfTask task, String result) {
		// The constructor accepts any AbstTaskFragment, but this cast requires an
		// AbstWebpubPreferenceFragment.
		AbstWebpubPreferenceFragment mFragment = (AbstWebpubPreferenceFragment)fragment;
		
		mFragment.dismissProgressDialog();
		mFragment.onTaskFinished(result);
		if (result != null) {
			showSuccessDialog(result);
		} else {
			// Same rule as the Boolean handler: the status text needs a status list and a status
			// other than -1.
			if ((task.getErrorStatuses() != null) && (task.getErrorStatus() != -1)) {
				showErrorDialog(task.getErrorStatus());
			} else {
				showErrorDialog();
			}
		}
	}

	protected void showSuccessDialog(String address) {
		String successMessage = getSuccessDialogMessage(address);
		fragment.showOkDialog(resId, successMessage, new FinishFragmentHandler(), "success_dialog");
	}
	
	@Override
	protected void showErrorDialog() {
		String errorMessage = getFailedDialogMessage();
		fragment.showErrorDialog(R.string.web_publication_error, errorMessage, "error_dialog");
	}

	@Override
	protected void showErrorDialog(int errorStatus) {
		String errorMessage = getFailedDialogMessage(errorStatus);
		fragment.showErrorDialog(R.string.web_publication_error, errorMessage, "error_dialog");
	}

	/**
	 * The item name goes in as resolved text, not as an id, followed by the address.
	 */
	protected String getSuccessDialogMessage(String address) {
		return fragment.getString(R.string.was_created_successfully_publication_address,
				getString(resId), address);
	}
	
	@Override
	protected String getSuccessDialogMessage() {
		// onTaskExecuted always shows the address variant on success, so this hook returns null.
		return null;
	}

	@Override
	protected String getFailedDialogMessage() {
		return getString(R.string.was_failed, resId);
	}

	@Override
	protected String getFailedDialogMessage(int errorStatus) {
		return getString(R.string.was_failed_with_http_response, resId, errorStatus);
	}
	
	@Override
	public void onPositiveClick(Void arg0) {
	}
	
	@Override
	public void onNegativeClick(Void v) {
	}
	
	@Override
	public void onCancel() {
	}

	public class FinishFragmentHandler implements AbstDialogFragment.DialogListener<Void> {

		@Override
		public void onPositiveClick(Void arg) {
			fragment.finishFragment(true);
		}

		@Override
		public void onNegativeClick(Void arg) {
		}

		@Override
		public void onCancel() {
			fragment.finishFragment(true);
		}
		
	}
}
