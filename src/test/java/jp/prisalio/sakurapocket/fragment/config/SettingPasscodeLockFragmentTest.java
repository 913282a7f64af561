/*
 * Drives the passcode lock end to end under Robolectric: each test logs in to a freshly started
 * TestServer, opens the settings from the main screen through Settings, and works the passcode
 * keypad by tapping its digit keys. What the settings store is checked directly in AppPreferences.
 * The lock itself is checked by sending the main ScrollActivity to the background and back, then
 * looking for a PasscodeInputFragment in its passcode_fragment_container. The helpers share the
 * fields main and config: choose sets config, and setPasscode relies on that to close the settings
 * and resume main.
 */
package jp.prisalio.sakurapocket.fragment.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.TestServer;
import jp.prisalio.sakurapocket.activity.AppConfigActivity;
import jp.prisalio.sakurapocket.activity.ScrollActivity;
import jp.prisalio.sakurapocket.fragment.PasscodeInputFragment;
import jp.prisalio.sakurapocket.pref.AppPreferences;
import jp.prisalio.sakurapocket.pref.RepositoryPreferences;

/** The passcode lock, set in the settings and asked for by the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingPasscodeLockFragmentTest {
	/**
	 * The application context, used to read and set AppPreferences without going through an
	 * activity.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private TestServer server;
	/**
	 * The logged-in main screen, created in setUp; its lifecycle is driven by hand in
	 * leaveAndReturn and Settings.close.
	 */
	private ActivityController<ScrollActivity> main;
	/**
	 * Set by choose each time the settings are opened, so choose must run before anything that
	 * closes the settings.
	 */
	private ActivityController<AppConfigActivity> config;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		// Every test starts from this logged-in main screen, which the helpers open the settings
		// from.
		main = server.login(TestServer.USER, TestServer.PASSWORD);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens the settings and the passcode lock screen, and taps its 有効/無効 row. */
	private AppConfigActivity choose(int option) {
		// Settings.open pauses and stops main while the settings are shown.
		config = Settings.open(main);
		AppConfigActivity activity = config.get();
		Settings.click(activity, R.id.passcode_lock_row);
		// Confirms the tap on passcode_lock_row reached the passcode lock screen before any of its
		// rows is tapped.
		assertEquals(activity.getString(R.string.pref_passcode_lock), Settings.title(activity));
		// option is a string resource id, available or unavailable, and the row is found by that
		// string's text.
		Settings.tapRow(activity, activity.getString(option));
		return activity;
	}

	private View keypad(AppConfigActivity activity) {
		// The keypad is looked up inside the settings activity's fragment_container, so type finds
		// the digit keys of whichever fragment is shown there now.
		return activity.findViewById(R.id.fragment_container);
	}

	/** Sets the passcode through the settings and goes back to the main screen. */
	private void setPasscode(String passcode) {
		AppConfigActivity activity = choose(R.string.available);
		// The same code is typed twice: once as the first entry and once as its confirmation.
		Settings.type(keypad(activity), passcode);
		Settings.type(keypad(activity), passcode);
		Settings.close(config, main);
	}

	/** The main screen goes to the background and comes back. */
	private void leaveAndReturn() {
		// Walks main through the full background round trip, pause and stop, then restart, start
		// and resume, which is the path that shows the lock.
		main.pause().stop();
		main.restart().start().resume();
		// Runs the tasks posted to the main looper, so the lock fragment is in place before the
		// asserts look for it.
		Settings.idle();
	}

	private View lock() {
		return main.get().findViewById(R.id.passcode_fragment_container);
	}

	@Test
	public void aPasscodeSetIsAskedForOnReturnAndAccepted() {
		AppConfigActivity activity = choose(R.string.available);
		assertNotNull(TestServer.findText(keypad(activity), activity.getString(R.string.enter_your_passcode)));
		Settings.type(keypad(activity), "1234");
		assertNotNull(TestServer.findText(keypad(activity), activity.getString(R.string.re_enter_your_passcode)));
		Settings.type(keypad(activity), "1234");
		assertEquals("1234", AppPreferences.getPasscode(context));
		assertEquals(activity.getString(R.string.pref_passcode_lock), Settings.title(activity));

		Settings.close(config, main);
		// Returning straight from the settings leaves the lock hidden.
		assertEquals(View.GONE, lock().getVisibility());

		leaveAndReturn();
		assertEquals(View.VISIBLE, lock().getVisibility());
		assertTrue(main.get().findFragmentById(R.id.passcode_fragment_container) instanceof PasscodeInputFragment);
		Settings.type(lock(), "1234");
		// The correct code removes the lock fragment, and the next line checks that its container
		// is hidden again.
		assertNull(main.get().findFragmentById(R.id.passcode_fragment_container));
		assertEquals(View.GONE, lock().getVisibility());
	}

	@Test
	public void aMismatchedConfirmationAsksForBothEntriesAgain() {
		AppConfigActivity activity = choose(R.string.available);
		Settings.type(keypad(activity), "1234");
		Settings.type(keypad(activity), "9999");
		// A mismatched confirmation stores nothing, and the next two entries start over from the
		// first entry.
		assertNull(AppPreferences.getPasscode(context));
		assertNotNull(TestServer.findText(keypad(activity), activity.getString(R.string.passcode_mismatch)));
		Settings.type(keypad(activity), "5555");
		Settings.type(keypad(activity), "5555");
		assertEquals("5555", AppPreferences.getPasscode(context));
	}

	@Test
	public void turningItOffTakesOnlyTheRightCode() {
		setPasscode("1234");
		AppConfigActivity activity = choose(R.string.unavailable);
		assertNotNull(TestServer.findText(keypad(activity), activity.getString(R.string.turn_off_passcode)));
		Settings.type(keypad(activity), "4321");
		assertNotNull(TestServer.findText(keypad(activity), activity.getString(R.string.passcode_failed_attempt)));
		// The wrong code leaves the stored passcode unchanged.
		assertEquals("1234", AppPreferences.getPasscode(context));
		Settings.type(keypad(activity), "1234");
		assertNull(AppPreferences.getPasscode(context));
		assertEquals(activity.getString(R.string.pref_passcode_lock), Settings.title(activity));

		Settings.close(config, main);
		leaveAndReturn();
		// With the passcode cleared, the background round trip brings up no lock fragment.
		assertNull(main.get().findFragmentById(R.id.passcode_fragment_container));
	}

	@Test
	public void wrongCodesAreCountedAndTheLimitDeletesTheAppsInformation() {
		setPasscode("1234");
		// With a limit of 3, the first wrong code shows the single-failure message, the second
		// shows the count 2, and the third reaches the limit and finishes the activity.
		AppPreferences.setAuthLimit(context, 3);
		leaveAndReturn();
		Settings.type(lock(), "0000");
		assertNotNull(TestServer.findText(lock(), context.getString(R.string.passcode_failed_attempt)));
		Settings.type(lock(), "0000");
		assertNotNull(TestServer.findText(lock(), context.getString(R.string.passcode_failed_attempts, 2)));
		assertTrue(!main.get().isFinishing());

		Settings.type(lock(), "0000");
		assertTrue(main.get().isFinishing());
		// The main screen finishes with result code 4, and the stored passcode, the repository
		// count and the first repository's name are all cleared.
		assertEquals(4, shadowOf(main.get()).getResultCode());
		assertNull(AppPreferences.getPasscode(context));
		assertEquals(0, AppPreferences.getRepositoryCount(context));
		assertEquals("", RepositoryPreferences.getPrefs(context, 0).getString("name", ""));
	}
}
