/*
 * Hosts the select dialogs: when its view is created, it looks up the child dialog by tag and
 * creates and shows one through createFirstFragment only if none is there. The child's events are
 * then routed back here. viewCreated is set after this setup and cleared before the view is torn
 * down.
 */
package jp.prisalio.sakurapocket.select.fragment.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.prisalio.sakurapocket.R;

public abstract class AbstManageSelectFragment extends AbstSelectFragment {

	private boolean viewCreated = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		AbstSelectFragment fragment = (AbstSelectFragment) getManager().findFragmentByTag("select_top_container_tag");
		// The tag lookup stops a second child from being shown when the view is created again.
		if (fragment == null) {
			fragment = createFirstFragment();
			fragment.show(getManager(), "select_top_container_tag");
		}
		// Events from the child dialog, new or restored, are routed back through this container.
		fragment.setFragmentEventListener(this);
		viewCreated = true;
		return view;
	}

	public abstract AbstSelectFragment createFirstFragment();

	@Override
	public int getLayoutId() {
		return R.layout.view_fragment_manage;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		viewCreated = false;
		super.onDestroyView();
	}

}
