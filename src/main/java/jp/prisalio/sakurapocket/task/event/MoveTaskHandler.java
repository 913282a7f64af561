/*
 * Reuses the simple task handling of its base class for a resource list fragment, passing the move
 * string resource id.
 */
package jp.prisalio.sakurapocket.task.event;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.base.AbstResourceListFragment;
import jp.prisalio.sakurapocket.task.event.base.AbstSimpleTaskHandler;

public class MoveTaskHandler extends AbstSimpleTaskHandler {
	public MoveTaskHandler(AbstResourceListFragment fragment) {
		super(fragment, R.string.move);
	}
}
