/*
 * Reuses the simple task handling of its base class for a resource list fragment, passing the
 * create-folder string resource id.
 */
package jp.prisalio.sakurapocket.task.event;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.base.AbstResourceListFragment;
import jp.prisalio.sakurapocket.task.event.base.AbstSimpleTaskHandler;

public class MakeDirectoryTaskHandler extends AbstSimpleTaskHandler {
	public MakeDirectoryTaskHandler(AbstResourceListFragment fragment) {
		super(fragment, R.string.create_folder);
	}
}
