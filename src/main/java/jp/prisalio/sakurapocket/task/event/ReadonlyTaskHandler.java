/*
 * Reuses the simple task handling of its base class for set-readonly operations on a resource list
 * fragment, with its own failure message.
 */
package jp.prisalio.sakurapocket.task.event;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.base.AbstResourceListFragment;
import jp.prisalio.sakurapocket.task.event.base.AbstSimpleTaskHandler;

public class ReadonlyTaskHandler extends AbstSimpleTaskHandler {
	public ReadonlyTaskHandler(AbstResourceListFragment fragment) {
		super(fragment, R.string.set_readonly);
	}
	/**
	 * Formats resId into a failure message that warns locked or read-only files may have been
	 * included.
	 */
	@Override
	protected String getFailedString() {
		return getString(R.string.was_failed_there_is_a_possibility_that_lock_or_readonly_file_is_included, resId);
	}
}
