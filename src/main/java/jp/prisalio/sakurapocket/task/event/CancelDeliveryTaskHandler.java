/*
 * Binds the web-publication cancel handling of its base class to a resource list fragment, passing
 * the delivery folder string resource id.
 */
package jp.prisalio.sakurapocket.task.event;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.base.AbstResourceListFragment;
import jp.prisalio.sakurapocket.task.event.base.AbstCancelWebpubTaskHandler;

public class CancelDeliveryTaskHandler extends AbstCancelWebpubTaskHandler {
	public CancelDeliveryTaskHandler(AbstResourceListFragment fragment) {
		super(fragment, R.string.delivery_folder);
	}
}
