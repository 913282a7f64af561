/*
 * Robolectric tests of the web publication (WEBPUB) options screen for a file on the test server.
 * openWebpub starts a TestServer with the given settings commands, stores one file, logs in, picks
 * WEBPUB from that file's row menu and waits until the options are visible. The other helpers read
 * and change the option rows and press publish. Each test then checks what the screen shows and,
 * through ServerItemSteps.serverProperty, which properties the server stored for the file. The
 * server field set by openWebpub is the one that tearDown stops.
 */
package jp.prisalio.sakurapocket.fragment.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.TestServer;
import jp.prisalio.sakurapocket.activity.ScrollActivity;
import jp.prisalio.sakurapocket.activity.WebpubActivity;
import jp.prisalio.sakurapocket.data.DrawerMenuType;

@RunWith(RobolectricTestRunner.class)
public class WebpubPreferenceFragmentTest {
	/**
	 * Set by openWebpub, which every test calls first, and stopped by tearDown after each test.
	 */
	private TestServer server;

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	/** Logs in with report.pdf on the server and opens WEBPUB on it, defaults loaded. */
	private WebpubActivity openWebpub(String... settings) throws Exception {
		// The settings strings go to TestServer.start, so they are in place before the file is
		// stored and before the user logs in.
		server = TestServer.start(settings);
		server.put("report.pdf", "pdf");
		ScrollActivity main = server.login(TestServer.USER, TestServer.PASSWORD).get();
		// Choosing WEBPUB from the row menu starts WebpubActivity from the main screen, and
		// startedScreen returns that started activity.
		ServerItemSteps.chooseFromRowMenu(main, "report.pdf", DrawerMenuType.WEBPUB);
		WebpubActivity screen = ServerItemSteps.startedScreen(main, WebpubActivity.class);
		// No option row is read until the contents view is visible.
		TestServer.waitFor(() -> screen.findViewById(R.id.contents).getVisibility() == View.VISIBLE);
		return screen;
	}

	private static CheckBox box(WebpubActivity screen, int row) {
		// Each option row is a container that holds its control under R.id.row_value. The generic
		// findViewById takes its type from the return type, so row must be a checkbox row here or
		// the cast fails.
		return screen.findViewById(row).findViewById(R.id.row_value);
	}

	/** Checks an unchecked box the user can change. */
	private static void tick(WebpubActivity screen, int row) {
		CheckBox box = box(screen, row);
		// The box must be enabled and unchecked, so that the single click below is known to turn
		// it on.
		assertTrue(box.isEnabled());
		assertFalse(box.isChecked());
		box.performClick();
	}

	private static EditText field(WebpubActivity screen, int row) {
		// Same lookup as box, typed as an EditText for the text rows.
		return screen.findViewById(row).findViewById(R.id.row_value);
	}

	private static AlertDialog publish(WebpubActivity screen) {
		// The dialog shown before the click goes to nextDialog, so the dialog raised by publishing
		// can be told apart from it.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		screen.findViewById(R.id.action_publish).performClick();
		return ServerItemSteps.nextDialog(before);
	}

	/** The server's defaults set the options; publishing sends them and shows the address. */
	@Test
	public void publishesWithTheOptionsAndShowsTheAddress() throws Exception {
		// The four commands set server defaults, and the asserts below check that the screen
		// picked them up.
		WebpubActivity screen = openWebpub("set system_default_webpubexpireflg 1",
				"set system_default_webpubexpiredays 14", "set system_default_deleteafterdownload 5",
				"set system_sendmailafterdownload 0");
		// With these defaults the count-limit and password boxes come checked and disabled, so the
		// user cannot turn them off. The expiry box is checked, with the server's 14 days filled
		// in.
		assertTrue(box(screen, R.id.count_limit_check_preference).isChecked());
		assertFalse(box(screen, R.id.count_limit_check_preference).isEnabled());
		assertTrue(box(screen, R.id.password_check_preference).isChecked());
		assertFalse(box(screen, R.id.password_check_preference).isEnabled());
		assertTrue(box(screen, R.id.days_limit_check_preference).isChecked());
		assertEquals("14", field(screen, R.id.days_limit_preference).getText().toString());
		// Both mail rows are visible, so tick can turn their boxes on below.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.send_mail_after_check_preference).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.mail_auth_check_preference).getVisibility());

		// Every option is changed away from its default, so each server property checked
		// afterwards can only have come from the screen.
		field(screen, R.id.count_limit_preference).setText("3");
		field(screen, R.id.days_limit_preference).setText("10");
		field(screen, R.id.password_preference).setText("pw-123");
		field(screen, R.id.comment_preference).setText("来週まで");
		// The three ticks turn on the send-mail, mail-auth and address-limit boxes. The address
		// field below fills in the one allowed address.
		tick(screen, R.id.send_mail_after_check_preference);
		tick(screen, R.id.mail_auth_check_preference);
		tick(screen, R.id.send_e_mail_address_limit_check_preference);
		field(screen, R.id.address_preference).setText("bob@example.com");
		// publish returns the dialog raised by the press, which holds the result message.
		AlertDialog done = publish(screen);

		// The public address is assigned by the server. The expected message is therefore built
		// from the stored key, appended to the server URL without its trailing slash and the
		// /public/ path.
		String key = ServerItemSteps.serverProperty(server, "report.pdf", "publicaddress");
		assertEquals(screen.getString(R.string.was_created_successfully_publication_address,
				screen.getString(R.string.web_publication), server.server.url().replaceAll("/$", "") + "/public/" + key),
				ServerItemSteps.message(done));
		// The count of 3 typed above is stored as deleteafterdownload.
		assertEquals("3", ServerItemSteps.serverProperty(server, "report.pdf", "deleteafterdownload"));
		// The server keeps the expiry as an RFC 1123 date. Converted to the device's zone, the 10
		// days typed above give today plus 9, so the day of publishing counts as the first day.
		String expire = ServerItemSteps.serverProperty(server, "report.pdf", "publicexpire");
		assertEquals(LocalDate.now().plusDays(9), ZonedDateTime.parse(expire, DateTimeFormatter.RFC_1123_DATE_TIME)
				.withZoneSameInstant(ZoneId.systemDefault()).toLocalDate());
		assertEquals("pw-123", ServerItemSteps.serverProperty(server, "report.pdf", "password"));
		assertEquals("来週まで", ServerItemSteps.serverProperty(server, "report.pdf", "publiccomment"));
		// The two ticked mail boxes are stored as 1.
		assertEquals("1", ServerItemSteps.serverProperty(server, "report.pdf", "sendmailafterdownload"));
		assertEquals("1", ServerItemSteps.serverProperty(server, "report.pdf", "public_mailauth"));
		// The one address typed is stored under an index-0 key, and the anonymous mail-auth
		// property stays unset.
		assertEquals("bob@example.com",
				ServerItemSteps.serverProperty(server, "report.pdf", "public_mailauth_mailaddress_set_0"));
		assertNull(ServerItemSteps.serverProperty(server, "report.pdf", "public_mailauth_anonymous"));

		// Confirming the result dialog finishes the screen.
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestServer.waitFor(screen::isFinishing);
	}

	/** Presses publish and returns the message of the dialog that follows, closing it. */
	private static String publishAndDismiss(WebpubActivity screen) {
		AlertDialog dialog = publish(screen);
		String message = ServerItemSteps.message(dialog);
		// Pressing OK closes the dialog, so the next publish in the same test gets a fresh one.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return message;
	}

	/**
	 * The screen refuses a count of 0, an expiry beyond the item's ceiling (expire, 4 days ahead,
	 * allows 5 days) and a password with a space, and sends nothing to the server.
	 */
	@Test
	public void refusesInvalidOptionsBeforeSending() throws Exception {
		// The item's expiry ceiling is noon local time four days ahead, written in UTC in RFC 1123
		// form. With today counted as day one, as in the test above, it allows at most 5 days.
		String ceiling = LocalDate.now().plusDays(4).atTime(12, 0).atZone(ZoneId.systemDefault())
				.withZoneSameInstant(ZoneOffset.UTC).format(DateTimeFormatter.RFC_1123_DATE_TIME);
		// Only the item's expire property is set; every other option keeps the server's defaults.
		WebpubActivity screen = openWebpub("set expire " + ceiling);
		// A count of 0 is refused first. Each later step corrects the previous field, so only one
		// option is invalid at a time.
		field(screen, R.id.count_limit_preference).setText("0");
		assertEquals(screen.getString(R.string.set_count_limit_at_least_1_time,
				screen.getString(R.string.count_limit, screen.getString(R.string.download))), publishAndDismiss(screen));

		field(screen, R.id.count_limit_preference).setText("1");
		// The expiry box starts unchecked here, unlike in the test above, so tick turns it on
		// before 6 is typed, one over the ceiling of 5.
		tick(screen, R.id.days_limit_check_preference);
		field(screen, R.id.days_limit_preference).setText("6");
		assertEquals(screen.getString(R.string.publication_expire_is_set_to_n_day_or_less, 5), publishAndDismiss(screen));

		field(screen, R.id.days_limit_preference).setText("5");
		// A space makes the password invalid, with count and days now within range.
		field(screen, R.id.password_preference).setText("pass word");
		assertEquals(screen.getString(R.string.invalid_password), publishAndDismiss(screen));
		// No publication address was stored after any of the three refusals.
		assertNull(ServerItemSteps.serverProperty(server, "report.pdf", "publicaddress"));
	}

	/** A refusal of the server (423: locked by someone else meanwhile) is shown with its HTTP status. */
	@Test
	public void showsTheServersRefusalWithItsStatus() throws Exception {
		// With no settings, the file opens with the server's defaults.
		WebpubActivity screen = openWebpub();
		field(screen, R.id.count_limit_preference).setText("1");
		field(screen, R.id.password_preference).setText("pw-123");
		// A raw WebDAV LOCK with an exclusive write lock and infinite timeout, sent straight to
		// the server, locks the file after the screen has opened.
		String locked = server.request("LOCK", "report.pdf", "Timeout: Infinite\r\n",
				"<D:lockinfo xmlns:D=\"DAV:\"><D:lockscope><D:exclusive/></D:lockscope>"
						+ "<D:locktype><D:write/></D:locktype><D:owner>mallory</D:owner></D:lockinfo>");
		// The lock must have been granted, so that the 423 below comes from it.
		assertTrue(locked.startsWith("HTTP/1.1 200"));

		// The message names the publication and the HTTP status 423 the server answered with.
		assertEquals(screen.getString(R.string.was_failed_with_http_response,
				screen.getString(R.string.web_publication), 423), publishAndDismiss(screen));
		assertNull(ServerItemSteps.serverProperty(server, "report.pdf", "publicaddress"));
		// After a server refusal the screen stays open, unlike after a successful publish.
		assertFalse(screen.isFinishing());
	}
}
