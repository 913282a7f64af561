/*
 * Reuses the simple task handling of its base class for a resource list fragment, passing the
 * cancel-readonly string resource id to it.
 */
package jp.prisalio.sakurapocket.task.event;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.base.AbstResourceListFragment;
import jp.prisalio.sakurapocket.task.event.base.AbstSimpleTaskHandler;

public class CancelReadonlyTaskHandler extends AbstSimpleTaskHandler {
	public CancelReadonlyTaskHandler(AbstResourceListFragment fragment) {
		super(fragment, R.string.cancel_readonly);
	}
}
