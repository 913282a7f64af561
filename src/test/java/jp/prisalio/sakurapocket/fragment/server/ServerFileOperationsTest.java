package jp.prisalio.sakurapocket.fragment.server;

import static jp.prisalio.sakurapocket.data.DrawerMenuType.CANCEL_READONLY;
import static jp.prisalio.sakurapocket.data.DrawerMenuType.COPY;
import static jp.prisalio.sakurapocket.data.DrawerMenuType.DELETE;
import static jp.prisalio.sakurapocket.data.DrawerMenuType.DETAIL;
import static jp.prisalio.sakurapocket.data.DrawerMenuType.MOVE;
import static jp.prisalio.sakurapocket.data.DrawerMenuType.RENAME;
import static jp.prisalio.sakurapocket.data.DrawerMenuType.UNLOCK;
import static jp.prisalio.sakurapocket.data.DrawerMenuType.WEBPUB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.TestServer;
import jp.prisalio.sakurapocket.data.base.IResource;
import jp.prisalio.sakurapocket.select.fragment.SelectResourceListFragment;

/** Copy and move through the destination dialog, unlock and read-only cancel, from the list's menus. */
@RunWith(RobolectricTestRunner.class)
public class ServerFileOperationsTest {
	/**
	 * There is no trailing slash here, but paths reached inside the destination dialog end with
	 * one.
	 */
	private static final String HOME = "/alice/sakura_pocket";

	private TestServer server;
	private ServerPane pane;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		server.put("docs/inner.txt", "inner");
		server.put("hello.txt", "hello");
		pane = new ServerPane(server);
		pane.shown(HOME);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Waits for the destination dialog to list path and returns it. */
	private SelectResourceListFragment destination(String path) {
		pane.later(500); // the list opens the dialog 500 ms after the menu choice
		TestServer.waitFor(() -> {
			SelectResourceListFragment f = (SelectResourceListFragment) pane.list().getManager()
					.findFragmentByTag("select_container_tag");
			// The dialog must be resumed, show this path and have finished listing it, so its rows
			// exist before open() looks for one.
			return f != null && f.isResumed() && path.equals(f.getPath()) && f.getTask() != null
					&& f.getTask().finishTaskFlag;
		});
		// The fragment is looked up again because the wait's condition cannot hand it back.
		return (SelectResourceListFragment) pane.list().getManager().findFragmentByTag("select_container_tag");
	}

	/** Opens the folder named name in the destination dialog. */
	private void open(SelectResourceListFragment dialog, String name) {
		ListView list = (ListView) dialog.getDialog().findViewById(R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			// Rows that are not resources are skipped.
			if (item instanceof IResource && name.equals(((IResource) item).getName())) {
				// getChildAt counts only the rows laid out on screen, so the index is shifted by
				// the first visible position.
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
				return;
			}
		}
		throw new AssertionError("no folder " + name);
	}

	@Test
	public void copiesAFileToTheChosenFolder() throws Exception {
		pane.rowMenu("hello.txt", COPY);
		SelectResourceListFragment dialog = destination(HOME);
		TextView button = dialog.getDialog().findViewById(R.id.select_folder);
		assertEquals(pane.main.getString(R.string.copy), button.getText().toString());
		assertFalse(button.isEnabled()); // the file is already here

		open(dialog, "docs");
		destination(HOME + "/docs/");
		// The button is enabled once the shown folder differs from the file's own folder.
		assertTrue(button.isEnabled());
		button.performClick();
		assertEquals("コピーが完了しました。", pane.message("success_dialog"));
		pane.press("success_dialog", AlertDialog.BUTTON_POSITIVE);
		pane.reloaded();
		// The home listing is unchanged because the copy went into docs, and the source file is
		// kept.
		assertEquals(List.of("docs", "hello.txt"), pane.names());
		assertEquals("hello", Files.readString(server.file("docs/hello.txt").toPath()));
		assertTrue(server.file("hello.txt").isFile());
	}

	@Test
	public void movesAFileToTheChosenFolder() throws Exception {
		pane.rowMenu("hello.txt", MOVE);
		SelectResourceListFragment dialog = destination(HOME);
		open(dialog, "docs");
		destination(HOME + "/docs/");
		// This is the same dialog instance, which follows the navigation into docs.
		dialog.getDialog().findViewById(R.id.select_folder).performClick();
		assertEquals("移動が完了しました。", pane.message("success_dialog"));
		pane.press("success_dialog", AlertDialog.BUTTON_POSITIVE);
		pane.reloaded();
		assertEquals(List.of("docs"), pane.names());
		assertEquals("hello", Files.readString(server.file("docs/hello.txt").toPath()));
		assertFalse(server.file("hello.txt").exists());
	}

	/** The listed resource named name. */
	private IResource resource(String name) {
		return (IResource) pane.list().getListView().getItemAtPosition(pane.position(name));
	}

	/** Accepts the result dialog of a change, whose message is given, and waits for the reload. */
	private void done(String message) {
		assertEquals(message, pane.message("success_dialog"));
		pane.press("success_dialog", AlertDialog.BUTTON_POSITIVE);
		pane.reloaded();
	}

	/** The server's stored value of the readonly property of path, or null. */
	private String readonly(String path) throws Exception {
		Properties props = new Properties();
		try (InputStream in = Files.newInputStream(new File(server.root, ".standin/props.properties").toPath())) {
			props.load(in);
		}
		// The key is the path, the namespace and the property name, separated by tabs.
		return props.getProperty(path + "\thttp://www.northgrid.co.jp/proself/\treadonly");
	}

	/** A file locked by the code's lock call offers only unlock among the changes; unlock frees it. */
	@Test
	public void unlocksALockedFile() {
		// Lock is not among the entries the row menu offers, so it is called on the list directly.
		pane.list().lock(resource("hello.txt"));
		done("ロックが完了しました。");
		// A locked file loses move, rename, publishing and delete.
		assertEquals(List.of(DETAIL, COPY, UNLOCK), pane.rowMenu("hello.txt"));
		pane.choose(UNLOCK);
		done("ロック解除が完了しました。");
		assertEquals(List.of(DETAIL, COPY, MOVE, RENAME, WEBPUB, DELETE), pane.rowMenu("hello.txt"));
	}

	/** A read-only file (set by the code's setReadonly) offers the cancel, which clears it on the server. */
	@Test
	public void cancelsReadOnly() throws Exception {
		pane.list().setReadonly(resource("hello.txt"));
		done("読み取り専用設定が完了しました。");
		// The server stores 1 for read-only. After the cancel the property is gone rather than set
		// to another value.
		assertEquals("1", readonly("/alice/sakura_pocket/hello.txt"));
		assertEquals(List.of(DETAIL, COPY, CANCEL_READONLY), pane.rowMenu("hello.txt"));
		pane.choose(CANCEL_READONLY);
		done("読み取り専用解除が完了しました。");
		assertNull(readonly("/alice/sakura_pocket/hello.txt"));
		assertEquals(List.of(DETAIL, COPY, MOVE, RENAME, WEBPUB, DELETE), pane.rowMenu("hello.txt"));
	}
}
