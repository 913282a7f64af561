/*
 * Turns a simple Boolean task's outcome into suspension wording: success and both failure texts
 * format suspension strings with resId, adding the error status in the status variant, while the
 * parent still decides which message appears.
 */
package jp.prisalio.sakurapocket.task.event.base;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.base.AbstResourceListFragment;

public abstract class AbstCancelWebpubTaskHandler extends AbstSimpleTaskHandler {
	public AbstCancelWebpubTaskHandler(AbstResourceListFragment f,
			int resId) {
		super(f, resId);
	}

	@Override
	protected String getSuccessDialogMessage() {
		return getString(R.string.item_was_suspended, resId);
	}

	@Override
	protected String getFailedDialogMessage() {
		return getString(R.string.can_not_suspend_item_on_error, resId);
	}
	
	@Override
	protected String getFailedDialogMessage(int errorStatus) {
		return getString(R.string.can_not_suspend_item_on_error_with, resId, errorStatus);
	}
}
