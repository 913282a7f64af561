/*
 * Receives the FileManager produced by a login task and hands it to the fragment, but only when
 * that fragment is a SettingDeleteThumbnailFragment. Every click, cancel and exception callback is
 * empty and every dialog message is null, so nothing is shown to the user.
 */
package jp.prisalio.sakurapocket.task.event;

import jp.prisalio.sakurapocket.fragment.base.AbstTaskFragment;
import jp.prisalio.sakurapocket.fragment.config.SettingDeleteThumbnailFragment;
import jp.prisalio.sakurapocket.fragment.event.base.AbstTaskFragmentHandler;
import jp.prisalio.sakurapocket.synctool.webdav.FileManager;
import jp.prisalio.sakurapocket.task.base.AbstProselfTask;

public class DummyLoginTaskHandler extends AbstTaskFragmentHandler implements AbstProselfTask.OnTaskExecutedListener<FileManager> {
	
	public DummyLoginTaskHandler(AbstTaskFragment fragment) {
		super(fragment);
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
	public void onHttpResponseError(int responseCode) {
	}

	@Override
	public void onUnknownHostException() {
	}

	@Override
	public void onOtherException() {
	}

	@Override
	public void onTaskExecuted(AbstProselfTask task, FileManager result) {
		// Any other fragment type gets nothing; the result is passed on as is, including when it
		// is null.
		if(this.fragment instanceof SettingDeleteThumbnailFragment) {
			((SettingDeleteThumbnailFragment)this.fragment).setFm(result);
		}
	}
}
