package jp.prisalio.sakurapocket.fragment.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.TestServer;
import jp.prisalio.sakurapocket.activity.ScrollActivity;
import jp.prisalio.sakurapocket.adapter.DrawerMenuAdapter;
import jp.prisalio.sakurapocket.data.DrawerMenuType;
import jp.prisalio.sakurapocket.data.base.IResource;

/** The server pane of the main screen, logged in from the app's start, driven as a user does. */
final class ServerPane {
	final ScrollActivity main;

	ServerPane(TestServer server) {
		main = server.login(TestServer.USER, TestServer.PASSWORD).get();
	}

	/** The screen shown in the server pane. */
	Fragment current() {
		// The pane holds a RepositoryManageFragment in first_content, and the screen itself sits
		// in that fragment's own container. Both casts fail if the pane shows anything else.
		RepositoryManageFragment manager = (RepositoryManageFragment) main.getSupportFragmentManager()
				.findFragmentById(R.id.first_content);
		return manager.findFragmentById(R.id.fragment_container);
	}

	RepositoryResourceListFragment list() {
		return (RepositoryResourceListFragment) current();
	}

	/** Waits until a list of type shows path, loaded, and returns it. */
	<T extends RepositoryResourceListFragment> T shown(Class<T> type, String path) {
		TestServer.waitFor(() -> {
			Fragment f = current();
			// The path and isResumed are checked as well as the type, so the list of the folder
			// just left, which has the same class, does not end the wait.
			return type.isInstance(f) && f.isResumed() && path.equals(((RepositoryResourceListFragment) f).getPath())
					&& loaded();
		});
		return type.cast(current());
	}

	RepositoryResourceListFragment shown(String path) {
		return shown(RepositoryResourceListFragment.class, path);
	}

	/** True when the list's last task has finished and no dialog of the list is open. */
	boolean loaded() {
		RepositoryResourceListFragment f = list();
		// getTask() is null until the first load starts, so this is false then rather than
		// throwing.
		return f.getTask() != null && f.getTask().finishTaskFlag && f.getManager().getFragments().isEmpty();
	}

	/** Waits for the list to reload after a change, and for the rows to show the server's state. */
	void reloaded() {
		TestServer.waitFor(this::loaded);
	}

	/** The names in the list, in the shown order. */
	List<String> names() {
		List<String> names = new ArrayList<>();
		AbsListView listView = list().getListView();
		for (int i = 0; i < listView.getCount(); i++) {
			if (listView.getItemAtPosition(i) instanceof IResource) {
				names.add(((IResource) listView.getItemAtPosition(i)).getName());
			}
		}
		return names;
	}

	/**
	 * Returns the adapter position counted over all rows, including rows that are not resources,
	 * which is what getChildAt and performItemClick expect. Fails with the shown names when
	 * nothing matches.
	 */
	int position(String name) {
		AbsListView listView = list().getListView();
		for (int i = 0; i < listView.getCount(); i++) {
			Object item = listView.getItemAtPosition(i);
			if (item instanceof IResource && name.equals(((IResource) item).getName())) {
				return i;
			}
		}
		throw new AssertionError("no row " + name + " in " + names());
	}

	/** The shown row of the resource named name. */
	View row(String name) {
		AbsListView listView = list().getListView();
		// getChildAt counts only the views on screen, so the adapter position is offset by the
		// first visible one. A row scrolled out of view gives null.
		return listView.getChildAt(position(name) - listView.getFirstVisiblePosition());
	}

	/**
	 * The row at position must be on screen, or a null view is passed with the click.
	 */
	void tap(int position) {
		AbsListView listView = list().getListView();
		listView.performItemClick(listView.getChildAt(position - listView.getFirstVisiblePosition()), position,
				listView.getItemIdAtPosition(position));
	}

	void tap(String name) {
		tap(position(name));
	}

	/** Clicks an item of the list's menu bar. */
	void click(int menuItemId) {
		// Idling runs the work the click posted before the caller checks the result.
		list().findViewById(menuItemId).performClick();
		idle();
	}

	/** Opens the row menu of name and returns its items. */
	List<DrawerMenuType> rowMenu(String name) {
		row(name).findViewById(R.id.menu_icon).performClick();
		return menuItems();
	}

	/** Opens the row menu of name and chooses item. */
	void rowMenu(String name, DrawerMenuType item) {
		rowMenu(name);
		choose(item);
	}

	/** Opens the pane's general menu (the menu button) and returns its items. */
	List<DrawerMenuType> serverMenu() {
		list().findViewById(R.id.action_edit_right).performClick();
		return menuItems();
	}

	void serverMenu(DrawerMenuType item) {
		serverMenu();
		choose(item);
	}

	private ListView popup() {
		// Robolectric keeps the popup opened last, so a menu must have been opened just before.
		// Otherwise an older popup is read.
		return shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.drawer_menu);
	}

	/** The items of the open menu. */
	List<DrawerMenuType> menuItems() {
		List<DrawerMenuType> items = new ArrayList<>();
		ListView menu = popup();
		for (int i = 0; i < menu.getCount(); i++) {
			items.add(((DrawerMenuAdapter.DrawerMenuItem) menu.getItemAtPosition(i)).getType());
		}
		return items;
	}

	/** Chooses item in the open menu. */
	void choose(DrawerMenuType item) {
		ListView menu = popup();
		int position = menuItems().indexOf(item);
		if (position < 0) {
			throw new AssertionError(item + " is not in the menu " + menuItems());
		}
		// No row view is passed; only the position and the id reach the menu's listener.
		menu.performItemClick(null, position, menu.getItemIdAtPosition(position));
		idle();
	}

	/** Waits for the list's dialog with tag and returns it. */
	AlertDialog dialog(String tag) {
		// Both parts are awaited, because a DialogFragment exists before getDialog() returns its
		// dialog.
		TestServer.waitFor(() -> list().getManager().findFragmentByTag(tag) != null
				&& ((DialogFragment) list().getManager().findFragmentByTag(tag)).getDialog() != null);
		return (AlertDialog) ((DialogFragment) list().getManager().findFragmentByTag(tag)).getDialog();
	}

	/** The message of the list's dialog with tag. */
	String message(String tag) {
		return shadowOf(dialog(tag)).getMessage().toString();
	}

	/** Presses the button (AlertDialog.BUTTON_POSITIVE etc.) of the list's dialog with tag. */
	void press(String tag, int button) {
		dialog(tag).getButton(button).performClick();
		idle();
	}

	/** Types text into the name field of the list's dialog with tag and presses its OK button. */
	void enter(String tag, String text) {
		AlertDialog dialog = dialog(tag);
		((EditText) dialog.findViewById(R.id.name)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Runs what the main thread has due, and what the app posts with a delay up to ms. */
	void later(long ms) {
		// idleFor also moves the paused looper's clock on, so delayed posts due within ms run.
		// idle() runs only what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
