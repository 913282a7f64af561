/*
 * Reports the Boolean outcome of a thumbnail-deletion task on the settings fragment that started
 * it. When the task finishes, the fragment's progress dialog is closed first, then a success
 * dialog or an error dialog is shown. Every click, cancel and exception callback is empty, so the
 * only visible response comes through onTaskExecuted.
 */
package jp.prisalio.sakurapocket.task.event;

import jp.prisalio.sakurapocket.fragment.config.SettingDeleteThumbnailFragment;
import jp.prisalio.sakurapocket.fragment.event.base.AbstTaskFragmentHandler;
import jp.prisalio.sakurapocket.task.base.AbstProselfTask;

public class DeleteThumbnailTaskHandler extends AbstTaskFragmentHandler implements AbstProselfTask.OnTaskExecutedListener<Boolean> {
	public DeleteThumbnailTaskHandler(SettingDeleteThumbnailFragment fragment) {
		super(fragment);
	}
	public void onPositiveClick(Void result) {
	}
	public void onNegativeClick(Void result) {
	}
	public void onCancel() {
	}
	protected String getSuccessDialogMessage() {
		return "削除に成功しました";
	}
	protected String getFailedDialogMessage() {
		return "削除に失敗しました";
	}
	protected String getFailedDialogMessage(int errorStatus) {
		return null;
	}

	@Override
	public void onTaskExecuted(AbstProselfTask task, Boolean result) {
		((SettingDeleteThumbnailFragment)fragment).dismissProgressDialog();
		if (result.equals(Boolean.TRUE)) {
			showSuccessDialog();
		} else if (result.equals(Boolean.FALSE)) {
			// The status-specific error dialog is used only when the task holds error statuses and
			// its current status is not -1; otherwise the generic failed message is shown.
			if (task.getErrorStatuses() != null && task.getErrorStatus() != -1) {
				showErrorDialog(task.getErrorStatus());
			} else {
				showErrorDialog();
			}
		}
	}
	@Override
	public void onHttpResponseError(int responseCode) {
	}

	@Override
	public void onUnknownHostException() {
	}

	@Override
	public void onOtherException() {
	}
}
