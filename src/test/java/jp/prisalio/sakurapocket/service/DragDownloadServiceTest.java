/*
 * Robolectric tests of downloads from the server to the device through DragDownloadService. setUp
 * installs a WorkManager whose executors run each task at once, and starts a TestServer. Each test
 * logs in and triggers a download by a file tap, by the viewer's drawer or by the server list's
 * drawer handler. It then runs the service the app started, with the intent it sent, and checks
 * the files, their modification times and the notification. tearDown waits for the AsyncTask pool
 * to go idle before stopping the server and clearing the WorkManager delegate.
 */
package jp.prisalio.sakurapocket.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;

import androidx.fragment.app.DialogFragment;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.TestServer;
import jp.prisalio.sakurapocket.activity.ScrollActivity;
import jp.prisalio.sakurapocket.activity.ViewfileServerActivity;
import jp.prisalio.sakurapocket.activity.ViewfileServerActivityTest;
import jp.prisalio.sakurapocket.adapter.row.IRowItem;
import jp.prisalio.sakurapocket.data.DrawerMenuType;
import jp.prisalio.sakurapocket.fragment.base.AbstFragment;
import jp.prisalio.sakurapocket.fragment.local.LocalManageFragment;
import jp.prisalio.sakurapocket.fragment.server.RepositoryManageFragment;
import jp.prisalio.sakurapocket.fragment.server.RepositoryResourceListFragment;
import jp.prisalio.sakurapocket.pref.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class DragDownloadServiceTest {
	private TestServer server;
	/**
	 * The Robolectric application, used to read started services and posted notifications.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Both executors are Runnable::run, so work enqueued through WorkManager runs on the
		// calling thread.
		Configuration config = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
		// setDelegate makes this instance the WorkManager the app gets until tearDown clears it.
		WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
		server = TestServer.start();
	}

	@After
	public void tearDown() throws Exception {
		// Tasks still running would log in to the stopped server and leave that login cached.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Idle means no active thread and an empty queue.
		TestServer.waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
		server.stop();
		WorkManagerImpl.setDelegate(null);
	}

	/** Runs the next service the app started, once it has started one. */
	private void runStartedService() {
		// The app only records the start request, so this polls until one is recorded.
		TestServer.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		// getNextStartedService removes the intent it returns, so each call runs the next one.
		Intent intent = shadowOf(app).getNextStartedService();
		// The service is built from that intent and given one start command (flags 0, start id 1),
		// because Robolectric does not run started services by itself.
		Robolectric.buildService(DragDownloadService.class, intent).create().startCommand(0, 1);
	}

	/** The text of the last notification posted, or null. */
	private String lastNotificationText() {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(notifications).getAllNotifications();
		// Takes the last of all posted notifications, so the text is the latest one posted; null
		// when there is none.
		return all.isEmpty() ? null : all.get(all.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void fileTapDownloadsIntoTheLocalFolder() throws Exception {
		// A fixed modification time on the server copy lets the test check that it carries over.
		File served = server.put("report.txt", "report body");
		served.setLastModified(1600000000000L);
		// The file-tap setting is 1 before login; in this test the tap then leads to the download
		// service.
		AppPreferences.setOnServerFileTap(app, 1);
		ScrollActivity main = server.login(TestServer.USER, TestServer.PASSWORD).get();

		ViewfileServerActivityTest.tap(main, "report.txt");
		runStartedService();

		// The download lands under Download on external storage, the folder the local pane lists.
		File local = new File(Environment.getExternalStorageDirectory(), "Download/report.txt");
		TestServer.waitFor(() -> local.exists());
		assertEquals("report body", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
		assertEquals(1600000000000L, local.lastModified());
		// The local pane lists the new file, and the last notification reads complete.
		TestServer.waitFor(() -> TestServer.findText(main.findViewById(R.id.second_content), "report.txt") != null);
		assertEquals(app.getString(R.string.complete), lastNotificationText());
	}

	@Test
	public void previewDrawerDownloadSavesToDownloads() throws Exception {
		server.put("memo.txt", "memo body").setLastModified(1600000000000L);
		ScrollActivity main = server.login(TestServer.USER, TestServer.PASSWORD).get();
		ActivityController<ViewfileServerActivity> view = ViewfileServerActivityTest.open(main, "memo.txt");
		// The viewer's WebView must have loaded a URL before the drawer is used.
		TestServer.waitFor(() -> shadowOf((WebView) view.get().findViewById(R.id.webView)).getLastLoadedUrl() != null);

		ViewfileServerActivityTest.chooseFromDrawer(view.get(), R.string.download);
		runStartedService();

		// This download goes to the public Downloads directory, found through
		// getExternalStoragePublicDirectory.
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "memo.txt");
		TestServer.waitFor(() -> saved.exists());
		assertEquals("memo body", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		assertEquals(1600000000000L, saved.lastModified());
	}

	@Test
	public void folderDownloadsWholeWithItsFilesAndTimes() throws Exception {
		// Two levels with different times, so both the nesting and each file's own time are
		// checked.
		server.put("docs/a.txt", "first").setLastModified(1500000000000L);
		server.put("docs/sub/b.txt", "second").setLastModified(1400000000000L);
		ScrollActivity main = server.login(TestServer.USER, TestServer.PASSWORD).get();

		// The server list's drawer handler with DOWNLOAD and the folder's row: it hands the rows on
		// as a file tap does (the drawer itself never offers DOWNLOAD, and no other entry takes a
		// folder).
		View row = ViewfileServerActivityTest.serverRow(main, "docs");
		AbsListView list = ViewfileServerActivityTest.listOf(row);
		ArrayList<IRowItem> rows = new ArrayList<>();
		// The list's item at the row's position is the IRowItem the handler takes, passed in a
		// one-element list.
		rows.add((IRowItem) list.getItemAtPosition(list.getPositionForView(row)));
		// The server pane's fragment holds the resource list in its fragment_container.
		RepositoryManageFragment pane = (RepositoryManageFragment) main.findFragmentById(R.id.first_content);
		((RepositoryResourceListFragment) pane.findFragmentById(R.id.fragment_container)).onDrawerMenuItemClick(rows, DrawerMenuType.DOWNLOAD);
		runStartedService();

		File docs = new File(Environment.getExternalStorageDirectory(), "Download/docs");
		// Waits for the local pane to show docs and for the deepest file to exist.
		TestServer.waitFor(() -> TestServer.findText(main.findViewById(R.id.second_content), "docs") != null
				&& new File(docs, "sub/b.txt").exists());
		assertEquals("first", new String(Files.readAllBytes(new File(docs, "a.txt").toPath()), StandardCharsets.UTF_8));
		assertEquals(1500000000000L, new File(docs, "a.txt").lastModified());
		assertEquals("second", new String(Files.readAllBytes(new File(docs, "sub/b.txt").toPath()), StandardCharsets.UTF_8));
		assertEquals(1400000000000L, new File(docs, "sub/b.txt").lastModified());
	}

	@Test
	public void interruptedDownloadResumesFromThePartFile() throws Exception {
		server.put("report.txt", "report body");
		// A partial copy under the name plus .part, holding report, the start of the server's
		// body.
		File part = new File(Environment.getExternalStorageDirectory(), "Download/report.txt.part");
		part.getParentFile().mkdirs();
		Files.write(part.toPath(), "report".getBytes(StandardCharsets.UTF_8));
		AppPreferences.setOnServerFileTap(app, 1);
		ScrollActivity main = server.login(TestServer.USER, TestServer.PASSWORD).get();

		ViewfileServerActivityTest.tap(main, "report.txt");
		runStartedService();

		File local = new File(part.getParentFile(), "report.txt");
		TestServer.waitFor(() -> local.exists());
		// After the run the whole body is in report.txt and the part file is gone.
		assertEquals("report body", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
		assertFalse(part.exists());
	}

	@Test
	public void declinedOverwriteKeepsTheLocalFile() throws Exception {
		server.put("report.txt", "new body");
		// A local copy with other text already exists, so the tap asks about overwriting.
		File local = new File(Environment.getExternalStorageDirectory(), "Download/report.txt");
		local.getParentFile().mkdirs();
		Files.write(local.toPath(), "old body".getBytes(StandardCharsets.UTF_8));
		AppPreferences.setOnServerFileTap(app, 1);
		ScrollActivity main = server.login(TestServer.USER, TestServer.PASSWORD).get();

		ViewfileServerActivityTest.tap(main, "report.txt");
		// The question is shown by the list fragment inside the local pane, under the tag
		// overwrite_confirm_dialog.
		LocalManageFragment pane = (LocalManageFragment) main.findFragmentById(R.id.second_content);
		AbstFragment list = (AbstFragment) pane.findFragmentById(R.id.fragment_container);
		TestServer.waitFor(() -> list.findFragmentByTag("overwrite_confirm_dialog") != null);
		DialogFragment confirm = (DialogFragment) list.findFragmentByTag("overwrite_confirm_dialog");
		confirm.getDialog().findViewById(R.id.no).performClick();
		// Answering no still starts the service. It is run, ends with the complete notice, and the
		// local text stays old.
		runStartedService();

		TestServer.waitFor(() -> app.getString(R.string.complete).equals(lastNotificationText()));
		assertEquals("old body", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
	}
}
