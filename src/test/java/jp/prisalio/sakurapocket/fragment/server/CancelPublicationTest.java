/*
 * Checks that ending a public link and a delivery folder from a row's menu takes effect on the
 * server and in the list. setUp puts memo.txt and an inbox folder on TestServer and publishes both
 * with PROPPATCH requests, giving the folder a publicmode of upload as well. The test logs in,
 * checks both published icons, cancels each item through cancelFromMenu, and then checks that the
 * server properties are gone and the rows fall back to their plain icons. ServerItemSteps supplies
 * the row menu, the dialog lookups and the server property reads.
 */
package jp.prisalio.sakurapocket.fragment.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.TestServer;
import jp.prisalio.sakurapocket.activity.ScrollActivity;
import jp.prisalio.sakurapocket.data.DrawerMenuType;

@RunWith(RobolectricTestRunner.class)
public class CancelPublicationTest {
	private TestServer server;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		server.put("memo.txt", "memo");
		server.file("inbox").mkdirs();
		// memo.txt gets only a comment, while inbox also gets the upload mode, which makes its row
		// show the delivery folder icon.
		publish("memo.txt", "");
		publish("inbox", "<S:publicmode>upload</S:publicmode>");
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	private void publish(String path, String props) throws Exception {
		// The body always sets publiccomment and adds the extra properties passed in props.
		server.request("PROPPATCH", path, "X-NG-SET-PUBLIC: \r\n",
				"<D:propertyupdate xmlns:D=\"DAV:\" xmlns:S=\"http://www.northgrid.co.jp/proself/\"><D:set><D:prop>"
						+ "<S:publiccomment>c</S:publiccomment>" + props + "</D:prop></D:set></D:propertyupdate>");
	}

	/** Chooses type on the row of name, confirms, and returns the result dialog's message. */
	private static String cancelFromMenu(ScrollActivity main, String name, DrawerMenuType type) {
		// The current dialog is kept so that nextDialog waits for a different one to appear.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		ServerItemSteps.chooseFromRowMenu(main, name, type);
		AlertDialog confirm = ServerItemSteps.nextDialog(before);
		// The confirmation names web_publication for CANCEL_WEBPUB and delivery_folder for any
		// other type.
		assertEquals(main.getString(R.string.may_i_suspend_item, main.getString(type == DrawerMenuType.CANCEL_WEBPUB
				? R.string.web_publication : R.string.delivery_folder)), ServerItemSteps.message(confirm));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog done = ServerItemSteps.nextDialog(confirm);
		String message = ServerItemSteps.message(done);
		// The result dialog is dismissed before returning, so the next call starts with no dialog
		// showing.
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return message;
	}

	/** CANCEL_WEBPUB and CANCEL_DELIVERY, once confirmed, end the publication on the server and in the list. */
	@Test
	public void cancelsThePublicLinkAndTheDeliveryFolder() throws Exception {
		ScrollActivity main = server.login(TestServer.USER, TestServer.PASSWORD).get();
		assertEquals(R.drawable.file_webpublic, ServerItemSteps.iconOfRow(main, "memo.txt"));
		assertEquals(R.drawable.folder_deliveryfolder, ServerItemSteps.iconOfRow(main, "inbox"));

		assertEquals(main.getString(R.string.item_was_suspended, main.getString(R.string.web_publication)),
				cancelFromMenu(main, "memo.txt", DrawerMenuType.CANCEL_WEBPUB));
		// Cancelling the web publication removes both its address and its comment on the server.
		assertNull(ServerItemSteps.serverProperty(server, "memo.txt", "publicaddress"));
		assertNull(ServerItemSteps.serverProperty(server, "memo.txt", "publiccomment"));
		// The row icon changes only after the list refreshes, so the test waits for it.
		TestServer.waitFor(() -> ServerItemSteps.iconOfRow(main, "memo.txt") == R.drawable.icon_text);

		assertEquals(main.getString(R.string.item_was_suspended, main.getString(R.string.delivery_folder)),
				cancelFromMenu(main, "inbox", DrawerMenuType.CANCEL_DELIVERY));
		assertNull(ServerItemSteps.serverProperty(server, "inbox", "publicaddress"));
		assertNull(ServerItemSteps.serverProperty(server, "inbox", "publicmode"));
		TestServer.waitFor(() -> ServerItemSteps.iconOfRow(main, "inbox") == R.drawable.folder);
	}
}
