/*
 * Shows the list of configured servers, with access to settings, delete confirmation and a move to
 * the separator page. Deleting opens a SimpleDialogFragment whose listener keeps the row position.
 * On confirm, the listener removes that entry from RepositoryPreferences and rebuilds the list. An
 * upload event is turned into a mode 4 destination-select request and sent on as a new fragment
 * event.
 */
package jp.prisalio.sakurapocket.fragment.server;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.activity.ScrollActivity;
import jp.prisalio.sakurapocket.adapter.row.IRowItem;
import jp.prisalio.sakurapocket.data.RepositoryListItemContent;
import jp.prisalio.sakurapocket.fragment.base.AbstRepositoryListFragment;
import jp.prisalio.sakurapocket.fragment.dialog.SimpleDialogFragment;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import jp.prisalio.sakurapocket.fragment.event.FragmentEvent;
import jp.prisalio.sakurapocket.pref.RepositoryPreferences;
import jp.prisalio.sakurapocket.widget.layout.FragmentMenu;

public class RepositoryListFragment extends AbstRepositoryListFragment {
	public static RepositoryListFragment newInstance() {
		final RepositoryListFragment f = new RepositoryListFragment();

		// An empty argument Bundle is attached, and no values are passed.
		final Bundle args = new Bundle();
		f.setArguments(args);

		return f;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDeleteButtonClick(final int position, final IRowItem item) {
		// The row item must be a RepositoryListItemContent, since its name goes into the dialog
		// text; any other type fails the cast.
		final RepositoryListItemContent vo = (RepositoryListItemContent) item;
		final SimpleDialogFragment f = SimpleDialogFragment.newInstance(
				getString(R.string.delete_server_config),
				getString(R.string.do_you_want_to_delete_server_config,
						vo.getName()));
		// The row position is captured now and used on confirm to pick which stored config to
		// delete.
		f.setDialogListener(new RepositoryPreferenceDeleteDialogListener(
				position));
		showDialog(f, "repository_pref_delete_confirm_dialog");
	}

	@Override
	public void initFragmentMenu() {
		super.initFragmentMenu();

		if (menu != null) {
			menu.setMenuItemVisible(R.id.action_settings, true);
		}
	}

	@Override
	public boolean onFragmentMenuItemSelected(final FragmentMenu menu,
			final View view) {
		boolean isHandled = false;

		requestFocus();

		final Activity activity = getActivity();
		final int itemId = view.getId();
		if (itemId == R.id.action_settings) {
			startAppConfigActivity();
			isHandled = true;
		} else if (itemId == R.id.action_up_separator) {
			// The jump to page 1 happens only from a ScrollActivity whose last page is 2; in every
			// other case the click is still marked handled, so the superclass never sees it.
			if (activity instanceof ScrollActivity) {
				final ScrollActivity scrollActivity = (ScrollActivity) activity;
				if (scrollActivity.getLastPage() == 2) {
					scrollActivity.getScrollLayout().setCurrentItem(1);
				}
			}

			isHandled = true;
		}

		if (!isHandled) {
			isHandled = super.onFragmentMenuItemSelected(menu, view);
		}

		return isHandled;
	}

	public void onNotifyPreferenceDialogClosed() {
		resetList();
	}

	/******************************************************/
	/*
	 * Event Manager
	 */
	@Override
	public boolean onFragmentEvent(final FragmentEvent evt) {
		evt.getSource();
		final int eventType = evt.getEventType();
		evt.getEventData();
		boolean isHandled = false;

		switch (eventType) {
		case 268435481:
			// The event's Intent must carry extras, because uploadStartDestinationSelect reads
			// them without a null check.
			uploadStartDestinationSelect(evt.getEventData(), 4);
			isHandled = true;
			break;

		default:
			break;
		}

		if (!isHandled) {
			isHandled = super.onFragmentEvent(evt);
		}

		return isHandled;
	}

	public void uploadStartDestinationSelect(final Intent intent, final int mode) {
		final Intent newIntent = new Intent();
		final Bundle args = intent.getExtras();
		// The incoming path becomes src_path, path is set to this list's current path, and top is
		// forced to true. These keys match those read by uploadNewInstance in the
		// destination-select fragments.
		newIntent.putExtra("path", getPath());
		newIntent.putExtra("src_path", args.getString("path"));
		newIntent.putExtra("mode", mode);
		newIntent.putExtra("resource_names", args.getStringArray("resource_names"));
		newIntent.putExtra("top", true);

		sendFragmentEvent(268435457, newIntent);
	}

	class RepositoryPreferenceDeleteDialogListener implements
			AbstDialogFragment.DialogListener<Void> {
		private final int position;

		public RepositoryPreferenceDeleteDialogListener(final int position) {
			this.position = position;
		}

		@Override
		public void onPositiveClick(final Void value) {
			// Deletes by the captured index and then reloads so the rows match the stored configs.
			RepositoryPreferences.deletePrefs(context, position);
			resetList();
		}

		@Override
		public void onNegativeClick(final Void value) {
		}

		@Override
		public void onCancel() {
		}

	}
}
