package jp.prisalio.sakurapocket.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.util.concurrent.Executor;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.TestServer;
import jp.prisalio.sakurapocket.adapter.DrawerMenuAdapter;
import jp.prisalio.sakurapocket.data.DrawerMenuType;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Steps the upload tests share: WorkManager on direct executors, the services the app starts, menus, dialogs. */
public final class UploadSteps {
	/**
	 * Static steps only; never instantiated.
	 */
	private UploadSteps() {
	}

	/**
	 * WorkManager as work-testing sets it up, workers run by the given executor (Runnable::run: on the
	 * thread that enqueues them); null removes it.
	 */
	public static void useWorkManager(Executor workers) throws ReflectiveOperationException {
		if (workers == null) {
			// Null removes the instance set below, so none outlives the test that set it.
			WorkManagerImpl.setDelegate(null);
			return;
		}
		Context context = RuntimeEnvironment.getApplication();
		// The task executor is direct too, so WorkManager's own bookkeeping also runs on the
		// calling thread.
		Configuration config = new Configuration.Builder().setExecutor(workers).setTaskExecutor(Runnable::run).build();
		WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
	}

	/** Runs, as the system would, every service the app has asked to start; returns how many. */
	@SuppressWarnings("unchecked")
	public static int runStartedServices() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		int n = 0;
		// getNextStartedService removes each intent it returns, so every request runs once.
		// Services started while the loop runs are picked up by the same loop.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; n++) {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// Created, then given a first start command (flags 0, start id 1).
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		}
		return n;
	}

	/**
	 * Waits for the app to start a service, then runs it; as on a device, after the work already
	 * queued on the main thread.
	 */
	public static void awaitAndRunService() throws ClassNotFoundException {
		// peek leaves the intent queued for runStartedServices.
		TestServer.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		// Main-thread work posted before the start request runs first, as it would on a device.
		shadowOf(Looper.getMainLooper()).idle();
		runStartedServices();
	}

	/** The newest transfer's notification (the highest id), or null. */
	public static Notification newestNotification() {
		NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		StatusBarNotification newest = null;
		for (StatusBarNotification n : nm.getActiveNotifications()) {
			// On equal ids the first one found is kept.
			newest = newest == null || n.getId() > newest.getId() ? n : newest;
		}
		return newest == null ? null : newest.getNotification();
	}

	/** The text of the newest transfer's notification, or null. */
	public static String notice() {
		Notification n = newestNotification();
		// String.valueOf makes a missing text the string "null", not null, so it never equals an
		// expected notice.
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** Waits until the transfer notification reads text. */
	public static void awaitNotice(String text) {
		try {
			TestServer.waitFor(() -> text.equals(notice()));
		} catch (AssertionError e) {
			assertEquals(text, notice());
		}
	}

	/** Taps the menu icon of the row showing name under root, then the entry of that type in the popup. */
	public static void chooseFromRowMenu(View root, String name, DrawerMenuType type) {
		View row = TestServer.findText(root, name);
		assertNotNull("no row " + name, row);
		// Climbs from the name's text to the nearest ancestor holding a menu icon, taken as the
		// row.
		while (row.findViewById(R.id.menu_icon) == null) {
			row = (View) row.getParent();
		}
		row.findViewById(R.id.menu_icon).performClick();
		choose(type);
	}

	/** Taps the entry of that type in the menu popup shown last. */
	public static void choose(DrawerMenuType type) {
		ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.drawer_menu);
		ListAdapter entries = menu.getAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			// Every entry is read as a DrawerMenuItem. The first entry of the type is tapped, with
			// its position also passed as the id.
			if (((DrawerMenuAdapter.DrawerMenuItem) entries.getItem(i)).getType() == type) {
				menu.performItemClick(entries.getView(i, null, menu), i, i);
				TestServer.waitFor(() -> true);
				return;
			}
		}
		throw new AssertionError(type + " not offered");
	}

	/** Waits for the overwrite question after before, checks its text and presses the button. */
	public static DialogFragment answer(FragmentActivity activity, DialogFragment before, String question, int button) {
		DialogFragment[] dialog = new DialogFragment[1];
		// Every question shares one tag. A match must differ from before and have its Dialog
		// created before its window can be searched.
		TestServer.waitFor(() -> (dialog[0] = (DialogFragment) find(activity.getSupportFragmentManager(), "overwrite_confirm_dialog")) != null
				&& dialog[0] != before && dialog[0].getDialog() != null);
		View window = dialog[0].getDialog().getWindow().getDecorView();
		// The question text is checked before the button is pressed, so a wrong question fails
		// here.
		assertNotNull(question, TestServer.findText(window, question));
		window.findViewById(button).performClick();
		TestServer.waitFor(() -> true);
		return dialog[0];
	}

	/** Waits for a fragment with that tag anywhere under the fragment manager, and returns it. */
	public static Fragment awaitFragment(FragmentManager fm, String tag) {
		Fragment[] found = new Fragment[1];
		TestServer.waitFor(() -> (found[0] = find(fm, tag)) != null);
		return found[0];
	}

	public static Fragment find(FragmentManager fm, String tag) {
		Fragment f = fm.findFragmentByTag(tag);
		// Tags are searched depth first through child fragment managers, stopping at the first
		// match.
		for (int i = 0; f == null && i < fm.getFragments().size(); i++) {
			f = find(fm.getFragments().get(i).getChildFragmentManager(), tag);
		}
		return f;
	}

}
