/*
 * Drives the DELIVERY row action on the inbox folder through the DeliveryFolderActivity it starts.
 * It fills in a count limit and a password, publishes, and then checks both the server's stored
 * properties and the list row's icon. setUp starts one TestServer per test and creates the inbox
 * folder on disk, so the list has a row to act on; tearDown stops the server.
 */
package jp.prisalio.sakurapocket.fragment.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.TestServer;
import jp.prisalio.sakurapocket.activity.DeliveryFolderActivity;
import jp.prisalio.sakurapocket.activity.ScrollActivity;
import jp.prisalio.sakurapocket.data.DrawerMenuType;

@RunWith(RobolectricTestRunner.class)
public class DeliveryPreferenceFragmentTest {
	private TestServer server;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		server.file("inbox").mkdirs();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	/** DELIVERY makes an upload-only folder; back on the list it shows the delivery icon. */
	@Test
	public void createsAnUploadOnlyFolderAndTheListShowsIt() throws Exception {
		ActivityController<ScrollActivity> main = server.login(TestServer.USER, TestServer.PASSWORD);
		ServerItemSteps.chooseFromRowMenu(main.get(), "inbox", DrawerMenuType.DELIVERY);
		// The list screen is paused and stopped, as it would be when the new screen covers it. The
		// restart and resume at the end bring it back to the foreground, where the test waits for
		// the row's icon to change.
		main.pause().stop();
		DeliveryFolderActivity screen = ServerItemSteps.startedScreen(main.get(), DeliveryFolderActivity.class);
		TestServer.waitFor(() -> screen.findViewById(R.id.contents).getVisibility() == View.VISIBLE);
		assertNotNull(TestServer.findText(screen.getWindow().getDecorView(), screen.getString(R.string.delivery_folder_conf)));
		CheckBox hideFiles = screen.findViewById(R.id.display_check_preference).findViewById(R.id.row_value);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.display_check_preference).getVisibility());
		// The hide-files option starts checked on a new delivery folder.
		assertTrue(hideFiles.isChecked());

		((EditText) screen.findViewById(R.id.count_limit_preference).findViewById(R.id.row_value)).setText("1");
		((EditText) screen.findViewById(R.id.password_preference).findViewById(R.id.row_value)).setText("drop-box");
		// The latest dialog is taken before the click, so nextDialog can tell the new success
		// dialog from any older one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		screen.findViewById(R.id.action_publish).performClick();
		AlertDialog done = ServerItemSteps.nextDialog(before);

		// The public key is made by the server, so it is read back to build the expected address:
		// the server URL without its trailing slash, then /public/ and the key.
		String key = ServerItemSteps.serverProperty(server, "inbox", "publicaddress");
		assertEquals(screen.getString(R.string.was_created_successfully_publication_address,
				screen.getString(R.string.delivery_folder), server.server.url().replaceAll("/$", "") + "/public/" + key),
				ServerItemSteps.message(done));
		// The folder's server properties record the upload mode, the file-not-visible flag as 1
		// and the password exactly as typed.
		assertEquals("upload", ServerItemSteps.serverProperty(server, "inbox", "publicmode"));
		assertEquals("1", ServerItemSteps.serverProperty(server, "inbox", "publicfilenotvisible"));
		assertEquals("drop-box", ServerItemSteps.serverProperty(server, "inbox", "password"));

		// Confirming the success dialog finishes the delivery screen; the wait below depends on
		// it.
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestServer.waitFor(screen::isFinishing);
		main.restart().resume();
		TestServer.waitFor(() -> ServerItemSteps.iconOfRow(main.get(), "inbox") == R.drawable.folder_deliveryfolder);
	}
}
