/*
 * Drives the server list pane of a logged-in ScrollActivity through a ServerPane helper. It covers
 * browsing folders and back, the title's path dialog, sorting, the row and server menus, and the
 * new-folder, rename, delete and select-mode actions. Each check looks at both the list and the
 * files in the server's folder. setUp starts a server holding docs/inner.txt and hello.txt and
 * calls pane.shown with the user's sakura_pocket folder; tearDown stops the server. After an
 * action changes the server, the tests confirm the success dialog and call reloaded before reading
 * names.
 */
package jp.prisalio.sakurapocket.fragment.server;

import static jp.prisalio.sakurapocket.data.DrawerMenuType.CANCEL_WEBPUB;
import static jp.prisalio.sakurapocket.data.DrawerMenuType.COPY;
import static jp.prisalio.sakurapocket.data.DrawerMenuType.CREATE_NEW_FOLDER;
import static jp.prisalio.sakurapocket.data.DrawerMenuType.DELETE;
import static jp.prisalio.sakurapocket.data.DrawerMenuType.DELIVERY;
import static jp.prisalio.sakurapocket.data.DrawerMenuType.DETAIL;
import static jp.prisalio.sakurapocket.data.DrawerMenuType.GALLERY_UPLOAD;
import static jp.prisalio.sakurapocket.data.DrawerMenuType.LOGOUT;
import static jp.prisalio.sakurapocket.data.DrawerMenuType.MOVE;
import static jp.prisalio.sakurapocket.data.DrawerMenuType.RENAME;
import static jp.prisalio.sakurapocket.data.DrawerMenuType.SELECT;
import static jp.prisalio.sakurapocket.data.DrawerMenuType.SETTINGS;
import static jp.prisalio.sakurapocket.data.DrawerMenuType.WEBPUB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.TestServer;
import jp.prisalio.sakurapocket.pref.RepositoryPreferences;
import jp.prisalio.sakurapocket.util.sort.SortUtils.SortOrder;

/** Browsing the server's folders and changing them from the list, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class RepositoryResourceListFragmentTest {
	/**
	 * The user's folder with a trailing slash; subfolder paths passed to shown are built on it.
	 */
	private static final String HOME = "/alice/sakura_pocket/";

	private TestServer server;
	private ServerPane pane;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		server.put("docs/inner.txt", "inner");
		server.put("hello.txt", "hello");
		pane = new ServerPane(server);
		pane.shown("/alice/sakura_pocket");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Returns null for a hidden view, so a missing value, such as a folder's size, can be asserted
	 * as null.
	 */
	private static String text(View row, int id) {
		TextView view = row.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void browsesFoldersUpReloadAndBack() throws Exception {
		View file = pane.row("hello.txt");
		assertEquals(View.VISIBLE, file.findViewById(R.id.type_icon).getVisibility());
		assertEquals("hello.txt", text(file, R.id.name));
		// The modification time is shown as year/month/day hour:minute.
		assertTrue(text(file, R.id.mod_time).matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}"));
		assertEquals("5 B", text(file, R.id.size));
		assertNull(text(pane.row("docs"), R.id.size));

		pane.tap("docs");
		pane.shown(HOME + "docs/");
		assertEquals(List.of("inner.txt"), pane.names());
		// Inside a folder the list has a go-parent header at position 0, which tap(0) uses below.
		assertNotNull(TestServer.findText(pane.list().getListView(), pane.main.getString(R.string.go_parent)));

		// A file written straight to disk shows up after the reload action.
		server.put("docs/later.txt", "later");
		pane.click(R.id.action_reload);
		pane.reloaded();
		assertEquals(List.of("inner.txt", "later.txt"), pane.names());

		pane.tap(0); // the up header
		pane.shown(HOME);
		assertEquals(List.of("docs", "hello.txt"), pane.names());

		pane.tap("docs");
		pane.shown(HOME + "docs/");
		// Back from a folder returns to its parent.
		pane.main.onBackPressed();
		pane.shown(HOME);
		assertEquals(List.of("docs", "hello.txt"), pane.names());
	}

	/** The title lists the folders of the path; choosing one opens it. */
	@Test
	public void titlePathDialogOpensAFolderOfThePath() throws Exception {
		server.put("docs/deep/x.txt", "x");
		// a server address that ends with the user, as the server settings allow (JOBS 2.1)
		RepositoryPreferences.getPrefs(pane.main, 0).edit().putString("url", server.server.url() + "alice").commit();
		pane.tap("docs");
		pane.shown(HOME + "docs/");
		pane.tap("deep");
		pane.shown(HOME + "docs/deep/");

		pane.click(R.id.menu_title);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView items = dialog.getListView();
		// The dialog starts at sakura_pocket and runs down to the current folder, so the user
		// segment that ends the server address is not one of its first items.
		assertEquals(Arrays.asList("sakura_pocket", "docs", "deep"),
				Arrays.asList(items.getItemAtPosition(0), items.getItemAtPosition(1), items.getItemAtPosition(2)));
		// Choosing the middle item opens docs.
		shadowOf(dialog).clickOnItem(1);
		pane.shown(HOME + "docs/");
		assertEquals(List.of("deep", "inner.txt"), pane.names());
	}

	/**
	 * The sort menu orders by name, size, date and kind. Its labels always give the ascending
	 * order; the descending ones come through the list's SortItemClickListener (the sort header).
	 */
	@Test
	public void sortsByNameSizeDateAndKindBothWays() throws Exception {
		// Sizes are 5 bytes for hello.txt, 19 for c.csv and 300 for p.pdf, so ascending size gives
		// hello.txt, c.csv, p.pdf.
		server.put("c.csv", "0123456789012345678");
		server.put("p.pdf", "x".repeat(300));
		// From oldest to newest the dates run p.pdf, hello.txt, c.csv, which is the ascending date
		// order.
		server.file("p.pdf").setLastModified(1577836800000L); // 2020
		server.file("hello.txt").setLastModified(1609459200000L); // 2021
		server.file("c.csv").setLastModified(1640995200000L); // 2022
		pane.click(R.id.action_reload);
		pane.reloaded();

		String[][] orders = {
				{"名前", "c.csv", "hello.txt", "p.pdf"},
				{"サイズ", "hello.txt", "c.csv", "p.pdf"},
				{"日付", "p.pdf", "hello.txt", "c.csv"},
				{"種類", "p.pdf", "c.csv", "hello.txt"}};
		SortOrder[] descending = {SortOrder.SORT_BY_NAME_DESC, SortOrder.SORT_BY_SIZE_DESC,
				SortOrder.SORT_BY_DATE_DESC, SortOrder.SORT_BY_KIND_DESC};
		// For each of the four sorts, the popup's i-th row is checked for its label and clicked,
		// then the descending order is set through onSortItemClick. Both times docs stays first,
		// ahead of the files, and only the files' order reverses.
		for (int i = 0; i < orders.length; i++) {
			pane.click(R.id.action_sort);
			ListView menu = pane.list().sortMenuView;
			View label = menu.getAdapter().getView(i, null, menu);
			assertEquals(orders[i][0], ((TextView) label.findViewById(R.id.popup_menu_title)).getText().toString());
			menu.performItemClick(label, i, i);
			assertEquals(List.of("docs", orders[i][1], orders[i][2], orders[i][3]), pane.names());

			pane.list().onSortItemClick(descending[i]);
			assertEquals(List.of("docs", orders[i][3], orders[i][2], orders[i][1]), pane.names());
		}
	}

	/** The row and general menus offer what the item and the server's permissions allow. */
	@Test
	public void menusOfferWhatTheItemAndServerAllow() {
		// Files and folders get the same row menu except DELIVERY, which only the folder gets.
		assertEquals(List.of(DETAIL, COPY, MOVE, RENAME, WEBPUB, DELETE), pane.rowMenu("hello.txt"));
		assertEquals(List.of(DETAIL, COPY, MOVE, RENAME, WEBPUB, DELIVERY, DELETE), pane.rowMenu("docs"));
		assertEquals(List.of(CREATE_NEW_FOLDER, GALLERY_UPLOAD, SELECT, SETTINGS, LOGOUT), pane.serverMenu());
	}

	/** Sets a property of the server's own namespace on path, as another client of the server would. */
	private void setProperty(String path, String name, String value) throws Exception {
		byte[] body = ("<D:propertyupdate xmlns:D=\"DAV:\" xmlns:P=\"http://www.northgrid.co.jp/proself/\"><D:set><D:prop><P:"
				+ name + ">" + value + "</P:" + name + "></D:prop></D:set></D:propertyupdate>").getBytes(StandardCharsets.UTF_8);
		// Connection: close makes the server end the connection after answering, so readAllBytes
		// returns. Content-Length is the byte count of the UTF-8 body, and a 207 status is
		// required.
		try (Socket socket = new Socket("127.0.0.1", server.server.port())) {
			socket.getOutputStream().write(("PROPPATCH " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n"
					+ "Authorization: Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8))
					+ "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			socket.getOutputStream().write(body);
			assertTrue(new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8).startsWith("HTTP/1.1 207"));
		}
	}

	/** A published file offers the cancel; a folder of type primary is not writable, so offers no change. */
	@Test
	public void menusFollowThePublicationAndTheFolderType() throws Exception {
		// Giving hello.txt a public address should turn its WEBPUB entry into CANCEL_WEBPUB.
		setProperty("/alice/sakura_pocket/hello.txt", "publicaddress", "key1");
		setProperty("/alice/sakura_pocket/docs", "foldertype", "primary");
		pane.click(R.id.action_reload);
		pane.reloaded();
		assertEquals(List.of(DETAIL, COPY, MOVE, RENAME, CANCEL_WEBPUB, DELETE), pane.rowMenu("hello.txt"));
		// The row menu opens in the drawer, which is closed before the next step.
		pane.list().closeDrawer();

		pane.tap("docs");
		pane.shown(HOME + "docs/");
		// Inside the primary folder, a file offers only DETAIL, and the server menu loses
		// creation, upload and select.
		assertEquals(List.of(DETAIL), pane.rowMenu("inner.txt"));
		pane.list().closeDrawer();
		assertEquals(List.of(SETTINGS, LOGOUT), pane.serverMenu());
	}

	/** Without the server's publication and read-only features a folder offers neither. */
	@Test
	public void menusFollowTheServersFeatures() throws Exception {
		// The features must be off from the server's start, so the shared server is stopped and a
		// new one started with both settings off; the pane is also made anew for it.
		server.stop();
		server = TestServer.start("set X-NG-Publicweb-Enable off", "set X-NG-Readonly-Enable off");
		server.put("docs/inner.txt", "inner");
		pane = new ServerPane(server);
		pane.shown("/alice/sakura_pocket");
		// Without those features the folder loses both WEBPUB and DELIVERY.
		assertEquals(List.of(DETAIL, COPY, MOVE, RENAME, DELETE), pane.rowMenu("docs"));
	}

	@Test
	public void createsANewFolder() {
		pane.serverMenu(CREATE_NEW_FOLDER);
		pane.enter("new_folder_name_input_dialog", "made");
		assertEquals("フォルダ作成が完了しました。", pane.message("success_dialog"));
		pane.press("success_dialog", AlertDialog.BUTTON_POSITIVE);
		pane.reloaded();
		// Folders come before files, and each group is in name order, so made sits between docs
		// and hello.txt.
		assertEquals(List.of("docs", "made", "hello.txt"), pane.names());
		assertTrue(server.file("made").isDirectory());
	}

	/** The new folder's name checks: a name in use or with a forbidden character is refused and asked again. */
	@Test
	public void newFolderNameInUseOrWithAForbiddenCharacterIsAskedAgain() {
		pane.serverMenu(CREATE_NEW_FOLDER);
		pane.enter("new_folder_name_input_dialog", "docs");
		// docs is already taken in the listed folder.
		assertEquals(pane.main.getString(R.string.this_name_already_exist), pane.message("invalid_name_dialog"));
		pane.press("invalid_name_dialog", AlertDialog.BUTTON_POSITIVE);
		// After each refusal is confirmed, the name dialog returns for another try; a colon counts
		// as forbidden.
		pane.enter("new_folder_name_input_dialog", "a:b");
		assertEquals(pane.main.getString(R.string.name_is_invalid), pane.message("invalid_name_dialog"));
		pane.press("invalid_name_dialog", AlertDialog.BUTTON_POSITIVE);
		assertNotNull(pane.dialog("new_folder_name_input_dialog"));
		// The server's folder still holds only the two starting entries.
		assertEquals(List.of("docs", "hello.txt"), Arrays.stream(server.file("").list()).sorted().toList());
	}

	/** A new folder on a stale list: the server refuses (the folder was made meanwhile) and the failure is shown. */
	@Test
	public void failedRequestShowsTheFailureDialog() {
		// The folder is made on disk behind the list's back, so the list still lacks it and the
		// app asks the server to create it.
		assertTrue(server.file("made").mkdir());
		pane.serverMenu(CREATE_NEW_FOLDER);
		pane.enter("new_folder_name_input_dialog", "made");
		assertEquals("フォルダ作成に失敗しました。", pane.message("error_dialog"));
		pane.press("error_dialog", AlertDialog.BUTTON_POSITIVE);
		// After the failure, a reload shows the folder that was made on disk.
		pane.reloaded();
		assertEquals(List.of("docs", "made", "hello.txt"), pane.names());
	}

	@Test
	public void renamesAFile() throws Exception {
		pane.rowMenu("hello.txt", RENAME);
		// The rename dialog starts with the current name.
		assertEquals("hello.txt", ((TextView) pane.dialog("new_resource_name_input_dialog").findViewById(R.id.name))
				.getText().toString());
		pane.enter("new_resource_name_input_dialog", "greeting.txt");
		assertEquals("名前の変更が完了しました。", pane.message("success_dialog"));
		pane.press("success_dialog", AlertDialog.BUTTON_POSITIVE);
		pane.reloaded();
		assertEquals(List.of("docs", "greeting.txt"), pane.names());
		assertFalse(server.file("hello.txt").exists());
		// The renamed file keeps its content.
		assertEquals("hello", java.nio.file.Files.readString(server.file("greeting.txt").toPath()));
	}

	@Test
	public void deletesAFileAfterConfirmation() {
		pane.rowMenu("hello.txt", DELETE);
		// The confirmation names the file.
		assertEquals("ファイル「hello.txt」を削除しますか？", pane.message("delete_confirm_dialog"));
		pane.press("delete_confirm_dialog", AlertDialog.BUTTON_POSITIVE);
		assertEquals("削除が完了しました。", pane.message("success_dialog"));
		pane.press("success_dialog", AlertDialog.BUTTON_POSITIVE);
		pane.reloaded();
		assertEquals(List.of("docs"), pane.names());
		assertFalse(server.file("hello.txt").exists());
	}

	/** Deleting several items: select mode checks rows and its delete bar deletes them. */
	@Test
	public void selectModeDeletesTheCheckedRows() throws Exception {
		// keep.txt is added and loaded so that one item survives the delete.
		server.put("keep.txt", "keep");
		pane.click(R.id.action_reload);
		pane.reloaded();
		pane.serverMenu(SELECT);
		View bar = pane.list().findViewById(R.id.select_delete_layout);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Cancel leaves select mode and hides the delete bar.
		pane.click(R.id.action_cancel);
		assertEquals(View.GONE, bar.getVisibility());
		pane.serverMenu(SELECT);
		assertEquals(View.VISIBLE, pane.row("hello.txt").findViewById(R.id.check_icon).getVisibility());
		// The menu action stays disabled while no row is checked.
		assertFalse(pane.list().findViewById(R.id.action_menu).isEnabled());

		// In select mode a tap checks a row, so tapping docs checks it instead of opening it.
		pane.tap("hello.txt");
		pane.tap("docs");
		pane.click(R.id.action_menu);
		// With rows checked, the menu offers only DELETE.
		assertEquals(List.of(DELETE), pane.menuItems());
		pane.list().closeDrawer();

		pane.list().findViewById(R.id.select_delete).performClick();
		// The confirmation counts the checked rows, two here.
		assertEquals("選択した2件を削除しますか？", pane.message("delete_confirm_dialog"));
		pane.press("delete_confirm_dialog", AlertDialog.BUTTON_POSITIVE);
		pane.press("success_dialog", AlertDialog.BUTTON_POSITIVE);
		pane.reloaded();
		assertEquals(List.of("keep.txt"), pane.names());
		// The delete ends select mode, so its bar is hidden again, and the folder is removed
		// together with its content.
		assertEquals(View.GONE, bar.getVisibility());
		assertFalse(server.file("hello.txt").exists());
		assertFalse(server.file("docs").exists());
	}
}
