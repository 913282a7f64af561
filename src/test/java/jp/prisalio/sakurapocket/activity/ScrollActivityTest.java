package jp.prisalio.sakurapocket.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.TestServer;

/** The main screen's pages (local pane, both panes, server pane) and the separator controls that move between them. */
@RunWith(RobolectricTestRunner.class)
public class ScrollActivityTest {
	private TestServer server;
	private ScrollActivity main;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		main = server.login(TestServer.USER, TestServer.PASSWORD).get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The panes on screen: "server", "both" or "local". */
	private String shown() {
		// getGlobalVisibleRect is true when any part of the pane is on screen, so "both" means
		// both are partly visible.
		boolean serverPane = main.findViewById(R.id.first_content).getGlobalVisibleRect(new Rect());
		boolean localPane = main.findViewById(R.id.second_content).getGlobalVisibleRect(new Rect());
		// "none" names the case where neither pane is visible, so a failing assertion shows it.
		return serverPane && localPane ? "both" : serverPane ? "server" : localPane ? "local" : "none";
	}

	/** Taps the shown control of a pane or the separator (in) and lets the panes settle. */
	private void tap(int in, int control) {
		View view = main.findViewById(in).findViewById(control);
		// performClick also works on hidden views, so visibility is checked first.
		assertEquals(View.VISIBLE, view.getVisibility());
		view.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void inPortraitThePanesUpAndDownMoveBetweenThePages() {
		assertEquals("server", shown());
		tap(R.id.first_content, R.id.action_up_separator);
		assertEquals("both", shown());
		// a layout pass, as a new listing makes, keeps the page
		main.getScrollLayout().requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("both", shown());
		tap(R.id.second_content, R.id.action_up_separator);
		assertEquals("local", shown());
		tap(R.id.second_content, R.id.action_down_separator);
		// Two steps down go from local to both, then to server.
		tap(R.id.second_content, R.id.action_down_separator);
		assertEquals("server", shown());
	}

	@Test
	@Config(qualifiers = "land")
	public void inLandscapeTheSeparatorsArrowsMoveBetweenThePages() {
		assertEquals("server", shown());
		tap(R.id.separator, R.id.action_left_separator);
		assertEquals("both", shown());
		tap(R.id.separator, R.id.action_left_separator);
		assertEquals("local", shown());
		tap(R.id.separator, R.id.action_right_separator);
		assertEquals("both", shown());
	}
}
