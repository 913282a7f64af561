/*
 * Tests the server settings screen against the saved preferences and the next login, and checks
 * the app's answers when a proxy or the server refuses a request. Each test starts its own
 * TestServer, some of them with options, and tearDown stops it. The helpers at the end open the
 * settings from the login screen, type into or check its rows, leave it with back, and log in by
 * building the ScrollActivity that the login screen starts. After each click, the main looper is
 * idled so posted fragment work finishes before the next step reads the screen.
 */
package jp.prisalio.sakurapocket.fragment.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.security.IKeyChainAliasCallback;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.TestServer;
import jp.prisalio.sakurapocket.activity.LoginActivity;
import jp.prisalio.sakurapocket.activity.ScrollActivity;
import jp.prisalio.sakurapocket.fragment.event.FragmentEvent;
import jp.prisalio.sakurapocket.pref.AppPreferences;
import jp.prisalio.sakurapocket.pref.RepositoryPreferences;

/**
 * The server settings and the answers to 401 and 407 on a task. In this build
 * the settings screen is opened from the login screen (slot 0): the server list, the pane's first
 * screen, forwards to the user's folder each time it is shown, and the list adapters never add its
 * "server settings" row.
 */
@RunWith(RobolectricTestRunner.class)
public class RepositoryPreferenceFragmentTest {
	/**
	 * Preferences are written and read back through the application context.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private TestServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	/** A first start has no server; one added on the settings screen is the one logged in to. */
	@Test
	public void serverAddedOnTheSettingsScreenIsLoggedInTo() throws Exception {
		server = TestServer.start();
		server.put("hello.txt", "hello");
		// Set before launch, so the activity finds this state already in place when it starts.
		AppPreferences.setTourViewed(context, 1);
		LoginActivity login = launch();

		// The name and URL are typed into an empty slot; leave saves them.
		RepositoryPreferenceFragment settings = openSettings(login);
		type(settings, R.id.name_preference, "stand-in");
		type(settings, R.id.server_preference, server.server.url());
		leave(login);

		// Leaving removes the settings fragment from the container, so the login screen shows its
		// server list with the new name.
		assertNull(login.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
		assertEquals("stand-in", TestServer.findText(login.getWindow().getDecorView(), "stand-in").getText().toString());
		// Exactly one slot was added.
		assertEquals(1, AppPreferences.getRepositoryCount(context));
		ScrollActivity main = logIn(login, TestServer.USER, TestServer.PASSWORD);
		TestServer.waitFor(() -> TestServer.findText(main.getWindow().getDecorView(), "hello.txt") != null);
	}

	/**
	 * The screen shows what was saved; edits are saved on leaving it, a section switched off is
	 * saved blank, and RepositoryPreferences reads the rest back as the next login uses it.
	 */
	@Test
	public void editedSettingsAreWhatTheNextLoginReads() throws Exception {
		server = TestServer.start();
		LoginActivity login = server.loginScreen();
		RepositoryPreferenceFragment settings = openSettings(login);
		// loginScreen has already saved the server in slot 0, so the screen opens with its name
		// and URL.
		assertEquals("stand-in", value(settings, R.id.name_preference));
		assertEquals(server.server.url(), value(settings, R.id.server_preference));

		type(settings, R.id.name_preference, "renamed");
		// Saving is switched on for the login credentials only. The proxy credentials are typed
		// without their own save option, which the assertions below rely on.
		check(settings, R.id.save_auth_info_preference, true);
		type(settings, R.id.user_preference, "alice");
		type(settings, R.id.password_preference, "secret");
		check(settings, R.id.setting_proxy_preference, true);
		type(settings, R.id.proxy_host_preference, "127.0.0.1");
		type(settings, R.id.proxy_port_preference, "3128");
		check(settings, R.id.proxy_https_preference, true);
		type(settings, R.id.proxy_user_preference, "puser");
		type(settings, R.id.proxy_password_preference, "ppass");
		// The complete action is a second way out of the screen; idling lets the save and the
		// return to the list finish.
		login.findViewById(R.id.action_complete_select).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertNotNull(TestServer.findText(login.getWindow().getDecorView(), "renamed"));
		assertEquals("alice", RepositoryPreferences.getUser(context, 0));
		assertEquals("secret", RepositoryPreferences.getPassword(context, 0));
		assertFalse("proxy credentials were not to be saved", RepositoryPreferences.isSaveProxyAuthInfo(context, 0));
		assertEquals("", RepositoryPreferences.getProxyUser(context, 0));
		// The proxy user and password are passed to getPropertyMap explicitly, and the map carries
		// those instead of the unsaved ones.
		Map<String, String> map = RepositoryPreferences.getPropertyMap(context, 0, "puser", "ppass").getPropertyMap();
		assertEquals("127.0.0.1", map.get("proself.client.proxy.host"));
		assertEquals("3128", map.get("proself.client.proxy.port"));
		assertEquals("puser", map.get("proself.client.proxy.user"));
		assertEquals("the URL's scheme wins over the proxy's https", "http", map.get("proself.server.protocol"));

		settings = openSettings(login);
		assertEquals("renamed", value(settings, R.id.name_preference));
		assertEquals("secret", value(settings, R.id.password_preference));
		// Switching the proxy section off and leaving saves it blank, so the map no longer has a
		// proxy host.
		check(settings, R.id.setting_proxy_preference, false);
		leave(login);
		assertNull(RepositoryPreferences.getPropertyMap(context, 0, null, null).getPropertyMap()
				.get("proself.client.proxy.host"));
	}

	/**
	 * The settings outlive the app going to the background and the screen being recreated
	 * (turned): the edit in progress comes back, the proxy settings and the certificate stay.
	 */
	@Test
	public void settingsOutliveTheScreenGoingAwayAndBeingRecreated() throws Exception {
		server = TestServer.start();
		server.configure(context);
		// Slot 0 is written directly with a proxy host and port, a proxy password and a
		// certificate alias; the final assertions read these back unchanged.
		RepositoryPreferences.save(context, 0, "stand-in", server.server.url(), false, "", "", true,
				"127.0.0.1", "3128", false, true, "puser", "ppass", "my-client", null);
		// The package's launch intent is the one a start from the launcher would use.
		ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class, launchIntent()).setup();
		openSettings(screen.get());

		// Simulates going to the background and back, with state saved while stopped, as the
		// system does before it may discard the screen.
		screen.pause().stop().saveInstanceState(new Bundle()).start().resume();
		type(settings(screen.get()), R.id.name_preference, "renamed");
		// recreate destroys the activity and builds a new one from the saved state, as a rotation
		// does. settings() is called again afterwards because the old fragment belonged to the
		// destroyed activity.
		screen.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// The rename survives the recreation even though it was never saved, so the fragment
		// restores its own edit in progress.
		assertEquals("renamed", value(settings(screen.get()), R.id.name_preference));
		assertEquals("127.0.0.1", value(settings(screen.get()), R.id.proxy_host_preference));
		leave(screen.get());

		// Only leaving saves the rename, and the directly saved proxy settings and certificate
		// alias are still in place.
		assertEquals("renamed", RepositoryPreferences.getRepositoryListItemContent(context, 0).getName());
		Map<String, String> map = RepositoryPreferences.getPropertyMap(context, 0, null, null).getPropertyMap();
		assertEquals("127.0.0.1", map.get("proself.client.proxy.host"));
		assertEquals("3128", map.get("proself.client.proxy.port"));
		assertEquals("ppass", RepositoryPreferences.getProxyPassword(context, 0));
		assertEquals("my-client", RepositoryPreferences.getPrefs(context, 0).getString("certificate_name", null));
	}

	/**
	 * The create and edit events a server list sends reach the activity through the server
	 * pane and open the settings in that pane: create on a new slot, edit on the given one.
	 */
	@Test
	public void createAndEditEventsOpenTheSettingsInTheServerPane() throws Exception {
		server = TestServer.start();
		ScrollActivity main = server.login(TestServer.USER, TestServer.PASSWORD).get();
		// pane() returns the RepositoryManageFragment in first_content, which hosts both the list
		// and the settings in its own fragment_container.
		RepositoryManageFragment pane = pane(main);

		// The first event carries no index, so the settings open on a new slot. Back then saves
		// the typed name into slot 1 and returns the pane to the list.
		pane.onFragmentEvent(new FragmentEvent(pane, 536870913, new Intent()));
		RepositoryPreferenceFragment settings = (RepositoryPreferenceFragment) pane.findFragmentById(R.id.fragment_container);
		type(settings, R.id.name_preference, "second");
		main.onBackPressed();
		assertTrue(pane.findFragmentById(R.id.fragment_container) instanceof RepositoryResourceListFragment);
		assertEquals(2, AppPreferences.getRepositoryCount(context));
		assertEquals("second", RepositoryPreferences.getRepositoryListItemContent(context, 1).getName());

		// The second event names slot 0 in its index extra, so the settings open on the existing
		// server.
		pane.onFragmentEvent(new FragmentEvent(pane, 536870914, new Intent().putExtra("index", 0)));
		settings = (RepositoryPreferenceFragment) pane.findFragmentById(R.id.fragment_container);
		assertEquals("stand-in", value(settings, R.id.name_preference));
	}

	/** Deleting a server moves the later ones down a slot and leaves one slot fewer. */
	@Test
	public void deletingAServerMovesTheLaterOnesDown() throws Exception {
		server = TestServer.start();
		server.configure(context);
		// Slot 1 is written directly and the count raised to 2, giving two servers without going
		// through the screen.
		RepositoryPreferences.save(context, 1, "second", "http://127.0.0.1:1/", true, "bob", "pw",
				false, "", "", false, false, "", "", null, null);
		AppPreferences.setRepositoryCount(context, 2);

		// Deleting slot 0 shifts slot 1's settings, password included, down to slot 0. Slot 1 is
		// left with an empty name.
		RepositoryPreferences.deletePrefs(context, 0);

		assertEquals(1, AppPreferences.getRepositoryCount(context));
		assertEquals(1, AppPreferences.getRepositoryList(context).size());
		assertEquals("second", RepositoryPreferences.getRepositoryListItemContent(context, 0).getName());
		assertEquals("pw", RepositoryPreferences.getPassword(context, 0));
		assertEquals("", RepositoryPreferences.getRepositoryListItemContent(context, 1).getName());
	}

	/**
	 * The certificate row asks the system's KeyChain chooser; the alias it answers is shown and
	 * kept as certificate_name; over http the login does not use it.
	 */
	@Test
	public void certificateChosenInTheKeyChainIsKeptAndHttpLoginStillWorks() throws Exception {
		server = TestServer.start();
		server.put("hello.txt", "hello");
		LoginActivity login = server.loginScreen();
		RepositoryPreferenceFragment settings = openSettings(login);

		settings.getView().findViewById(R.id.certificate_preference).performClick();
		Intent chooser = shadowOf(login).getNextStartedActivity();
		assertEquals("com.android.keychain.CHOOSER", chooser.getAction());
		// The chooser returns its answer through the binder in the response extra; calling alias
		// on it answers as the system would after the choice.
		IKeyChainAliasCallback.Stub.asInterface(chooser.getExtras().getBinder("response")).alias("my-client");
		// The answer reaches the screen through posted work, so the looper runs for a second of
		// virtual time before the row is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNotNull(TestServer.findText(settings.getView(), "my-client"));
		leave(login);
		assertEquals("my-client", RepositoryPreferences.getPrefs(context, 0).getString("certificate_name", null));

		// The server speaks http, so the saved certificate plays no part and the login still lists
		// the folder.
		ScrollActivity main = logIn(login, TestServer.USER, TestServer.PASSWORD);
		TestServer.waitFor(() -> TestServer.findText(main.getWindow().getDecorView(), "hello.txt") != null);
	}

	/**
	 * Requests go through the set proxy with the saved proxy credentials; when the proxy
	 * refuses them (407) on opening a folder, the app asks for proxy credentials and retries.
	 */
	@Test
	public void proxyRefusalAsksForProxyCredentialsAndRetries() throws Exception {
		// The users line gives carol a password and proxy credentials. The proxy port saved below
		// is the server's own port, so the same server also answers as the proxy.
		server = TestServer.start("carol pw proxy=puser:ppass");
		// The folder and its file are made under carol's home inside the server root.
		Files.createDirectories(new File(server.root, "carol/sakura_pocket/docs").toPath());
		Files.write(new File(server.root, "carol/sakura_pocket/docs/memo.txt").toPath(), "m".getBytes());
		LoginActivity login = server.loginScreen();
		// Saved after loginScreen, so these proxy settings, with puser and ppass, are what logIn
		// sends.
		RepositoryPreferences.save(context, 0, "stand-in", server.server.url(), false, "", "", true,
				"127.0.0.1", Integer.toString(server.server.port()), false, true, "puser", "ppass", null, null);
		ScrollActivity main = logIn(login, "carol", "pw");
		TestServer.waitFor(() -> TestServer.findText(main.getWindow().getDecorView(), "docs") != null);

		// Changing the proxy password on the server after login makes the next request, opening
		// docs, get a 407.
		users(server, "carol pw proxy=puser:changed");
		openRow(main, "docs");
		RepositoryResourceListFragment docs = (RepositoryResourceListFragment) pane(main).findFragmentById(R.id.fragment_container);
		// The credentials dialog is a DialogFragment in the docs list's child fragment manager,
		// looked up by its tag; it comes prefilled with the saved proxy user.
		TestServer.waitFor(() -> dialog(docs, "proxy_auth_info_input_dialog") != null);
		AlertDialog ask = dialog(docs, "proxy_auth_info_input_dialog");
		assertEquals("puser", ((EditText) ask.findViewById(R.id.user)).getText().toString());
		((EditText) ask.findViewById(R.id.password)).setText("changed");
		// Confirming with the new password retries the request, and the folder's file appears.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestServer.waitFor(() -> TestServer.findText(docs.getView(), "memo.txt") != null);
	}

	/**
	 * On a task, a 401 when a folder is opened (the password was changed on the server since
	 * the login) tells that the server could not be reached and goes back the screens it opened.
	 */
	@Test
	public void unauthorizedOnOpeningAFolderGoesBack() throws Exception {
		server = TestServer.start();
		server.put("docs/memo.txt", "m");
		ScrollActivity main = server.login(TestServer.USER, TestServer.PASSWORD).get();
		TestServer.waitFor(() -> TestServer.findText(main.getWindow().getDecorView(), "docs") != null);

		// Only the password changes, so the credentials the session logged in with now get a 401.
		users(server, TestServer.USER + " changed-password");
		openRow(main, "docs");
		TestServer.waitFor(() -> ShadowToast.showedToast("サーバーに接続できませんでした。"));
		// The pane goes back to the user's sakura_pocket folder, and the docs content is never
		// shown.
		TestServer.waitFor(() -> ((RepositoryResourceListFragment) pane(main).findFragmentById(R.id.fragment_container))
				.getPath().endsWith("sakura_pocket"));
		assertNull(TestServer.findText(main.getWindow().getDecorView(), "memo.txt"));
	}

	private LoginActivity launch() {
		return Robolectric.buildActivity(LoginActivity.class, launchIntent()).setup().get();
	}

	private Intent launchIntent() {
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	private static RepositoryPreferenceFragment settings(LoginActivity login) {
		return (RepositoryPreferenceFragment) login.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/**
	 * Idling commits the fragment transaction the button starts, so settings() finds the fragment
	 * in the container.
	 */
	private static RepositoryPreferenceFragment openSettings(LoginActivity login) {
		login.findViewById(R.id.login_server_settings).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return settings(login);
	}

	/** Back from the settings screen, which saves them. */
	private static void leave(LoginActivity login) {
		login.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Types the credentials, presses login and waits until the login screen has started its next
	 * activity. It then builds and sets up that ScrollActivity from the started intent, since
	 * Robolectric does not start it on its own.
	 */
	private static ScrollActivity logIn(LoginActivity login, String user, String password) {
		((EditText) login.findViewById(R.id.login_user)).setText(user);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		TestServer.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(ScrollActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	private static RepositoryManageFragment pane(ScrollActivity main) {
		return (RepositoryManageFragment) main.getSupportFragmentManager().findFragmentById(R.id.first_content);
	}

	/**
	 * The list of the folder now in the pane's container; the cast fails if settings are shown
	 * there instead.
	 */
	private static ListView listOf(ScrollActivity main) {
		return (ListView) ((RepositoryResourceListFragment) pane(main).findFragmentById(R.id.fragment_container)).getListView();
	}

	/**
	 * Builds each row fresh with getView and searches it for the name. The first match is clicked
	 * with its position and id; an AssertionError is thrown when no row has the name.
	 */
	private static void openRow(ScrollActivity main, String name) {
		ListView list = listOf(main);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (TestServer.findText(row, name) != null) {
				list.performItemClick(row, i, list.getItemIdAtPosition(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/**
	 * Each settings row holds its field under row_value; setText alone saves nothing, since
	 * leaving the screen is what saves.
	 */
	private static void type(Fragment settings, int rowId, String text) {
		((EditText) settings.getView().findViewById(rowId).findViewById(R.id.row_value)).setText(text);
	}

	private static String value(Fragment settings, int rowId) {
		return ((EditText) settings.getView().findViewById(rowId).findViewById(R.id.row_value)).getText().toString();
	}

	/**
	 * Clicks only when the box differs from the wanted state, so repeated calls give the same
	 * result. performClick also runs the box's click handling.
	 */
	private static void check(Fragment settings, int rowId, boolean on) {
		CheckBox box = settings.getView().findViewById(rowId).findViewById(R.id.row_value);
		if (box.isChecked() != on) {
			box.performClick();
		}
	}

	/**
	 * Returns null while the fragment is missing or is not a DialogFragment, so waitFor can poll
	 * on it.
	 */
	private static AlertDialog dialog(Fragment owner, String tag) {
		Fragment f = owner.getChildFragmentManager().findFragmentByTag(tag);
		return f instanceof DialogFragment ? (AlertDialog) ((DialogFragment) f).getDialog() : null;
	}

	/** Rewrites the stand-in's users file (read again when it changes). */
	private static void users(TestServer server, String line) throws Exception {
		// The users file sits beside the server root and is named after it with .users; the one
		// line written replaces the whole file.
		File file = new File(server.root.getParentFile(), server.root.getName() + ".users");
		Files.write(file.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8));
	}
}
