/*
 * Gives task handlers a simpler failure policy. Unknown-host, other and HTTP failures from the
 * base class's dispatch only show the can't-connect toast. Its dialog helpers open success and
 * error dialogs with an UpdateHandler, so closing one refreshes a resource list. Subclasses still
 * supply the three message strings.
 */
package jp.prisalio.sakurapocket.fragment.event.base;

import jp.prisalio.sakurapocket.fragment.base.AbstTaskFragment;

public abstract class AbstSimpleTaskFragmentHandler extends AbstTaskFragmentHandler {
	public AbstSimpleTaskFragmentHandler(AbstTaskFragment fragment){
		super(fragment);
	}

	@Override
	public void onUnknownHostException() {
		// An unknown host also sends fragment event 268435490, the same code the base
		// onUnauthorized sends, while the other failures below stop at the toast.
		fragment.showCanNotConnectToServerToast();
		fragment.sendFragmentEvent(268435490);
	}

	@Override
	public void onOtherException() {
		fragment.showCanNotConnectToServerToast();
	}

	@Override
	public void onHttpResponseError(int statusCode) {
		fragment.showCanNotConnectToServerToast();
	}

	@Override
	protected void showSuccessDialog(){
		final String message = getSuccessDialogMessage();
		fragment.showSuccessDialog(message, new UpdateHandler());
	}
	@Override
	protected void showErrorDialog(){
		final String message = getFailedDialogMessage();
		fragment.showErrorDialog(message, new UpdateHandler());
	}
	@Override
	protected void showErrorDialog(int statusCode){
		final String message = getFailedDialogMessage(statusCode);
		fragment.showErrorDialog(message, new UpdateHandler());
	}
	/**
	 * Download and upload failures use fixed messages instead of the subclass getters, but close
	 * through UpdateHandler the same way.
	 */
	protected void showDownloadErrorDialog(){
		final String message = "ダウンロードに失敗しました。";
		fragment.showErrorDialog(message, new UpdateHandler());
	}
	protected void showUploadErrorDialog(){
		final String message = "アップロードに失敗しました。";
		fragment.showErrorDialog(message, new UpdateHandler());
	}

	@Override
	protected abstract String getSuccessDialogMessage();
	@Override
	protected abstract String getFailedDialogMessage();
	@Override
	protected abstract String getFailedDialogMessage(int statusCode);
}
