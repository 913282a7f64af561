/*
 * Robolectric tests of receiving shared files. A content provider registered under share.test
 * plays the sending app, and each test starts SelectActivity on an ACTION_SEND or
 * ACTION_SEND_MULTIPLE intent carrying its Uris. The tests find the activity's dialogs by fragment
 * tag: the top dialog with name and folder, the folder list, the login, passcode and overwrite
 * questions. They then run the upload service through UploadSteps and check the files the
 * TestServer holds. setUp switches the WorkManager used by UploadSteps in before each test and
 * tearDown switches it out. setUp also puts docs/old.txt on the server, which the folder helpers
 * rely on.
 */
package jp.prisalio.sakurapocket.select.activity;

import static jp.prisalio.sakurapocket.service.UploadSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.TestServer;
import jp.prisalio.sakurapocket.activity.LoginActivity;
import jp.prisalio.sakurapocket.pref.AppPreferences;

/** Another app shares files to SelectActivity, which uploads them to a folder of server slot 0. */
@RunWith(RobolectricTestRunner.class)
public class SelectActivityTest {
	/**
	 * Started in setUp before each test and stopped in tearDown.
	 */
	private TestServer server;

	/** The sharing app's provider: names each Uri after its last segment. */
	public static class Sharer extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One row per query, whatever the projection. DISPLAY_NAME comes from the Uri's last
			// segment and the DATA column is null, so no file path is given and the content can
			// only come through the stream registered in shared.
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA});
			cursor.addRow(new Object[] {uri.getLastPathSegment(), null});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Every Uri is reported as text/plain.
			return "text/plain";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// insert, delete and update change nothing and report no result.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		// A direct executor (Runnable::run) runs enqueued work at once on the thread that enqueues
		// it. theNotificationCancelsASharedUpload swaps it for a list that is never run.
		useWorkManager(Runnable::run);
		server = TestServer.start();
		// docs/old.txt makes docs an existing folder, and pickFolder waits for old.txt to know
		// that docs has been opened.
		server.put("docs/old.txt", "old");
		Robolectric.setupContentProvider(Sharer.class, "share.test");
	}

	@After
	public void tearDown() throws Exception {
		// The counterpart of the setUp call, made before the server stops.
		useWorkManager(null);
		server.stop();
	}

	/** What the server holds at path under alice's folder. */
	private String text(String path) throws IOException {
		// Read as UTF-8, matching how shared encodes its text.
		return new String(Files.readAllBytes(server.file(path).toPath()), StandardCharsets.UTF_8);
	}

	private static Uri shared(String name, String text) {
		// The last segment is the name Sharer reports, so it is what the app shows as the title.
		Uri uri = Uri.parse("content://share.test/files/" + name);
		// Registers the bytes as the stream the content resolver opens for this Uri.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerInputStream(uri, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		return uri;
	}

	/** Logs in on the app's login screen once, with "save login information" checked. */
	private void loginSaved() {
		LoginActivity login = server.loginScreen();
		((EditText) login.findViewById(R.id.login_user)).setText(TestServer.USER);
		((EditText) login.findViewById(R.id.login_password)).setText(TestServer.PASSWORD);
		((CheckBox) login.findViewById(R.id.login_save)).setChecked(true);
		// With save login checked, the tests that call this reach the folder list without a login
		// dialog, unlike aWrongPasswordIsAskedForAgain.
		login.findViewById(R.id.login_button).performClick();
		// Login is done once the login screen has started its next activity.
		TestServer.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
	}

	private static SelectActivity share(Intent intent) {
		// setClass points the share intent at SelectActivity.
		intent.setClass(RuntimeEnvironment.getApplication(), SelectActivity.class);
		// setup takes the activity through create, start, resume and visible.
		SelectActivity select = Robolectric.buildActivity(SelectActivity.class, intent).setup().get();
		TestServer.waitFor(() -> true);
		return select;
	}

	/** The dialog showing the name(s) and the folder. */
	private static View top(SelectActivity select) {
		// The top dialog is a DialogFragment tagged select_top_container_tag. Its views are looked
		// up in the dialog window's decor view, not in the activity.
		DialogFragment top = (DialogFragment) awaitFragment(select.getSupportFragmentManager(), "select_top_container_tag");
		return top.getDialog().getWindow().getDecorView();
	}

	@Test
	public void oneSharedFileIsUploadedUnderTheEditedName() throws Exception {
		loginSaved();
		Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, shared("report.txt", "shared text"));
		SelectActivity select = share(send);

		View top = top(select);
		EditText title = top.findViewById(R.id.document_title);
		// The title starts as the display name Sharer gives, the Uri's last segment.
		assertEquals("report.txt", title.getText().toString());
		title.setText("renamed.txt");
		chooseFolder(select, top, "docs");
		top.findViewById(R.id.upload_button).performClick();
		// The upload button starts a service. The test runs it, then waits for the complete
		// notice.
		awaitAndRunService();
		awaitNotice(select.getString(R.string.complete));

		// The file is stored under the edited title, not the shared name, and the activity
		// finishes after the upload.
		assertEquals("shared text", text("docs/renamed.txt"));
		assertTrue(select.isFinishing());
	}

	@Test
	public void severalSharedFilesAreUploadedTogether() throws Exception {
		loginSaved();
		// A passcode set before sharing makes SelectActivity ask for it before the top dialog is
		// shown.
		AppPreferences.setPasscode(RuntimeEnvironment.getApplication(), "1234");
		// The two Uris go into EXTRA_STREAM as a parcelable list, the form ACTION_SEND_MULTIPLE
		// carries.
		ArrayList<Uri> uris = new ArrayList<>(List.of(shared("a.txt", "one"), shared("b.txt", "two")));
		SelectActivity select = share(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));

		// the passcode is asked first
		assertNull(find(select.getSupportFragmentManager(), "select_top_container_tag"));
		View pad = select.findViewById(R.id.passcode_fragment_container);
		// The number1 to number4 keys are pressed in order, matching the passcode 1234.
		for (int key : new int[] {R.id.number1, R.id.number2, R.id.number3, R.id.number4}) {
			pad.findViewById(key).performClick();
		}
		View top = top(select);
		// With several files the title field is hidden and both names are listed instead.
		assertEquals(View.GONE, top.findViewById(R.id.document_title).getVisibility());
		assertNotNull(TestServer.findText(top, "a.txt"));
		assertNotNull(TestServer.findText(top, "b.txt"));
		chooseFolder(select, top, "docs");
		top.findViewById(R.id.upload_button).performClick();
		awaitAndRunService();
		awaitNotice(select.getString(R.string.complete));

		assertEquals("one", text("docs/a.txt"));
		assertEquals("two", text("docs/b.txt"));
	}

	@Test
	public void aWrongPasswordIsAskedForAgain() throws Exception {
		server.loginScreen(); // the app was opened before, nothing saved
		SelectActivity select = share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, shared("r.txt", "text")));
		View top = top(select);

		// Nothing is saved, so tapping the folder field raises the login dialog.
		top.findViewById(R.id.folder).performClick();
		// A wrong password first. typeLogin then waits for a login dialog other than first, which
		// shows that the app asks again.
		AlertDialog first = typeLogin(select, null, "wrong");
		typeLogin(select, first, TestServer.PASSWORD);
		// After the good login the folder list is already open, so only pickFolder is needed, not
		// chooseFolder.
		pickFolder(select, top, "docs");
		top.findViewById(R.id.upload_button).performClick();
		awaitAndRunService();
		awaitNotice(select.getString(R.string.complete));

		assertEquals("text", text("docs/r.txt"));
	}

	@Test
	public void aShareThatStartedTheAppUploadsToServerSlot0() throws Exception {
		server.configure(RuntimeEnvironment.getApplication());
		LoginActivity.url = null; // a new process, started by the share: its login screen has not run
		RuntimeEnvironment.getApplication().onCreate(); // the app's start in that process
		SelectActivity select = share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, shared("r.txt", "text")));
		View top = top(select);

		// As in the previous test the folder tap asks for a login, here answered correctly at
		// once.
		top.findViewById(R.id.folder).performClick();
		typeLogin(select, null, TestServer.PASSWORD);
		pickFolder(select, top, "docs");
		top.findViewById(R.id.upload_button).performClick();
		awaitAndRunService();
		awaitNotice(select.getString(R.string.complete));
		assertEquals("text", text("docs/r.txt"));
	}

	@Test
	public void aDeclinedOverwriteUploadsNothing() throws Exception {
		loginSaved();
		// Sharing old.txt, a name docs already holds, makes the upload ask about overwriting.
		SelectActivity select = share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, shared("old.txt", "new")));
		View top = top(select);
		chooseFolder(select, top, "docs");
		top.findViewById(R.id.upload_button).performClick();

		// The overwrite question is its own DialogFragment. Its dialog can still be null right
		// after the fragment is found, hence the second wait.
		DialogFragment ask = (DialogFragment) awaitFragment(select.getSupportFragmentManager(), "overwrite_confirm_dialog");
		TestServer.waitFor(() -> ask.getDialog() != null);
		View window = ask.getDialog().getWindow().getDecorView();
		// For a single file the question names the bare file, while the two-file test below
		// expects the full server path.
		assertNotNull(TestServer.findText(window, select.getString(R.string.do_you_want_to_overwrite, "old.txt")));
		window.findViewById(R.id.no).performClick();
		TestServer.waitFor(select::isFinishing);

		// Answering no ends the share with no service started, and the server copy keeps its old
		// text.
		assertEquals(0, runStartedServices());
		assertEquals("old", text("docs/old.txt"));
	}

	@Test
	public void cancellingALaterOverwriteStillUploadsTheFilesAnsweredBefore() throws Exception {
		// Both names exist on the server, so each file gets its own overwrite question, asked in
		// order.
		server.put("docs/a.txt", "old");
		server.put("docs/b.txt", "old");
		loginSaved();
		ArrayList<Uri> uris = new ArrayList<>(List.of(shared("a.txt", "one"), shared("b.txt", "two")));
		SelectActivity select = share(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
		View top = top(select);
		chooseFolder(select, top, "docs");
		top.findViewById(R.id.upload_button).performClick();

		// Yes for a.txt, then cancel for b.txt. answer is given the first dialog so that it waits
		// for the next one.
		DialogFragment first = answer(select, null, select.getString(R.string.do_you_want_to_overwrite, "/sakura_pocket/docs/a.txt"), R.id.yes);
		answer(select, first, select.getString(R.string.do_you_want_to_overwrite, "/sakura_pocket/docs/b.txt"), R.id.cancel);
		awaitAndRunService();
		awaitNotice(select.getString(R.string.complete));

		// The file answered yes is still uploaded, while b.txt keeps its old text.
		assertEquals("one", text("docs/a.txt"));
		assertEquals("old", text("docs/b.txt"));
	}

	@Test
	public void aSharedUploadTheServerRefusesEndsInAnError() throws Exception {
		loginSaved();
		SelectActivity select = share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, shared("r.txt", "text")));
		View top = top(select);
		chooseFolder(select, top, "docs");
		server.request("ACL", "docs", "X-NG-SET-READONLY: 1\r\n", ""); // made read-only after it was chosen
		top.findViewById(R.id.upload_button).performClick();
		awaitAndRunService();

		// The refusal ends in the error notice, and no file is created.
		awaitNotice(select.getString(R.string.error));
		assertFalse(server.file("docs/r.txt").exists());
	}

	@Test
	public void theNotificationCancelsASharedUpload() throws Exception {
		List<Runnable> queued = new ArrayList<>();
		useWorkManager(queued::add); // the upload waits its turn
		loginSaved();
		SelectActivity select = share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, shared("r.txt", "text")));
		View top = top(select);
		chooseFolder(select, top, "docs");
		top.findViewById(R.id.upload_button).performClick();
		// The queued runnables are never run in this test, so the upload is still waiting when its
		// notification is tapped.
		awaitAndRunService();

		TestServer.waitFor(() -> newestNotification() != null);
		newestNotification().contentIntent.send(); // the user taps the running upload's notification
		// runStartedServices runs what the tap started, before the canceled notice is awaited.
		runStartedServices();
		awaitNotice(select.getString(R.string.canceled));
		assertFalse(server.file("docs/r.txt").exists());
	}

	/** Waits for the login dialog after before, types alice and password and presses OK. */
	private static AlertDialog typeLogin(SelectActivity select, AlertDialog before, String password) {
		// A one-element array, so that the lambda, which may only capture effectively final
		// locals, can hand the found dialog back.
		AlertDialog[] dialog = new AlertDialog[1];
		TestServer.waitFor(() -> {
			// The fragment or its dialog may not exist yet. The condition holds only for a showing
			// dialog that is not before.
			DialogFragment f = (DialogFragment) find(select.getSupportFragmentManager(), "auth_info_input_dialog");
			dialog[0] = f == null ? null : (AlertDialog) f.getDialog();
			return dialog[0] != null && dialog[0] != before && dialog[0].isShowing();
		});
		((EditText) dialog[0].findViewById(R.id.user)).setText(TestServer.USER);
		((EditText) dialog[0].findViewById(R.id.password)).setText(password);
		dialog[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestServer.waitFor(() -> true);
		// Returned so that a following call can pass it as before and wait for the next login
		// dialog.
		return dialog[0];
	}

	/** Taps the folder field, opens folder name in the folder list and chooses it. */
	private static void chooseFolder(SelectActivity select, View top, String name) {
		// Tapping the folder field opens the folder list.
		top.findViewById(R.id.folder).performClick();
		pickFolder(select, top, name);
	}

	/** Opens folder name in the folder list shown and chooses it. */
	private static void pickFolder(SelectActivity select, View top, String name) {
		// The folder list is a DialogFragment tagged select_container_tag.
		DialogFragment list = (DialogFragment) awaitFragment(select.getSupportFragmentManager(), "select_container_tag");
		View window = list.getDialog().getWindow().getDecorView();
		TestServer.waitFor(() -> TestServer.findText(window, name) != null);
		View row = TestServer.findText(window, name);
		// findText returns the text view. Walking up to the child of the AdapterView gives the row
		// item that performItemClick expects.
		while (!(row.getParent() instanceof AdapterView)) {
			row = (View) row.getParent();
		}
		AdapterView<?> rows = (AdapterView<?>) row.getParent();
		int position = rows.getPositionForView(row);
		rows.performItemClick(row, position, rows.getItemIdAtPosition(position));
		// Only a folder holding old.txt, which setUp gives docs, passes this wait, so name must be
		// such a folder.
		TestServer.waitFor(() -> TestServer.findText(window, "old.txt") != null); // the content of docs
		// select_folder picks the opened folder, and the wait ends when the top dialog's folder
		// field shows name.
		window.findViewById(R.id.select_folder).performClick();
		TestServer.waitFor(() -> name.equals(((EditText) top.findViewById(R.id.folder)).getText().toString()));
	}
}
