/*
 * Exercises the settings screen opened from a logged-in main screen. It checks that each choice
 * row writes its preference, that chosen settings change how the main screen's panes behave, that
 * thumbnail deletion removes only the server's thumbnail folder and reports failure when there is
 * nothing to delete, and that the privacy and version rows work. Setup starts the file server with
 * one file, logs in and opens settings through the Settings helpers. It keeps both activity
 * controllers so that a test can close settings back into the main screen.
 */
package jp.prisalio.sakurapocket.fragment.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;


import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.IntSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.TestServer;
import jp.prisalio.sakurapocket.activity.AppConfigActivity;
import jp.prisalio.sakurapocket.activity.ScrollActivity;
import jp.prisalio.sakurapocket.pref.AppPreferences;

/** The settings screen, its rows and the screens they open, and what reads the settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class AppPreferenceFragmentTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private TestServer server;
	private ActivityController<ScrollActivity> main;
	/**
	 * Kept with main so Settings.close can return from the settings activity to the main screen.
	 */
	private ActivityController<AppConfigActivity> config;
	private AppConfigActivity settings;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		// Gives the server list a file; the thumbnail test later checks that it survives deletion.
		server.put("hello.txt", "hello");
		main = server.login(TestServer.USER, TestServer.PASSWORD);
		config = Settings.open(main);
		settings = config.get();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	/** Taps the row, then the option, and checks the preference written and the way back. */
	private void choose(int row, int option, IntSupplier preference, int expected) {
		Settings.click(settings, row);
		Settings.tapRow(settings, settings.getString(option));
		// The option's label is the assertion message, so a failure names the option whose value
		// was wrong.
		assertEquals(settings.getString(option), expected, preference.getAsInt());
	}

	@Test
	public void eachSelectScreenWritesItsPreference() {
		assertEquals(settings.getString(R.string.config), Settings.title(settings));
		choose(R.id.setting_move_upper_folder_row, R.string.setting_move_upper_folder_available,
				() -> AppPreferences.getCanMoveUpperFolder(context), 1);
		// The title is back to the main settings title, so the choice screen returned to the list
		// after the tap.
		assertEquals(settings.getString(R.string.config), Settings.title(settings));
		choose(R.id.setting_info_deletion_row, R.string.available,
				() -> AppPreferences.getInfoDeletion(context), 1);
		choose(R.id.setting_on_server_file_tap_row, R.string.download,
				() -> AppPreferences.getOnServerFileTap(context), 1);
		choose(R.id.setting_on_local_file_tap_row, R.string.open_on_app,
				() -> AppPreferences.getOnLocalFileTap(context), 1);
		choose(R.id.setting_portrait_layout_row, R.string.scroll_layout_horizontal,
				() -> AppPreferences.getPortraitLayout(context), 1);
		// Vertical landscape layout is the one choice here stored as 2; every other choice in this
		// test stores 1, and the unavailable choice below stores 0.
		choose(R.id.setting_landscape_layout_row, R.string.scroll_layout_vertical,
				() -> AppPreferences.getLandscapeLayout(context), 2);
		assertEquals(settings.getString(R.string.config), Settings.title(settings));

		// the extension screen shows the move-upper-folder setting and leads to the same choice
		Settings.click(settings, R.id.setting_extension_function_row);
		// The extension screen shows the value chosen earlier; choosing from it writes 0 and
		// updates its label.
		assertEquals(settings.getString(R.string.setting_move_upper_folder_available),
				((TextView) settings.findViewById(R.id.move_upper_folder_content)).getText().toString());
		choose(R.id.move_upper_folder_row, R.string.setting_move_upper_folder_unavailable,
				() -> AppPreferences.getCanMoveUpperFolder(context), 0);
		assertEquals(settings.getString(R.string.setting_move_upper_folder_unavailable),
				((TextView) settings.findViewById(R.id.move_upper_folder_content)).getText().toString());
	}

	@Test
	public void settingsChosenAreObeyedByTheMainScreen() throws IOException {
		// A file in external storage's Download folder gives the local pane a row to tap later.
		File local = new File(Environment.getExternalStorageDirectory(), "Download/a.txt");
		local.getParentFile().mkdirs();
		Files.write(local.toPath(), "local".getBytes());
		View serverPane = main.get().findViewById(R.id.first_content);
		// Before any change, the tile control is hidden and no go-parent row is shown.
		assertEquals(View.GONE, serverPane.findViewById(R.id.action_tile).getVisibility());
		assertNull(TestServer.findText(serverPane, context.getString(R.string.go_parent)));

		// The thumbnail row leads to a screen where thumbnails are switched on; back then returns
		// to the main list.
		Settings.click(settings, R.id.setting_thumbnail_row);
		Settings.tapRow(settings, settings.getString(R.string.pref_thumbnail));
		Settings.tapRow(settings, settings.getString(R.string.available));
		assertTrue(AppPreferences.isUseThumbnail(context));
		settings.onBackPressed();
		Settings.idle();
		choose(R.id.setting_move_upper_folder_row, R.string.setting_move_upper_folder_available,
				() -> AppPreferences.getCanMoveUpperFolder(context), 1);
		choose(R.id.setting_on_local_file_tap_row, R.string.open_on_app,
				() -> AppPreferences.getOnLocalFileTap(context), 1);
		// Settings closes into the same main screen, which must pick up the changes without a new
		// login.
		Settings.close(config, main);

		// The changes show only after the panes redraw, hence the waits.
		TestServer.waitFor(() -> serverPane.findViewById(R.id.action_tile).getVisibility() == View.VISIBLE);
		TestServer.waitFor(() -> TestServer.findText(serverPane, context.getString(R.string.go_parent)) != null);

		View localPane = main.get().findViewById(R.id.second_content);
		TestServer.waitFor(() -> TestServer.findText(localPane, "a.txt") != null);
		View row = TestServer.findText(localPane, "a.txt");
		// Walks up from the name's TextView to the row view that is a direct child of the list,
		// which is what performItemClick takes.
		while (!(row.getParent() instanceof AbsListView)) {
			row = (View) row.getParent();
		}
		AbsListView list = (AbsListView) row.getParent();
		list.performItemClick(row, list.getPositionForView(row), 0);
		// With local taps set to open in the app, the tap starts an ACTION_VIEW intent.
		assertEquals(Intent.ACTION_VIEW, shadowOf(main.get()).getNextStartedActivity().getAction());
	}

	@Test
	public void deleteThumbnailsDeletesTheServersThumbnailFolder() throws IOException {
		// The file's parent folder path starts with .thumbnails at the user's root, the folder the
		// deletion must remove while hello.txt stays.
		server.put(".thumbnails/sakura_pocket/shello.txt", "thumb");
		Settings.click(settings, R.id.setting_thumbnail_row);
		// The same label is tapped twice before the confirmation dialog appears.
		Settings.tapRow(settings, settings.getString(R.string.setting_delete_thumbnail));
		Settings.tapRow(settings, settings.getString(R.string.setting_delete_thumbnail));
		confirm();
		// Waits for the dialog that reports success.
		TestServer.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
				&& TestServer.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "削除に成功しました") != null);
		assertFalse(server.file(".thumbnails").exists());
		assertTrue(server.file("hello.txt").exists());

		// nothing left to delete
		confirm();
		Settings.tapRow(settings, settings.getString(R.string.setting_delete_thumbnail));
		confirm();
		// The folder is already gone, so the same steps end in the failure message.
		TestServer.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
				&& TestServer.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "削除に失敗しました") != null);
	}

	@Test
	public void privacyPolicyOpensInTheBrowserAndTheVersionIsShown() throws Exception {
		Settings.click(settings, R.id.privacy_policy_row);
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://vendor.example/pocket/privacy.html", intent.getDataString());
		// The version row must show the installed package's versionName.
		String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		assertEquals(version, ((TextView) settings.findViewById(R.id.version)).getText().toString());
	}

	/** Presses OK on the dialog now shown. */
	private static void confirm() {
		// Asserts the dialog is showing before pressing its positive button, then lets pending
		// work run.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Settings.idle();
	}
}
