/*
 * Binds the web-publication task handling of its base class to a preference fragment, passing the
 * web publication string resource id.
 */
package jp.prisalio.sakurapocket.task.event;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.base.AbstWebpubPreferenceFragment;
import jp.prisalio.sakurapocket.task.event.base.AbstWebpubTaskHandler;

public class WebpubTaskHandler extends AbstWebpubTaskHandler {
	public WebpubTaskHandler(AbstWebpubPreferenceFragment fragment) {
		super(fragment, R.string.web_publication);
	}
}
