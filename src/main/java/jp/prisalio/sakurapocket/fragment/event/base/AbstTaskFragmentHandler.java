/*
 * Turns a failed AbstProselfTask into callbacks on its task fragment. onFailed picks the hook from
 * the task's login exception and response code. Subclasses decide how each failure and message
 * looks. The inner UpdateHandler, given to every success or error dialog, refreshes a list
 * fragment when the dialog is confirmed or cancelled.
 */
package jp.prisalio.sakurapocket.fragment.event.base;

import java.net.HttpURLConnection;
import java.net.UnknownHostException;

import jp.prisalio.sakurapocket.fragment.PasscodeInputFragment;
import jp.prisalio.sakurapocket.fragment.base.AbstResourceListFragment;
import jp.prisalio.sakurapocket.fragment.base.AbstTaskFragment;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import jp.prisalio.sakurapocket.synctool.util.excption.FailedProselfLoginException;
import jp.prisalio.sakurapocket.task.base.AbstProselfTask;

public abstract class AbstTaskFragmentHandler {
	/**
	 * Static, so one value is shared by every handler: once onUnauthorized sets it, later 401
	 * results skip the toast and event until it is set back to false.
	 */
	public static boolean isBackToServerFlag = false;

	protected AbstTaskFragment fragment;

	public AbstTaskFragmentHandler(AbstTaskFragment fragment){
		this.fragment = fragment;
	}
	public void onUnauthorized(){
		if(!PasscodeInputFragment.isPasscodeShown && !isBackToServerFlag) {
			isBackToServerFlag = true;
			fragment.showCanNotConnectToServerToast();
			fragment.sendFragmentEvent(268435490);
		}
	}
	public void onProxyAuthRequired(){
		if(!PasscodeInputFragment.isPasscodeShown) {
			fragment.showProxyAuthInfoInputDialog();
		}
	}
	public abstract void onUnknownHostException();
	public abstract void onOtherException();
	public abstract void onHttpResponseError(int statusCode);
	public void onFailed(AbstProselfTask task){
		// A null task is treated as a generic failure rather than inspected.
		if(task==null){
			onOtherException();
			return;
		}
		FailedProselfLoginException e = task.getFailedProselfLoginException();
		if(e == null){
			onOtherException();
		} else {
			Throwable cause = e.getCause();
			// A cause decides the hook by its type: an UnknownHostException cause calls
			// onUnknownHostException, any other cause onOtherException.
			if(cause !=null){
				if(cause instanceof UnknownHostException){
					onUnknownHostException();
				} else {
					onOtherException();
				}
			} else {
				// Without a cause the login response code decides: 401 goes to onUnauthorized, 407
				// to onProxyAuthRequired, and any other code, e.g. 500, to onHttpResponseError.
				int statusCode = task.getLoginResponseCode();
				if(statusCode==HttpURLConnection.HTTP_UNAUTHORIZED){
					onUnauthorized();
				} else if(statusCode==HttpURLConnection.HTTP_PROXY_AUTH) {
					onProxyAuthRequired();
				} else {
					onHttpResponseError(statusCode);
				}
			}
		}
	}
	protected void showSuccessDialog(){
		final String message = getSuccessDialogMessage();
		fragment.showSuccessDialog(message, new UpdateHandler());
	}
	protected void showErrorDialog(){
		final String message = getFailedDialogMessage();
		fragment.showErrorDialog(message, new UpdateHandler());
	}
	protected void showErrorDialog(int statusCode){
		final String message = getFailedDialogMessage(statusCode);
		fragment.showErrorDialog(message, new UpdateHandler());
	}
	protected abstract String getSuccessDialogMessage();
	protected abstract String getFailedDialogMessage();
	protected abstract String getFailedDialogMessage(int statusCode);
	protected String getString(int id){
		return fragment.getString(id);
	}
	@SuppressWarnings("unused")
	protected String getString(int id, int optionId){
		return fragment.getString(id, getString(optionId));
	}
	@SuppressWarnings("unused")
	protected String getString(int id, int optionId, int option){
		return fragment.getString(id, getString(optionId), option);
	}

	public class UpdateHandler implements AbstDialogFragment.DialogListener<Void>{

		@Override
		public void onPositiveClick(Void entity) {
			update();
		}
		/**
		 * Only list fragments are refreshed and taken out of edit mode; for other fragment types
		 * closing the dialog changes nothing.
		 */
		public void update(){
			if(fragment instanceof AbstResourceListFragment){
				AbstResourceListFragment taskFragment = (AbstResourceListFragment)fragment;
				taskFragment.updateList();
				taskFragment.setEditMode(false);
			}
		}
		@Override
		public void onNegativeClick(Void entity) {

		}

		@Override
		public void onCancel() {
			update();
		}
	}
}
