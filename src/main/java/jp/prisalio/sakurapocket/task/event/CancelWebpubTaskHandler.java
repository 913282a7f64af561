/*
 * Binds the web-publication cancel handling of its base class to a resource list fragment, passing
 * the web publication string resource id.
 */
package jp.prisalio.sakurapocket.task.event;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.base.AbstResourceListFragment;
import jp.prisalio.sakurapocket.task.event.base.AbstCancelWebpubTaskHandler;

public class CancelWebpubTaskHandler extends AbstCancelWebpubTaskHandler {
	public CancelWebpubTaskHandler(AbstResourceListFragment fragment) {
		super(fragment, R.string.web_publication);
	}
}
