package jp.prisalio.sakurapocket.select.fragment;

import android.content.Intent;
import android.os.Bundle;

import jp.prisalio.sakurapocket.select.fragment.base.AbstManageSelectFragment;
import jp.prisalio.sakurapocket.select.fragment.base.AbstSelectFragment;
import jp.prisalio.sakurapocket.select.fragment.event.SelectFragmentEvent;

/**
 * A fragment that manages the selection screens and forwards events to the select top fragment.
 */
public class SelectManageFragment extends AbstManageSelectFragment {
	// Member variable
	private String url;
	/**
	 * The name, url and position are stored only for event 268435457. Every other event leaves
	 * them unchanged.
	 */
	private String name;
	private int position;

	/**
	 * Create a new instance
	 * @param containerId Container ID
	 */
	public static SelectManageFragment newInstance(int containerId) {
		SelectManageFragment fragment = new SelectManageFragment();
		// The container ID is passed on to the first child in createFirstFragment, so it must be
		// set before that runs.
		fragment.setParentContainerId(containerId);
		fragment.setArguments(new Bundle());
		return fragment;
	}

	@Override
	public AbstSelectFragment createFirstFragment() {
		AbstSelectFragment fragment = UploadSelectTopFragment.newInstance();
		fragment.setParentContainerId(getParentContainerId());
		return fragment;
	}

	/**
	 * Handles an event from the fragment or child fragments.
	 * Events not handled here are passed to the super method.
	 * @param event Received event
	 * @return A result of whether process the event or not
	 */
	@Override
	public boolean onFragmentEvent(SelectFragmentEvent event) {
		int eventType = event.getEventType();
		Intent data = event.getEventData();

		boolean retVal = true;
		switch (eventType) {
			// This event is forwarded only after the extras are saved. A missing position becomes
			// -1, and a null data Intent would throw here.
			case 268435457:
				// Save the input value
				name = data.getStringExtra("name");
				url = data.getStringExtra("url");
				position = data.getIntExtra("position", -1);

				// Events are forwarded only when the tagged top fragment is an
				// UploadSelectTopFragment, and are still counted as handled when it is not.
				AbstSelectFragment selectTopFragment = (AbstSelectFragment) findFragmentByTag("select_top_container_tag");
				if (selectTopFragment instanceof UploadSelectTopFragment) {
					(((UploadSelectTopFragment) selectTopFragment)).sendFragmentEvent(268435457, data);
				}
				break;
			case 268435458:
				selectTopFragment = (AbstSelectFragment) findFragmentByTag("select_top_container_tag");
				if (selectTopFragment instanceof UploadSelectTopFragment) {
					(((UploadSelectTopFragment) selectTopFragment)).sendFragmentEvent(268435458, data);
				}
				break;
			case 268435460:
				selectTopFragment = (AbstSelectFragment) findFragmentByTag("select_top_container_tag");
				if (selectTopFragment instanceof UploadSelectTopFragment) {
					(((UploadSelectTopFragment) selectTopFragment)).sendFragmentEvent(268435460, data);
				}
				break;
			case 268435462:
				selectTopFragment = (AbstSelectFragment) findFragmentByTag("select_top_container_tag");
				if (selectTopFragment instanceof UploadSelectTopFragment) {
					(((UploadSelectTopFragment) selectTopFragment)).sendFragmentEvent(268435462, data);
				}
				break;
			case 268435463:
				selectTopFragment = (AbstSelectFragment) findFragmentByTag("select_top_container_tag");
				if (selectTopFragment instanceof UploadSelectTopFragment) {
					(((UploadSelectTopFragment) selectTopFragment)).sendFragmentEvent(268435463, data);
				}
				break;
			// Unknown event types fall through to the superclass, which decides the return value.
			default:
				retVal = false;
				break;
		}
		// Events not handled here go to the super method
		if (!retVal) {
			retVal = super.onFragmentEvent(event);
		}
		return retVal;
	}
}
