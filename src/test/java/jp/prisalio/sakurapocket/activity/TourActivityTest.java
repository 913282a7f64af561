/*
 * Checks the two ways the tour is reached: the settings screen's help row starts it for a result
 * with the no-lock action, and a first launch of the launcher activity starts it. Both paths pass
 * their intent to one shared check, which builds the tour activity, looks for the tour title in
 * its pager and expects the tour-viewed flag to read 1. A file server is started before each test
 * and stopped after it, so that login and slot 0 point at a live server.
 */
package jp.prisalio.sakurapocket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.TestServer;
import jp.prisalio.sakurapocket.fragment.config.Settings;
import jp.prisalio.sakurapocket.pref.AppPreferences;

/** The tour, from the settings' help row and on the first start. */
@RunWith(RobolectricTestRunner.class)
public class TourActivityTest {
	/**
	 * The application context, used to reset and read the tour-viewed preference, to find the
	 * launch intent and to resolve strings.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private TestServer server;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The tour page is shown in the tour activity. */
	private void assertShowsTheTour(Intent intent) {
		// The component is checked first, so a wrong intent fails on the class name before the
		// activity is built.
		assertEquals(TourActivity.class.getName(), intent.getComponent().getClassName());
		TourActivity tour = Robolectric.buildActivity(TourActivity.class, intent).setup().get();
		Settings.idle();
		assertNotNull(TestServer.findText(tour.findViewById(R.id.tour_pager), context.getString(R.string.tour_title)));
		// Both tests set the flag to 0 first, so reading 1 here means opening the tour wrote it.
		assertEquals(1, AppPreferences.getTourViewed(context));
	}

	@Test
	public void theHelpRowsButtonOpensTheTour() {
		AppConfigActivity settings = Settings.open(server.login(TestServer.USER, TestServer.PASSWORD)).get();
		// Set after login, because login calls configure, which marks the tour as seen.
		AppPreferences.setTourViewed(context, 0);
		Settings.click(settings, R.id.row_button);
		ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(AppConfigActivity.REQUEST_WITH_NO_LOCK, started.requestCode);
		assertEquals(AppConfigActivity.ACTION_NO_LOCK, started.intent.getAction());
		assertShowsTheTour(started.intent);
	}

	@Test
	public void theFirstStartShowsTheTourOnce() {
		// configure marks the tour as seen, so the next line clears the flag to make this a first
		// start with slot 0 already set.
		server.configure(context);
		AppPreferences.setTourViewed(context, 0);
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		assertShowsTheTour(shadowOf(login).getNextStartedActivity());

		// The first launch left the flag at 1, so a second launcher activity built from the same
		// intent starts nothing.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		assertNull(shadowOf(again).getNextStartedActivity());
	}
}
