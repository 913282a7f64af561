/*
 * Shows a page whose only menu action is a back item, and only when the hosting activity is an
 * AppConfigActivity, where pressing it closes that activity. Under any other activity the back id
 * is not added and is left unhandled. It calls initView on every resume and savePreferences on
 * every pause, so logic put in those methods runs at each visibility change.
 */
package jp.prisalio.sakurapocket.fragment.separator;

import android.app.Activity;
import android.view.View;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.activity.AppConfigActivity;
import jp.prisalio.sakurapocket.fragment.base.AbstFragment;
import jp.prisalio.sakurapocket.widget.layout.FragmentMenu;

public class SeparatorFragment extends AbstFragment {
	private static final int MIN_AUTH_LIMIT = 2;

	public static SeparatorFragment newInstance() {
		final SeparatorFragment f = new SeparatorFragment();
		return f;
	}

	@Override
	public void onResume() {
		super.onResume();

		initView();
	}

	@Override
	public void onPause() {
		super.onPause();

		savePreferences();
	}

	public void initView() {
	}

	public void savePreferences() {
	}

	@Override
	public int getLayoutId() {
		return R.layout.view_fragment_tourpager;
	}

	@Override
	public void initFragmentMenu() {
		super.initFragmentMenu();

		final Activity activity = getActivity();
		if (activity instanceof AppConfigActivity) {
			setMenuItem(R.id.action_go_parent, true, R.string.back);
		}
	}

	@Override
	public boolean onFragmentMenuItemSelected(final FragmentMenu menu,
			final View view) {
		boolean isHandled = false;

		// Focus is requested before the id check, so it happens even for clicks this method leaves
		// unhandled.
		requestFocus();

		final Activity activity = getActivity();
		if (view.getId() == R.id.action_go_parent
				&& activity instanceof AppConfigActivity) {
			activity.finish();
			isHandled = true;
		}

		// False for any other view or activity, so the caller can process the click further.
		return isHandled;
	}
}
