/*
 * Offers three actions for a public address: copy it to the clipboard, open it in a browser, or
 * send it by email. The chosen action is carried out here. newInstance builds three
 * PreferenceContent entries whose values are the PROCESS_ constants, and stores them with a title
 * id and the address in the arguments. initAdapter lists a header followed by those entries, and
 * sendFragmentEvent switches on the chosen entry's value. The address is restored from the
 * arguments, or from saved state when there are none.
 */
package jp.prisalio.sakurapocket.fragment.server;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.activity.ScrollActivity;
import jp.prisalio.sakurapocket.adapter.SelectProcessListAdapter;
import jp.prisalio.sakurapocket.data.PreferenceContent;
import jp.prisalio.sakurapocket.data.PreferenceHeader;
import jp.prisalio.sakurapocket.fragment.base.AbstSelectPreferenceFragment;
import jp.prisalio.sakurapocket.widget.layout.FragmentMenu;

public class SelectProcessFragment extends AbstSelectPreferenceFragment {

	/**
	 * These values are stored in the list entries and matched in sendFragmentEvent's switch, so
	 * each pair must stay equal.
	 */
	private static final int PROCESS_COPY_TO_CLIPBOAD = 0;
	private static final int PROCESS_OPEN_IN_BROWSER = 1;
	private static final int PROCESS_SEND_BY_EMAIL = 2;

	protected String publicAddress = null;

	public String getPublicAddress() {
		return publicAddress;
	}

	public void setPublicAddress(String publicAddress) {
		this.publicAddress = publicAddress;
	}

	public static SelectProcessFragment newInstance(Context context, String publicAddress) {
		SelectProcessFragment fragment = new SelectProcessFragment();

		// Labels are resolved from the given context once, at creation time.
		String copy = context.getString(R.string.copy_to_clip_board);
		String open = context.getString(R.string.open_in_browser);
		String send = context.getString(R.string.send_by_email);

		PreferenceContent[] data = new PreferenceContent[] {
				new PreferenceContent(copy, PROCESS_COPY_TO_CLIPBOAD, false),
				new PreferenceContent(open, PROCESS_OPEN_IN_BROWSER, false),
				new PreferenceContent(send, PROCESS_SEND_BY_EMAIL, false)
		};

		fragment.setArguments(R.string.public_address, data, publicAddress);

		return fragment;
	}

	/**
	 * Arguments use the keys "title_id", "data" and "public_address"; onCreate reads the address
	 * back from the last of these.
	 */
	public void setArguments(int titleId, PreferenceContent[] data, String publicAddress) {
		Bundle bundle = new Bundle();
		bundle.putInt("title_id", titleId);
		bundle.putParcelableArray("data", data);
		bundle.putString("public_address", publicAddress);
		setArguments(bundle);
	}

	@Override
	public void initFragmentMenu()
	{
		super.initFragmentMenu();
		setMenuItemVisible(R.id.action_go_parent, true);
		setMenuItemText(R.id.action_go_parent, R.string.back);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Arguments win over saved state; the saved address is used only when the fragment has no
		// arguments.
		Bundle args = getArguments();
		if (args != null) {
			publicAddress = args.getString("public_address");
		} else if (savedInstanceState != null) {
			publicAddress = savedInstanceState.getString("public_address");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saving the address lets onCreate restore it when the fragment has no arguments.
		outState.putString("public_address", publicAddress);
	}

	@Override
	protected void initAdapter() {

		// The previous adapter is released first, so calling this again does not keep the old one.
		releaseAdapter();
		adapter = new SelectProcessListAdapter(context);


		// The header is added first, then each inherited content entry in array order.
		String selectFile = getString(R.string.select_process);
		((SelectProcessListAdapter)adapter).addItem(new PreferenceHeader(selectFile));

		for (int i = 0; i < this.contents.length; i++) {
			PreferenceContent content = this.contents[i];
			((SelectProcessListAdapter)adapter).addItem(content);
		}

		setListAdapter(adapter);
	}

    @Override
    public boolean onFragmentMenuItemSelected(FragmentMenu menu, View view)
    {
    	// Back delegates to the activity's back handling. The separators move the ScrollActivity
    	// pager one page from its last page, the same way as the detail screen.
    	requestFocus();
        boolean processed = true;
    	int id = view.getId();
        if (id == R.id.action_go_parent) {
        	Activity activity = getActivity();
        	if (activity != null) {
        		activity.onBackPressed();
        	}
        } else if (id == R.id.action_up_separator) {
        	if (getActivity() instanceof ScrollActivity) {
	        	ScrollActivity activity = (ScrollActivity)getActivity();
	            if (activity.getLastPage() == 1) {
	            	activity.getScrollLayout().setCurrentItem(0);
	            } else if (activity.getLastPage() == 2) {
	            	activity.getScrollLayout().setCurrentItem(1);
	            }
        	}
        } else if (id == R.id.action_down_separator) {
        	if (getActivity() instanceof ScrollActivity) {
	        	ScrollActivity activity = (ScrollActivity)getActivity();
	            if (activity.getLastPage() == 1) {
	            	activity.getScrollLayout().setCurrentItem(2);
	            } else if (activity.getLastPage() == 0) {
	            	activity.getScrollLayout().setCurrentItem(1);
	            }
        	}
        } else {
			processed = false;
        }

        // Unhandled ids fall through to the superclass's result.
        return processed ? processed : super.onFragmentMenuItemSelected(menu, view);
    }

	@Override
	public void sendFragmentEvent(PreferenceContent content) {
		// Each action catches any exception and logs its simple class name and message. Only the
		// copy action also tells the user with a toast. A value matching no case does nothing
		// here.
		int index = content.getValue();
		switch (index) {
		case PROCESS_COPY_TO_CLIPBOAD:
			try {
				ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
				Uri uri = Uri.parse(getPublicAddress());
				// The address is stored as a URI clip labelled "URI".
				clipboard.setPrimaryClip(ClipData.newUri(context.getContentResolver(), "URI", uri));
				Toast.makeText(context, R.string.copy_was_successfull, Toast.LENGTH_SHORT).show();
			} catch(Exception e) {
				Toast.makeText(context, R.string.copy_error, Toast.LENGTH_SHORT).show();
				Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
			}
			break;
		case PROCESS_OPEN_IN_BROWSER:
			try {
				Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				viewIntent.setData(Uri.parse(getPublicAddress()));
				startActivity(viewIntent);
			} catch(Exception e) {
				Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
			}
			break;
		case PROCESS_SEND_BY_EMAIL:
			try {
				// SENDTO with a bare "mailto:" leaves the recipient empty and puts the address in
				// the body. The chooser is given an empty title.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
				emailIntent.setData(Uri.parse("mailto:"));
				emailIntent.putExtra(Intent.EXTRA_TEXT, getPublicAddress());
				startActivity(Intent.createChooser(emailIntent, ""));
			} catch(Exception e) {
				Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
			}
			break;
		}
		// The superclass is called after the action, whether or not it succeeded.
		super.sendFragmentEvent(content);
	}
}
