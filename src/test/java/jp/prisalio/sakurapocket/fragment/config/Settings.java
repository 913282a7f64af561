package jp.prisalio.sakurapocket.fragment.config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.TestServer;
import jp.prisalio.sakurapocket.activity.AppConfigActivity;
import jp.prisalio.sakurapocket.activity.ScrollActivity;
import jp.prisalio.sakurapocket.adapter.DrawerMenuAdapter;
import jp.prisalio.sakurapocket.data.DrawerMenuType;

/** Test support: the settings screen as the user reaches and works it from the main screen. */
public final class Settings {
	/**
	 * Static helpers only.
	 */
	private Settings() {
	}

	/**
	 * Taps SETTINGS in the server pane's general menu and starts the AppConfigActivity it asks
	 * for, the main screen going to the background meanwhile.
	 */
	public static ActivityController<AppConfigActivity> open(ActivityController<ScrollActivity> main) {
		// action_edit_right in the server pane opens a popup; it is found as the application's
		// latest popup window.
		main.get().findViewById(R.id.first_content).findViewById(R.id.action_edit_right).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView entries = popup.getContentView().findViewById(R.id.drawer_menu);
		for (int i = 0; i < entries.getCount(); i++) {
			if (((DrawerMenuAdapter.DrawerMenuItem) entries.getItemAtPosition(i)).getType() == DrawerMenuType.SETTINGS) {
				// The row is built from the adapter for the click; the position is also passed as
				// its id.
				entries.performItemClick(entries.getAdapter().getView(i, null, entries), i, i);
			}
		}
		// the settings open 250 ms after the tap
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(AppConfigActivity.class.getName(), intent.getComponent().getClassName());
		// Main is paused before the settings activity is set up and stopped after it, in the order
		// of a real switch between activities.
		main.pause();
		ActivityController<AppConfigActivity> config = Robolectric.buildActivity(AppConfigActivity.class, intent).setup();
		main.stop();
		return config;
	}

	/** Leaves the settings (back to the main screen, which asks for no passcode then). */
	public static void close(ActivityController<AppConfigActivity> config, ActivityController<ScrollActivity> main) {
		// The settings finish and pause before main restarts, and stop only once main is resumed.
		config.get().finish();
		config.pause();
		main.restart().start().resume();
		config.stop().destroy();
		idle();
	}

	/** Clicks the view with that id and lets the screen settle. */
	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Taps the row with that text in the list shown. */
	public static void tapRow(Activity activity, String text) {
		View row = TestServer.findText(activity.findViewById(android.R.id.list), text);
		while (!(row.getParent() instanceof AbsListView)) {
			row = (View) row.getParent();
		}
		AbsListView list = (AbsListView) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		idle();
	}

	/** Types the digits on the passcode keypad shown under root. */
	public static void type(View root, String digits) {
		int[] keys = { R.id.number0, R.id.number1, R.id.number2, R.id.number3, R.id.number4,
				R.id.number5, R.id.number6, R.id.number7, R.id.number8, R.id.number9 };
		for (char c : digits.toCharArray()) {
			// c - '0' indexes keys: "1234" taps number1 to number4; any non-digit falls outside 0
			// to 9 and throws.
			root.findViewById(keys[c - '0']).performClick();
		}
		idle();
	}

	/** The title of the settings screen now shown. */
	public static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.fragment_container).findViewById(R.id.menu_title)).getText().toString();
	}

	public static void idle() {
		// Runs only the main-looper tasks due now; delayed ones need idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
