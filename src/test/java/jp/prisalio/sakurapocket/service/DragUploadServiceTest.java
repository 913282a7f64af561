/*
 * Robolectric tests of uploads from the device's Download folder to the server. Each test starts
 * its own TestServer, some with account settings, writes local files, logs in and shows the local
 * pane. It then starts the upload either from a row's drawer menu or by dragging selected rows
 * onto the server pane, using touch events sent to the panes' layout. UploadSteps runs the service
 * the app starts and waits for its notice, and the tests compare the server's files. setUp and
 * tearDown switch the WorkManager used by UploadSteps around each test.
 */
package jp.prisalio.sakurapocket.service;

import static jp.prisalio.sakurapocket.service.UploadSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.TestServer;
import jp.prisalio.sakurapocket.activity.ScrollActivity;
import jp.prisalio.sakurapocket.data.DrawerMenuType;

/** Uploads from the local pane (its drawer's UPLOAD, and a drop on the server pane) through DragUploadService. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // room for the local pane's rows below the server pane
public class DragUploadServiceTest {
	/**
	 * Null until a test starts it, so tearDown checks it before stopping.
	 */
	private TestServer server;

	@Before
	public void setUp() throws Exception {
		// Enqueued work runs at once on the thread that enqueues it.
		useWorkManager(Runnable::run);
	}

	@After
	public void tearDown() throws Exception {
		useWorkManager(null);
		if (server != null) {
			server.stop();
		}
	}

	/** A file in the local pane's folder (Download on the device's storage). */
	private static File local(String path, String text) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), "Download/" + path);
		// Parent folders are created, so nested paths such as docs/sub/c.txt work.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String text(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** The list row showing name under root. */
	private static View row(View root, String name) {
		// findText gives the text view, whose parents are walked up to the one with id row. The
		// assert fails with the name when nothing shows it.
		View row = TestServer.findText(root, name);
		assertNotNull("no row " + name, row);
		while (row.getId() != R.id.row) {
			row = (View) row.getParent();
		}
		return row;
	}

	private ScrollActivity login() {
		ScrollActivity main = server.login(TestServer.USER, TestServer.PASSWORD).get();
		// The local pane must be shown for its rows to be found and touched.
		TestServer.showLocalPane(main);
		return main;
	}

	@Test
	public void uploadFromTheLocalDrawerSendsTheFolderWhole() throws Exception {
		server = TestServer.start();
		File a = local("docs/a.txt", "hello");
		// A fixed time, to check that the server copy keeps it.
		a.setLastModified(1000000000000L);
		local("docs/sub/c.txt", "world");
		// A dot file, which the assert below expects not to be uploaded.
		local("docs/.hidden", "x");
		ScrollActivity main = login();

		// UPLOAD from the docs row's menu in the local pane sends the whole folder.
		chooseFromRowMenu(main.findViewById(R.id.second_content), "docs", DrawerMenuType.UPLOAD);
		awaitAndRunService();
		awaitNotice(main.getString(R.string.complete));

		assertEquals("hello", text(server.file("docs/a.txt")));
		assertEquals("world", text(server.file("docs/sub/c.txt")));
		// The dot file is left out, the subfolder is sent, and a.txt keeps its modification time.
		assertFalse(server.file("docs/.hidden").exists());
		assertEquals(1000000000000L, server.file("docs/a.txt").lastModified());
		// the end broadcast closes the progress dialog and lists the folder again from the server
		TestServer.waitFor(() -> find(main.getSupportFragmentManager(), "progress_dialog") == null);
		View serverPane = main.findViewById(R.id.first_content);
		TestServer.waitFor(() -> TestServer.findText(serverPane, "docs") != null
				&& row(serverPane, "docs").findViewById(R.id.progress_icon).getVisibility() == View.GONE);
	}

	@Test
	public void existingItemsAreAskedAboutAndADeclinedFileIsKept() throws Exception {
		server = TestServer.start();
		// docs already exists on the server, holding a.txt.
		server.put("docs/a.txt", "old");
		local("docs/a.txt", "new");
		local("docs/b.txt", "bee");
		ScrollActivity main = login();

		chooseFromRowMenu(main.findViewById(R.id.second_content), "docs", DrawerMenuType.UPLOAD);
		// The first question asks whether to merge into the existing docs. Yes leads to a question
		// for the existing a.txt, where no keeps the server's copy, while the new b.txt goes up
		// without a question.
		DialogFragment merge = answer(main, null, main.getString(R.string.do_you_want_to_integrate, "/sakura_pocket/docs"), R.id.yes);
		answer(main, merge, main.getString(R.string.do_you_want_to_overwrite, "/sakura_pocket/docs/a.txt"), R.id.no);
		awaitAndRunService();
		awaitNotice(main.getString(R.string.complete));

		assertEquals("old", text(server.file("docs/a.txt")));
		assertEquals("bee", text(server.file("docs/b.txt")));
	}

	@Test
	public void dropOnTheServerPaneUploadsTheSelectedFiles() throws Exception {
		server = TestServer.start();
		local("x.txt", "ex");
		local("y.txt", "why");
		ScrollActivity main = login();
		View localPane = main.findViewById(R.id.second_content);

		press(main, "x.txt"); // a long press starts select mode
		touch(main, MotionEvent.ACTION_UP, 160, 400); // the finger lifts
		// A tap while in select mode adds y.txt to the selection.
		tap(localPane, "y.txt");
		press(main, "x.txt"); // a second one drags the selected rows
		// Move, then lift at y 260 to end the drag on the server pane; the earlier lift at 400
		// only ended the first press.
		touch(main, MotionEvent.ACTION_MOVE, 160, 200);
		touch(main, MotionEvent.ACTION_UP, 160, 260);
		awaitAndRunService();
		awaitNotice(main.getString(R.string.complete));

		assertEquals("ex", text(server.file("x.txt")));
		assertEquals("why", text(server.file("y.txt")));
	}

	@Test
	public void theServersRefusalsOfAFileReachTheNotification() throws Exception {
		// maxupload=5 sets the limit that the 7-byte big.txt goes over.
		server = TestServer.start("alice secret maxupload=5");
		server.put("r.txt", "old");
		server.put("l.txt", "old");
		// r.txt is made read-only and l.txt is locked by another owner, and each request must get
		// a 200 answer.
		assertTrue(server.request("ACL", "r.txt", "X-NG-SET-READONLY: 1\r\n", "").startsWith("HTTP/1.1 200 OK"));
		assertTrue(server.request("LOCK", "l.txt", "", "<?xml version=\"1.0\"?><D:lockinfo xmlns:D=\"DAV:\"><D:lockscope><D:exclusive/>"
				+ "</D:lockscope><D:locktype><D:write/></D:locktype><D:owner>bob</D:owner></D:lockinfo>").startsWith("HTTP/1.1 200 OK"));
		// Local copies of all four names; r.txt and l.txt also exist on the server.
		local("r.txt", "new");
		local("l.txt", "new");
		local("big.txt", "too big");
		local("f.txt", "new");
		ScrollActivity main = login();

		// One upload per file. The flag says whether an overwrite question comes first, true only
		// for names already on the server.
		refused(main, "r.txt", true, R.string.failed_reason_readonly);
		refused(main, "l.txt", true, R.string.failed_reason_lock);
		refused(main, "big.txt", false, R.string.failed_reason_too_large);
		// the folder is made read-only after it was listed as writable
		server.request("ACL", "", "X-NG-SET-READONLY: 1\r\n", "");
		// f.txt is new to the server, so it meets the read-only folder and is refused as
		// forbidden.
		refused(main, "f.txt", false, R.string.failed_reason_forbidden);

		// Nothing on the server changed.
		assertEquals("old", text(server.file("r.txt")));
		assertEquals("old", text(server.file("l.txt")));
		assertFalse(server.file("big.txt").exists());
		assertFalse(server.file("f.txt").exists());
	}

	private static void refused(ScrollActivity main, String name, boolean exists, int reason) throws Exception {
		// Uploads one file from its local row's menu.
		chooseFromRowMenu(main.findViewById(R.id.second_content), name, DrawerMenuType.UPLOAD);
		if (exists) {
			answer(main, null, main.getString(R.string.do_you_want_to_overwrite, "/sakura_pocket/" + name), R.id.yes);
		}
		awaitAndRunService();
		// Each refusal's notice is upload_failed filled in with that file's reason text.
		awaitNotice(main.getString(R.string.upload_failed, main.getString(reason)));
	}

	@Test
	public void aFullServerRefusesOneFileAndTheBatchGoesOn() throws Exception {
		// quota=10: a.txt, 13 bytes, is over it, and b.txt, 4 bytes, fits.
		server = TestServer.start("alice secret quota=10");
		local("a.txt", "more than ten");
		local("b.txt", "fits");
		ScrollActivity main = login();

		press(main, "a.txt");
		touch(main, MotionEvent.ACTION_UP, 160, 400);
		tap(main.findViewById(R.id.second_content), "b.txt");
		press(main, "a.txt");
		// The drop here is a bare lift at y 260, with no move in between.
		touch(main, MotionEvent.ACTION_UP, 160, 260);
		awaitAndRunService();
		// The batch ends with the complete-with-errors notice: a.txt is refused and b.txt is
		// stored.
		awaitNotice(main.getString(R.string.upload_complete_include_error));

		assertFalse(server.file("a.txt").exists());
		assertEquals("fits", text(server.file("b.txt")));
	}

	/** Puts a finger on the local row showing name and holds it there until the list sees a long press. */
	private static void press(ScrollActivity main, String name) {
		View row = row(main.findViewById(R.id.second_content), name);
		int[] at = new int[2];
		// Screen positions of the row and of the panes' layout. Their difference, plus 10 px into
		// the row, is the point in layout coordinates where the finger goes down.
		row.getLocationOnScreen(at);
		int[] origin = new int[2];
		main.getScrollLayout().getLocationOnScreen(origin);
		touch(main, MotionEvent.ACTION_DOWN, at[0] - origin[0] + 10, at[1] - origin[1] + 10);
		ListView list = (ListView) row.getParent();
		int position = list.getPositionForView(row);
		// The row's parent is the ListView. Its long-click listener is called directly rather than
		// waiting for a long press to be detected.
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
		TestServer.waitFor(() -> true);
	}

	private static void tap(View root, String name) {
		View row = row(root, name);
		ListView list = (ListView) row.getParent();
		int position = list.getPositionForView(row);
		// An item click on the row, as used to add a row to the selection.
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		TestServer.waitFor(() -> true);
	}

	/** A touch at point x, y of the panes' layout. */
	private static void touch(ScrollActivity main, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, with no meta state. The event goes to the panes'
		// layout, the space the coordinates are in, and is recycled after dispatch because obtain
		// takes it from a pool.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		main.getScrollLayout().dispatchTouchEvent(event);
		event.recycle();
	}
}
