package jp.prisalio.sakurapocket.fragment.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.TestServer;
import jp.prisalio.sakurapocket.adapter.DrawerMenuAdapter;
import jp.prisalio.sakurapocket.data.DrawerMenuType;
import jp.prisalio.sakurapocket.data.RepositoryResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Steps the tests of the public-link screens share: the row menu, the started screen, raw requests. */
final class ServerItemSteps {
	private ServerItemSteps() {
	}

	/** Taps the menu icon of the row showing name, then the entry of that type in the popup. */
	static void chooseFromRowMenu(Activity main, String name, DrawerMenuType type) {
		TestServer.waitFor(() -> TestServer.findText(main.getWindow().getDecorView(), name) != null);
		View row = TestServer.findText(main.getWindow().getDecorView(), name);
		// This climbs from the name's text view up to the ancestor that holds the row's menu icon.
		while (row.findViewById(R.id.menu_icon) == null) {
			row = (View) row.getParent();
		}
		row.findViewById(R.id.menu_icon).performClick();
		// The row menu is shown in a popup window, so the most recent popup holds it.
		ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.drawer_menu);
		ListAdapter entries = menu.getAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			if (((DrawerMenuAdapter.DrawerMenuItem) entries.getItem(i)).getType() == type) {
				menu.performItemClick(entries.getView(i, null, menu), i, i);
				TestServer.waitFor(() -> true);
				return;
			}
		}
		throw new AssertionError(type + " not offered for " + name);
	}

	/** Taps the row of a list under root that shows text. */
	static void tapRow(View root, String text) {
		View row = TestServer.findText(root, text);
		assertNotNull("no row " + text, row);
		// This climbs to the view whose parent is the AdapterView, the one the adapter made, which
		// getPositionForView needs.
		while (!(row.getParent() instanceof AdapterView)) {
			row = (View) row.getParent();
		}
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		TestServer.waitFor(() -> true);
	}

	/** The icon the list row showing name is drawn with, 0 while no such row is shown. */
	static int iconOfRow(Activity main, String name) {
		View row = TestServer.findText(main.getWindow().getDecorView(), name);
		// 0 stands for no row, so callers can keep polling until the row appears.
		if (row == null) {
			return 0;
		}
		while (!(row.getParent() instanceof AdapterView)) {
			row = (View) row.getParent();
		}
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		return ((RepositoryResource) list.getItemAtPosition(list.getPositionForView(row))).getIconId();
	}

	/** The activity from started by startActivity(ForResult), created and resumed. */
	static <T extends Activity> T startedScreen(Activity from, Class<T> cls) {
		// This takes the started intent off Robolectric's queue, so a later call sees the next
		// one.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		// setup() creates, starts and resumes the activity, so its views are ready.
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** A property the stand-in keeps for path (under alice's folder), from its store file; null if unset. */
	static String serverProperty(TestServer server, String path, String name) throws IOException {
		Properties props = new Properties();
		File file = new File(server.root, ".standin/props.properties");
		// If the store file does not exist, no property has been stored yet.
		if (!file.exists()) {
			return null;
		}
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		}
		// The key uses the absolute path under the user's folder, followed by the namespace and
		// the name, separated by tabs.
		return props.getProperty("/" + TestServer.USER + "/sakura_pocket/" + path
				+ "\thttp://www.northgrid.co.jp/proself/\t" + name);
	}

	/** Waits for the next shown alert dialog with an OK button (not the progress dialog) and returns it. */
	static AlertDialog nextDialog(AlertDialog before) {
		TestServer.waitFor(() -> {
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			// The earlier dialog is skipped, and so is the progress dialog, which has no visible
			// OK button. The dialog must still be showing.
			return latest != null && latest != before && latest.isShowing()
					&& latest.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE;
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

}
