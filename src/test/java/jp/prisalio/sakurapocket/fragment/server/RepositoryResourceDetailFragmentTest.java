/*
 * Publishes a file with a direct PROPPATCH and opens its DETAIL screen from the list's row menu.
 * It checks the rows shown, then the three actions on the public address: copy to the clipboard,
 * open in a browser and send by mail. setUp and tearDown start and stop one TestServer per test.
 */
package jp.prisalio.sakurapocket.fragment.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.TestServer;
import jp.prisalio.sakurapocket.activity.GetRepositoryResourceDetailActivity;
import jp.prisalio.sakurapocket.activity.ScrollActivity;
import jp.prisalio.sakurapocket.data.DrawerMenuType;
import jp.prisalio.sakurapocket.widget.view.PreferenceTextView;

@RunWith(RobolectricTestRunner.class)
public class RepositoryResourceDetailFragmentTest {
	private TestServer server;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	/** DETAIL of a published file shows its rows; its address offers copy, browser and mail. */
	@Test
	public void detailShowsThePublishedFileAndActsOnItsAddress() throws Exception {
		server.put("memo.txt", "twelve bytes");
		// The request sets a public comment and an expiry with the header that asks the server to
		// publish, and the answer carries the new key in that same header.
		String answer = server.request("PROPPATCH", "memo.txt", "X-NG-SET-PUBLIC: \r\n",
				"<D:propertyupdate xmlns:D=\"DAV:\" xmlns:S=\"http://www.northgrid.co.jp/proself/\"><D:set><D:prop>"
						+ "<S:publiccomment>for bob</S:publiccomment>"
						+ "<S:publicexpire>Fri, 31 Dec 2049 12:00:00 GMT</S:publicexpire></D:prop></D:set></D:propertyupdate>");
		// (?s) lets .* cross line breaks, so the whole answer is reduced to the first run of
		// non-space characters after the header name.
		String key = answer.replaceAll("(?s).*X-NG-SET-PUBLIC: (\\S+).*", "$1");
		String address = server.server.url().replaceAll("/$", "") + "/public/" + key;
		ScrollActivity main = server.login(TestServer.USER, TestServer.PASSWORD).get();

		ServerItemSteps.chooseFromRowMenu(main, "memo.txt", DrawerMenuType.DETAIL);
		GetRepositoryResourceDetailActivity detail =
				ServerItemSteps.startedScreen(main, GetRepositoryResourceDetailActivity.class);
		TestServer.waitFor(() -> detail.findViewById(R.id.contents).getVisibility() == View.VISIBLE);

		assertEquals("memo.txt", value(detail, R.id.name_row));
		// The body is twelve characters, so the row reads 12 B with 12 bytes in brackets.
		assertEquals("12 B (12 " + detail.getString(R.string.bytes) + ")", value(detail, R.id.file_size_row));
		assertEquals("", value(detail, R.id.update_time_row)); // put on disk, no upload time
		// The expiry from the PROPPATCH is shown as year, month and day only.
		assertEquals("2049/12/31", value(detail, R.id.expire_date_row));
		assertEquals(detail.getString(R.string.opened), value(detail, R.id.webpub_row));
		assertEquals(address, value(detail, R.id.public_address_row));

		detail.findViewById(R.id.public_address_row).performClick();
		// Tapping the address opens a list of actions; the test waits for its copy row to appear.
		TestServer.waitFor(() -> TestServer.findText(detail.getWindow().getDecorView(),
				detail.getString(R.string.copy_to_clip_board)) != null);
		View screen = detail.getWindow().getDecorView();
		ServerItemSteps.tapRow(screen, detail.getString(R.string.copy_to_clip_board));
		ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
		// The address goes on the clipboard as a Uri item, so it is read back with getUri.
		assertEquals(address, clipboard.getPrimaryClip().getItemAt(0).getUri().toString());
		assertEquals(detail.getString(R.string.copy_was_successfull), ShadowToast.getTextOfLatestToast());

		ServerItemSteps.tapRow(screen, detail.getString(R.string.open_in_browser));
		Intent browser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(address, browser.getDataString());

		ServerItemSteps.tapRow(screen, detail.getString(R.string.send_by_email));
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		// Mail goes through a chooser whose wrapped intent is a SENDTO on a bare mailto:, carrying
		// the address as its text.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertNotNull(mail);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		assertEquals(address, mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Fails the test when the row is hidden, so every asserted value comes from a visible row.
	 */
	private static String value(GetRepositoryResourceDetailActivity detail, int row) {
		PreferenceTextView view = detail.findViewById(row);
		assertEquals(View.VISIBLE, view.getVisibility());
		return view.getValue();
	}
}
