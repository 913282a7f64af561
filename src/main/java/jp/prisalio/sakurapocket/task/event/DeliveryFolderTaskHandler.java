package jp.prisalio.sakurapocket.task.event;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.base.AbstWebpubPreferenceFragment;
import jp.prisalio.sakurapocket.task.event.base.AbstWebpubTaskHandler;

/**
 * Handles the result of a delivery folder task for a preference fragment, labelled as delivery
 * folder.
 */
public class DeliveryFolderTaskHandler extends AbstWebpubTaskHandler {
	public DeliveryFolderTaskHandler(AbstWebpubPreferenceFragment fragment) {
		super(fragment, R.string.delivery_folder);
	}
}
