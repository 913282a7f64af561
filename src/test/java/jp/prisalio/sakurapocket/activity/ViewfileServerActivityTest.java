/*
 * Drives the file preview activity against a local file server. Each test writes a file for alice,
 * logs in, taps the file's row in the server list and builds the activity that tap started. The
 * checks cover text loaded from a downloaded copy, a PDF handed to another app, a file deleted
 * after listing, a decoded PNG, media played through the app's local proxy with a secret, and
 * export through a share chooser. Setup installs a WorkManager that runs its work inline. Teardown
 * drains the shared AsyncTask pool before it stops the server.
 */
package jp.prisalio.sakurapocket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.OpenableColumns;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import jp.prisalio.sakurapocket.ProselfApp;
import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.TestServer;
import jp.prisalio.sakurapocket.widget.view.CustomImageView;

@RunWith(RobolectricTestRunner.class)
public class ViewfileServerActivityTest {
	private TestServer server;

	@Before
	public void setUp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Both executors run each job on the calling thread, so work the app enqueues finishes
		// inside the call that enqueued it.
		Configuration config = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
		// Makes this instance the one WorkManager hands out; teardown resets it to null so that no
		// later test sees it.
		WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
		server = TestServer.start();
	}

	@After
	public void tearDown() throws Exception {
		// Tasks still running would log in to the stopped server and leave that login cached.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// The queue is checked as well as the active count, because a task that is queued but not
		// yet started counts as 0 active.
		TestServer.waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
		server.stop();
		WorkManagerImpl.setDelegate(null);
	}


	/** The shown row named name in the server list, once there is one. */
	public static View serverRow(ScrollActivity main, String name) {
		View first = main.findViewById(R.id.first_content);
		// Rows exist only once the listing has filled the list, hence the wait before the search
		// that returns the row.
		TestServer.waitFor(() -> TestServer.findText(first, name) != null);
		return TestServer.findText(first, name);
	}

	/** Taps the row named name in the server list. */
	public static void tap(ScrollActivity main, String name) {
		View row = serverRow(main, name);
		// The position comes from the row's view and the id from the adapter at that position, the
		// same arguments a real tap gives the item-click listener.
		AbsListView list = listOf(row);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	public static AbsListView listOf(View row) {
		View parent = row;
		// Precondition: row must lie inside an AbsListView, since the walk goes up parent by
		// parent until it meets one.
		while (!(parent instanceof AbsListView)) {
			parent = (View) parent.getParent();
		}
		return (AbsListView) parent;
	}

	/** Taps the row named name in the server list and starts the activity the tap asks for. */
	public static ActivityController<ViewfileServerActivity> open(ScrollActivity main, String name) {
		tap(main, name);
		// The tap starts the preview for a result, and that record supplies the intent; the next
		// line also pops the plain started-activity record, so later peeks at main see only newer
		// starts.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).getNextStartedActivity();
		// setup runs create, start and resume, so the preview begins its work at once.
		return Robolectric.buildActivity(ViewfileServerActivity.class, intent).setup();
	}

	@Test
	public void textFileShowsItsText() throws Exception {
		server.put("memo.txt", "hello text");
		ScrollActivity main = server.login(TestServer.USER, TestServer.PASSWORD).get();

		ViewfileServerActivity view = open(main, "memo.txt").get();

		WebView webView = view.findViewById(R.id.webView);
		// The web view gets a URL only after the download has finished, which is what this loop
		// waits for.
		TestServer.waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
		String url = shadowOf(webView).getLastLoadedUrl();
		assertTrue(url, url.startsWith("file://"));
		assertEquals("hello text", new String(Files.readAllBytes(new File(url.substring(7)).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void otherTypeOpensInAnotherApp() throws Exception {
		server.put("paper.pdf", "%PDF-1.4");
		ScrollActivity main = server.login(TestServer.USER, TestServer.PASSWORD).get();

		ViewfileServerActivity view = open(main, "paper.pdf").get();

		// The preview passes the file on with ACTION_VIEW, the PDF type and a content URI under
		// the app's FileProvider authority, then finishes itself.
		TestServer.waitFor(() -> shadowOf(view).peekNextStartedActivity() != null);
		Intent viewer = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		assertEquals("jp.prisalio.sakurapocket.fileprovider", viewer.getData().getAuthority());
		assertTrue(view.isFinishing());
	}

	@Test
	public void fileGoneFromTheServerShowsDownloadFailed() throws Exception {
		File memo = server.put("memo.txt", "hello text");
		ScrollActivity main = server.login(TestServer.USER, TestServer.PASSWORD).get();
		// Deleted after login, so the row is still listed but the download of it fails.
		memo.delete();

		// The controller is not kept, because only the dialog the preview raises is checked.
		open(main, "memo.txt");

		TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.download_failure), shadowOf(failed).getMessage().toString());
	}

	@Test
	public void imageShows() throws Exception {
		// A blank 40 by 30 image written as a real PNG, so the decoder has actual dimensions to
		// report.
		BufferedImage png = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(png, "png", server.file("photo.png"));
		ScrollActivity main = server.login(TestServer.USER, TestServer.PASSWORD).get();

		ViewfileServerActivity view = open(main, "photo.png").get();

		CustomImageView image = view.findViewById(R.id.image_view);
		TestServer.waitFor(() -> image.getDrawable() != null);
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// The bitmap shown must keep the written size of 40 by 30.
		assertEquals(40, shown.getWidth());
		assertEquals(30, shown.getHeight());
	}

	@Test
	public void videoPlaysThroughTheLocalProxy() throws Exception {
		checkPlayerProxy("movie.mp4");
	}

	@Test
	public void audioPlaysThroughTheLocalProxy() throws Exception {
		checkPlayerProxy("song.mp3");
	}

	/**
	 * Opens name from the list, then asks the player's address at the local proxy for bytes 2-5:
	 * with the fragment's secret the server's bytes come back as 206, with another secret 401.
	 */
	private void checkPlayerProxy(String name) throws Exception {
		// Ten bytes, "0" to "9", so an inclusive range of 2 to 5 must return exactly "2345".
		server.put(name, "0123456789");
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Every player created is recorded, so the newest one can be inspected later.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Each source reports a 1000 ms duration and no preparation delay, which lets the shadow
		// player reach STARTED.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ScrollActivity main = server.login(TestServer.USER, TestServer.PASSWORD).get();

		ActivityController<ViewfileServerActivity> view = open(main, name);
		try {
			// The newest player is taken as the one this preview created.
			ShadowMediaPlayer shadowPlayer = players.get(players.size() - 1);
			TestServer.waitFor(() -> shadowPlayer.getState() == ShadowMediaPlayer.State.STARTED);
			Uri source = shadowPlayer.getSourceUri();
			// The player's source points at the local proxy on port 8888, not at the file server.
			assertEquals("localhost:8888", source.getAuthority());
			Fragment player = view.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			assertNotNull(TestServer.findText(player.getView().findViewById(R.id.menu), name)); // the header
			// The secret is read by reflection from the fragment's private localServerPassword
			// field.
			Field secret = player.getClass().getDeclaredField("localServerPassword");
			secret.setAccessible(true);

			// With the right secret the proxy serves the range from the server's file: 206 with
			// bytes 2 to 5.
			HttpURLConnection ranged = request(source, (String) secret.get(player));
			assertEquals(206, ranged.getResponseCode());
			try (InputStream in = ranged.getInputStream()) {
				assertEquals("2345", new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			assertEquals(401, request(source, "wrong").getResponseCode());
		} finally {
			// Torn down in finally, so the player and preview do not outlive a failed assertion.
			view.pause().stop().destroy();
		}
	}

	private static HttpURLConnection request(Uri source, String secret) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(source.toString()).openConnection();
		// The credentials are the app's local-server user and the given secret, Base64-encoded in
		// the Basic scheme.
		String basic = ProselfApp.localServerUser + ":" + secret;
		// The header is named basic_auth, not Authorization; the 206 and 401 results depend on the
		// proxy reading this name.
		connection.setRequestProperty("basic_auth", "Basic " + Base64.getEncoder().encodeToString(basic.getBytes(StandardCharsets.UTF_8)));
		// HTTP ranges are inclusive, so 2-5 asks for four bytes.
		connection.setRequestProperty("Range", "bytes=2-5");
		// The connection is returned unopened; the caller's getResponseCode sends the request.
		return connection;
	}

	@Test
	public void exportOffersTheFileToOtherApps() throws Exception {
		server.put("movie.mp4", "movie bytes");
		// Gives the player the preview creates for the video a duration, as in the playback tests.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ScrollActivity main = server.login(TestServer.USER, TestServer.PASSWORD).get();
		ActivityController<ViewfileServerActivity> view = open(main, "movie.mp4");
		try {
			chooseFromDrawer(view.get(), R.string.drawer_export);

			TestServer.waitFor(() -> shadowOf(view.get()).peekNextStartedActivity() != null);
			Intent chooser = shadowOf(view.get()).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			// The chooser wraps a SEND intent whose stream extra is the exported file's URI.
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
			// Querying the URI yields the openable columns: the name must be movie.mp4 and the
			// size 11, the length of "movie bytes".
			try (Cursor file = view.get().getContentResolver().query(stream, null, null, null, null)) {
				assertTrue(file.moveToFirst());
				assertEquals("movie.mp4", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
				assertEquals(11, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
			}
			// The exported copy sits under the cache folder's .sakurapocket directory and holds
			// the server's bytes.
			File exported = new File(view.get().getCacheDir(), ".sakurapocket/movie.mp4");
			assertEquals("movie bytes", new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8));
		} finally {
			view.pause().stop().destroy();
		}
	}

	/** Opens the preview's drawer (the menu's right button) and taps the entry labelled label. */
	public static void chooseFromDrawer(ViewfileServerActivity view, int label) {
		// The menu's right button opens the drawer in a popup, found as the application's latest
		// popup window.
		view.findViewById(R.id.action_edit_right).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView menu = popup.getContentView().findViewById(R.id.drawer_menu);
		for (int i = 0; i < menu.getCount(); i++) {
			// Each row is built fresh from the adapter, so rows the popup has not laid out can
			// still be searched.
			View row = menu.getAdapter().getView(i, null, menu);
			if (TestServer.findText(row, view.getString(label)) != null) {
				menu.performItemClick(row, i, menu.getItemIdAtPosition(i));
				return;
			}
		}
		// Reached only when no row carries the label.
		throw new AssertionError("no drawer entry " + view.getString(label));
	}
}
