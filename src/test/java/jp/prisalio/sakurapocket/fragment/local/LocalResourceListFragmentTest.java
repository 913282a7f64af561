/*
 * Tests the local file pane against real files in external storage. setUp writes a.txt, sub/b.txt
 * and .hidden under Download and starts TestServer; start then logs in, shows the local pane and
 * waits until a.txt is listed. Every check reads the pane second_content through shown, title and
 * names, and acts on it through tap, menu, generalMenu and pick, which click list rows and popup
 * menu entries the way the adapters' listeners expect. Dialogs are driven by answer and
 * assertDialogSays on the latest AlertDialog, and each operation is checked both on disk and in
 * the list. The list updates after a delay, so most checks wait with TestServer.waitFor, and idle
 * drains the main looper after each tap.
 */
package jp.prisalio.sakurapocket.fragment.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;


import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.TestServer;
import jp.prisalio.sakurapocket.activity.LocalResourceDetailActivity;
import jp.prisalio.sakurapocket.activity.ScrollActivity;
import jp.prisalio.sakurapocket.activity.ViewfileActivity;
import jp.prisalio.sakurapocket.adapter.DrawerMenuAdapter;
import jp.prisalio.sakurapocket.data.DrawerMenuType;
import jp.prisalio.sakurapocket.pref.AppPreferences;

/**
 * The local pane (second_content) on files made in the device's external storage, where it
 * opens the Download folder. A tall screen lets the lists lay out every row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class LocalResourceListFragmentTest {
	private TestServer server;
	private File download;
	/**
	 * Set by start and null until then, so every helper that reads the pane needs start to have
	 * run first.
	 */
	private ScrollActivity main;

	@Before
	public void setUp() throws Exception {
		download = new File(Environment.getExternalStorageDirectory(), "Download");
		// The files exist before the app starts, so the first listing already holds them; write
		// makes the Download and sub folders as needed.
		write(new File(download, "a.txt"), "hello");
		write(new File(download, "sub/b.txt"), "bee");
		// A name starting with a dot, present on disk but never expected in the list.
		write(new File(download, ".hidden"), "x");
		server = TestServer.start();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	private void start() {
		main = server.login(TestServer.USER, TestServer.PASSWORD).get();
		TestServer.showLocalPane(main);
		// Waiting for a.txt makes sure the first listing has loaded before a test looks at its
		// rows.
		TestServer.waitFor(() -> shown("a.txt") != null);
	}

	@Test
	public void listsOpensGoesUpReloadsAndHidesHiddenFiles() throws IOException {
		start();
		assertNotNull(shown("sub"));
		assertNull(shown(".hidden"));
		assertEquals("Download", title());

		tap(shown("sub"));
		TestServer.waitFor(() -> shown("b.txt") != null);
		assertEquals("sub", title());
		// Inside sub only its own contents are listed.
		assertNull(shown("a.txt"));

		// The go_parent entry is itself a list row, so it is tapped like any other.
		tap(shown(main.getString(R.string.go_parent)));
		TestServer.waitFor(() -> shown("a.txt") != null);

		// A file written after the listing appears only once the pane is reloaded.
		write(new File(download, "c.txt"), "new");
		pane().findViewById(R.id.action_reload).performClick();
		TestServer.waitFor(() -> shown("c.txt") != null);
	}

	@Test
	public void sortHeaderReversesTheOrderAndKeepsIt() throws IOException {
		write(new File(download, "c.txt"), "c");
		start();
		// The default order is by name ascending, so a.txt comes before c.txt.
		assertTrue(names().indexOf("a.txt") < names().indexOf("c.txt"));

		// The sort header shows sort_name_asc, and clicking it reverses the order.
		shown(main.getString(R.string.sort_name_asc)).performClick();
		TestServer.waitFor(() -> names().indexOf("a.txt") > names().indexOf("c.txt"));

		tap(shown("sub"));
		TestServer.waitFor(() -> shown("b.txt") != null);
		tap(shown(main.getString(R.string.go_parent)));
		TestServer.waitFor(() -> shown("a.txt") != null);
		// The reversed order survives going into sub and back up, so the sort choice is kept
		// across navigation.
		assertTrue(names().indexOf("a.txt") > names().indexOf("c.txt"));
	}

	@Test
	public void tappingATextFileOrAnImageShowsItInTheViewer() throws IOException {
		// a 1x1 PNG
		Files.write(new File(download, "p.png").toPath(), Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="));
		start();
		tap(shown("a.txt"));
		// getNextStartedActivity takes the intent off the queue, so each tap's intent is read
		// exactly once.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ViewfileActivity.class.getName(), intent.getComponent().getClassName());
		ViewfileActivity text = Robolectric.buildActivity(ViewfileActivity.class, intent).setup().get();
		WebView webView = text.findViewById(R.id.webView);
		TestServer.waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
		assertEquals("file://" + new File(download, "a.txt").getPath(), shadowOf(webView).getLastLoadedUrl());

		tap(shown("p.png"));
		ViewfileActivity image = Robolectric.buildActivity(ViewfileActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ImageView imageView = image.findViewById(R.id.image_view);
		// An image is shown in image_view instead, once its drawable has been set.
		TestServer.waitFor(() -> imageView.getDrawable() != null);
	}

	@Test
	public void withTheOtherAppSettingATapHandsTheFileToAnotherApp() {
		// The value 1 switches file taps from the built-in viewer to handing the file to another
		// app.
		AppPreferences.setOnLocalFileTap(RuntimeEnvironment.getApplication(), 1);
		start();
		tap(shown("a.txt"));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The file goes out as a content URI from the app's file provider authority, with its MIME
		// type and a read permission grant.
		assertEquals("content", intent.getData().getScheme());
		assertEquals("jp.prisalio.sakurapocket.fileprovider", intent.getData().getAuthority());
		assertEquals("text/plain", intent.getType());
		assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		// no app for the type: a toast instead
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With checkActivities(true), starting an activity that nothing resolves fails, so this
		// second tap finds no app and must show the toast.
		tap(shown("a.txt"));
		assertEquals(main.getString(R.string.can_not_open_file), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void detailShowsTheFilesNameAndPath() {
		start();
		menu("a.txt", DrawerMenuType.DETAIL);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(LocalResourceDetailActivity.class.getName(), intent.getComponent().getClassName());

		LocalResourceDetailActivity detail = Robolectric.buildActivity(LocalResourceDetailActivity.class, intent).setup().get();
		View root = detail.getWindow().getDecorView();
		// Waits for the name to appear in the detail screen, then checks that the full path is
		// shown too.
		TestServer.waitFor(() -> TestServer.findText(root, "a.txt") != null);
		assertNotNull(TestServer.findText(root, new File(download, "a.txt").getPath()));
	}

	@Test
	public void theGeneralMenuOffersTheLocalItems() {
		start();
		pane().findViewById(R.id.action_edit_right).performClick();
		ListView entries = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.drawer_menu);
		List<DrawerMenuType> types = new ArrayList<>();
		for (int i = 0; i < entries.getCount(); i++) {
			types.add(((DrawerMenuAdapter.DrawerMenuItem) entries.getItemAtPosition(i)).getType());
		}
		// The exact entries and their order; adding or reordering an entry fails this check.
		assertEquals(Arrays.asList(DrawerMenuType.CREATE_NEW_FOLDER, DrawerMenuType.SELECT, DrawerMenuType.SETTINGS), types);
	}

	@Test
	public void newFolderIsMadeOnDiskAndListed() {
		start();
		generalMenu(DrawerMenuType.CREATE_NEW_FOLDER);
		// The first answer types the folder name and confirms; the second answer dismisses the
		// success dialog, after which the new folder is listed.
		answer("made");
		assertTrue(new File(download, "made").isDirectory());
		assertDialogSays(main.getString(R.string.was_successful, main.getString(R.string.create_folder)));
		answer(null);
		TestServer.waitFor(() -> shown("made") != null);
	}

	@Test
	public void renameRenamesOnDiskAndInTheList() {
		start();
		menu("a.txt", DrawerMenuType.RENAME);
		answer("renamed.txt");
		assertTrue(new File(download, "renamed.txt").isFile());
		// Renaming leaves nothing under the old name.
		assertFalse(new File(download, "a.txt").exists());
		answer(null);
		TestServer.waitFor(() -> shown("renamed.txt") != null && shown("a.txt") == null);
	}

	@Test
	public void deleteRemovesAFolderWithItsContents() {
		start();
		menu("sub", DrawerMenuType.DELETE);
		// The delete confirmation needs no name, and sub is removed together with b.txt inside it.
		answer(null);
		assertFalse(new File(download, "sub").exists());
		answer(null);
		TestServer.waitFor(() -> shown("sub") == null);
	}

	@Test
	public void copyIntoAFolderChosenInTheSelectList() throws IOException {
		start();
		menu("a.txt", DrawerMenuType.COPY);
		// chooseFolder opens sub in the folder chooser and returns its select button, which is
		// labelled with the operation's name.
		View select = chooseFolder("sub");
		assertEquals(main.getString(R.string.copy), ((TextView) select).getText().toString());
		select.performClick();
		idle();
		assertDialogSays(main.getString(R.string.was_successful, main.getString(R.string.copy)));
		assertEquals("hello", read(new File(download, "sub/a.txt")));
		// Copying leaves the source in place.
		assertTrue(new File(download, "a.txt").exists());
		// The copy is handed to the media scanner under its new path.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(download, "sub/a.txt").getPath()));
	}

	@Test
	public void moveIntoAFolderChosenInTheSelectList() throws IOException {
		start();
		menu("a.txt", DrawerMenuType.MOVE);
		chooseFolder("sub").performClick();
		// Moving drops the file from the list and from disk.
		TestServer.waitFor(() -> shown("a.txt") == null);
		assertFalse(new File(download, "a.txt").exists());
		assertEquals("hello", read(new File(download, "sub/a.txt")));
	}

	@Test
	public void aNameThatExistsIsRefusedAndAskedAgain() {
		start();
		generalMenu(DrawerMenuType.CREATE_NEW_FOLDER);
		answer("sub");
		// The name sub already exists, so creating it is refused; dismissing the message brings
		// the name dialog back.
		assertDialogSays(main.getString(R.string.this_name_already_exist));
		answer(null);
		assertTrue(latestDialog().findViewById(R.id.name) instanceof EditText);
		// Cancelling closes the name dialog before the rename is tried.
		latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		menu("a.txt", DrawerMenuType.RENAME);
		answer("sub");
		assertDialogSays(main.getString(R.string.this_name_already_exist));
		answer(null);
		// The rename dialog comes back still holding the original name, and neither item on disk
		// changes.
		assertEquals("a.txt", ((EditText) latestDialog().findViewById(R.id.name)).getText().toString());
		assertTrue(new File(download, "a.txt").isFile());
		assertTrue(new File(download, "sub").isDirectory());
	}

	@Test
	public void aFolderHoldingTheNameCanNotBeChosenForCopy() throws IOException {
		// sub already holds an a.txt with different contents.
		write(new File(download, "sub/a.txt"), "other");
		start();
		menu("a.txt", DrawerMenuType.COPY);
		// The select button is disabled for that folder, and the existing file is left as it was.
		assertFalse(chooseFolder("sub").isEnabled());
		assertEquals("other", read(new File(download, "sub/a.txt")));
	}

	@Test
	public void aFolderThatCanNotBeWrittenReportsTheFailure() {
		start();
		tap(shown("sub"));
		TestServer.waitFor(() -> shown("b.txt") != null);
		// another app removes the shown folder: nothing can be made in it any more
		new File(download, "sub/b.txt").delete();
		// Once b.txt is gone, the emptied folder can be deleted, while the pane still shows it as
		// the open folder.
		new File(download, "sub").delete();
		generalMenu(DrawerMenuType.CREATE_NEW_FOLDER);
		answer("made");
		// Creating a folder inside the deleted folder reports a failure instead of success.
		assertDialogSays(main.getString(R.string.was_failed, main.getString(R.string.create_folder)));
		assertFalse(new File(download, "sub/made").exists());
	}

	// ----- helpers -----

	private static void write(File file, String text) throws IOException {
		// mkdirs makes any missing parent folders, and its result is ignored because it also
		// returns false when they already exist.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private View pane() {
		return main.findViewById(R.id.second_content);
	}

	private TextView shown(String text) {
		// Searches only under the local pane, so matching text in dialogs or the other pane is not
		// found.
		return TestServer.findText(pane(), text);
	}

	private String title() {
		return ((TextView) pane().findViewById(R.id.menu_title)).getText().toString();
	}

	/** The names of the file rows, top to bottom. */
	private List<String> names() {
		List<String> names = new ArrayList<>();
		ViewGroup list = pane().findViewById(android.R.id.list);
		// Only rows that are laid out are counted, which is why the tall screen qualifier matters;
		// rows without a name view are skipped.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.name);
			if (name != null) {
				names.add(name.getText().toString());
			}
		}
		return names;
	}

	/** Taps the list row holding view, as the list's item click does. */
	private static void tap(View view) {
		View row = view;
		// Walks up from the text view to the list's direct child, since getPositionForView needs
		// the row view itself.
		while (!(row.getParent() instanceof AbsListView)) {
			row = (View) row.getParent();
		}
		AbsListView list = (AbsListView) row.getParent();
		int position = list.getPositionForView(row);
		// performItemClick calls the list's item click listener as a real tap would.
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		idle();
	}

	/** Opens the row's menu (its menu icon) and taps the entry of that type. */
	private void menu(String name, DrawerMenuType type) {
		View row = shown(name);
		while (!(row.getParent() instanceof AbsListView)) {
			row = (View) row.getParent();
		}
		// Uses the menu icon of that row, found by walking up to the row from its name.
		row.findViewById(R.id.menu_icon).performClick();
		pick(type);
	}

	/** Opens the list's general menu (the right menu button) and taps the entry of that type. */
	private void generalMenu(DrawerMenuType type) {
		pane().findViewById(R.id.action_edit_right).performClick();
		pick(type);
	}

	private void pick(DrawerMenuType type) {
		// The menu is the application's latest popup window, so it must have just been opened.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView entries = popup.getContentView().findViewById(R.id.drawer_menu);
		for (int i = 0; i < entries.getCount(); i++) {
			if (((DrawerMenuAdapter.DrawerMenuItem) entries.getItemAtPosition(i)).getType() == type) {
				// getView builds a fresh view for the entry, and the entry's position is passed as
				// its id.
				entries.performItemClick(entries.getAdapter().getView(i, null, entries), i, i);
				idle();
				return;
			}
		}
		// Fails when the menu does not offer the type, instead of passing silently.
		throw new AssertionError(type + " not offered");
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Types text into the open dialog's name box (if given) and presses its OK button. */
	private void answer(String text) {
		AlertDialog dialog = latestDialog();
		assertTrue(dialog.isShowing());
		// A null text leaves the name box untouched, for dialogs that only need confirming.
		if (text != null) {
			((EditText) dialog.findViewById(R.id.name)).setText(text);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits until OK has closed the dialog or replaced it with another, so the next
		// latestDialog call sees whatever followed.
		TestServer.waitFor(() -> latestDialog() != dialog || !dialog.isShowing());
		idle();
	}

	private static void assertDialogSays(String message) {
		Dialog dialog = latestDialog();
		assertTrue(dialog.isShowing());
		// The expected message is also the assertion text, so a failure names what was missing.
		assertNotNull(message, TestServer.findText(dialog.getWindow().getDecorView(), message));
	}

	/** In the open folder chooser, opens folder and returns its select button. */
	private View chooseFolder(String folder) {
		// the chooser opens 500 ms after the menu tap
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Waits until the chooser is showing and lists the folder before tapping it.
		TestServer.waitFor(() -> latestDialog() != null && latestDialog().isShowing()
				&& TestServer.findText(latestDialog().getWindow().getDecorView(), folder) != null);
		View root = latestDialog().getWindow().getDecorView();
		tap(TestServer.findText(root, folder));
		// The select button is read after the folder is opened, so its label and enabled state
		// belong to that folder.
		return root.findViewById(R.id.select_folder);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

}
