/*
 * Robolectric tests that drive the real login and main screens against a TestServer, which is
 * started before each test and stopped after it. The tests cover the folder listing after login, a
 * wrong password and then the right one, proxy 407 prompts, an https server with an untrusted
 * certificate, and logout. Each test clicks actual views and then polls with TestServer.waitFor,
 * because the outcomes show up later rather than at once. The submit, dialog and clickRow helpers
 * hold the steps the tests share.
 */
package jp.prisalio.sakurapocket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.TestServer;
import jp.prisalio.sakurapocket.fragment.base.AbstFragment;
import jp.prisalio.sakurapocket.pref.RepositoryPreferences;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	private TestServer server;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		// The first test expects this file in the listing after login.
		server.put("hello.txt", "hello");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void loginListsTheUsersFolder() {
		ScrollActivity main = server.login(TestServer.USER, TestServer.PASSWORD).get();
		assertNotNull(TestServer.findText(main.getWindow().getDecorView(), "hello.txt"));
	}

	/** At login, a wrong password is named as such, and the right one then gets in. */
	@Test
	public void wrongPasswordIsToldAndTheRightOneThenLogsIn() {
		LoginActivity login = server.loginScreen();
		submit(login, TestServer.USER, "wrong");
		TestServer.waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("error_dialog") != null);
		AlertDialog dialog = dialog(login.getSupportFragmentManager(), "error_dialog");
		assertEquals(login.getString(R.string.invalid_password), shadowOf(dialog).getMessage().toString());
		// A failed login must start no activity. Using get here also clears the queue, so the
		// later peek sees only the next start.
		assertNull(shadowOf(login).getNextStartedActivity());

		// The error dialog is dismissed before the form is submitted again.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		submit(login, TestServer.USER, TestServer.PASSWORD);
		// peek leaves the intent queued, so the get on the next line still returns it.
		TestServer.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ScrollActivity.class.getName(), next.getComponent().getClassName());
		// The main screen opens on the user's root, e.g. "/alice/" for user alice.
		assertEquals("/" + TestServer.USER + "/", next.getStringExtra("path"));
	}

	/**
	 * At login, a 407 asks for the proxy credentials (not saved), again after a wrong one; the
	 * right one logs in, and the main screen lists the folder with them, asking no second time.
	 */
	@Test
	public void proxyRefusalAtLoginAsksUntilTheRightCredentialsAndTheMainScreenUsesThem() throws Exception {
		server.stop();
		// The server from setUp is replaced by one started with this spec string. The loop below
		// shows that puser with ppass is the proxy login it accepts.
		server = TestServer.start("carol pw proxy=puser:ppass");
		// Gives the main screen a folder to list, which the last wait looks for.
		Files.createDirectories(new File(server.root, "carol/sakura_pocket/docs").toPath());
		LoginActivity login = server.loginScreen();
		RepositoryPreferences.save(login, 0, "stand-in", server.server.url(), false, "", "", true,
				"127.0.0.1", Integer.toString(server.server.port()), false, false, "", "", null, null);
		submit(login, "carol", "pw");
		// The first pass answers with a wrong password, so the same dialog must appear again. The
		// second pass gives the right one.
		for (String proxyPassword : new String[] {"wrong", "ppass"}) {
			TestServer.waitFor(() -> dialog(login.getSupportFragmentManager(), "proxy_auth_info_input_dialog") != null);
			AlertDialog ask = dialog(login.getSupportFragmentManager(), "proxy_auth_info_input_dialog");
			((EditText) ask.findViewById(R.id.user)).setText("puser");
			((EditText) ask.findViewById(R.id.password)).setText(proxyPassword);
			ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Runs the work queued by the click before the next wait starts.
			shadowOf(Looper.getMainLooper()).idle();
		}
		TestServer.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		ScrollActivity main = Robolectric.buildActivity(ScrollActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		// The listing of docs must appear in the main screen opened with the intent from the
		// login.
		TestServer.waitFor(() -> TestServer.findText(main.getWindow().getDecorView(), "docs") != null);
	}

	/** An https server whose certificate nothing trusts is refused before the password is sent. */
	@Test
	public void anHttpsServerWithAnUntrustedCertificateIsNotLoggedIn() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(getClass().getResourceAsStream("/untrusted.p12"), "standin".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "standin".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		// Passing null trust managers and a null random source to init makes TLS use its defaults.
		// Only the key from untrusted.p12 is served.
		tls.init(kmf.getKeyManagers(), null, null);
		StringBuilder received = new StringBuilder();
		// Port 0 picks a free port, with a backlog of 1, on loopback only.
		try (ServerSocket socket = tls.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread answer = new Thread(() -> {
				try (Socket s = socket.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					// Collects the request header lines up to the first blank line. Nothing is
					// added if the handshake fails.
					for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
						received.append(line).append('\n');
					}
					// Answers 200, so any request that did get through would let the login succeed
					// and fail the assertions below.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) {
					// the client gave up in the handshake
				}
			});
			answer.start();
			LoginActivity login = server.loginScreen();
			RepositoryPreferences.getPrefs(login, 0).edit()
					.putString("url", "https://127.0.0.1:" + socket.getLocalPort() + "/").commit();
			submit(login, TestServer.USER, TestServer.PASSWORD);
			// Waits for the server thread to end and for the login to settle, either on a started
			// activity or on an error dialog.
			TestServer.waitFor(() -> !answer.isAlive() && (shadowOf(login).peekNextStartedActivity() != null
					|| login.getSupportFragmentManager().findFragmentByTag("error_dialog") != null));
			// Empty means no request line or header, Authorization included, reached the server.
			assertEquals("", received.toString());
			assertNull(shadowOf(login).getNextStartedActivity());
		}
	}

	/** The server pane's menu offers logout; confirmed, the app goes back to the login screen. */
	@Test
	public void logoutFromTheServerMenuGoesBackToTheLoginScreen() {
		ScrollActivity main = server.login(TestServer.USER, TestServer.PASSWORD).get();
		AbstFragment list = (AbstFragment) ((AbstFragment) main.getSupportFragmentManager()
				.findFragmentById(R.id.first_content)).findFragmentById(R.id.fragment_container);
		// This button opens the popup menu that holds the logout row.
		list.getView().findViewById(R.id.action_edit_right).performClick();
		ListView menu = shadowOf(main.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.drawer_menu);
		clickRow(menu, main.getString(R.string.logout));
		// The confirmation dialog is shown under the empty tag in the list fragment's child
		// manager.
		TestServer.waitFor(() -> dialog(list.getChildFragmentManager(), "") != null);
		AlertDialog confirm = dialog(list.getChildFragmentManager(), "");
		assertEquals("ログアウトしますか？", shadowOf(confirm).getMessage().toString());

		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestServer.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(main.isFinishing());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		// An empty fragment_container means the login form is shown rather than the server
		// settings.
		assertNull("the login form, not the server settings", login.getSupportFragmentManager()
				.findFragmentById(R.id.fragment_container));
	}

	private static void submit(LoginActivity login, String user, String password) {
		((EditText) login.findViewById(R.id.login_user)).setText(user);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
	}

	private static AlertDialog dialog(FragmentManager manager, String tag) {
		Fragment f = manager.findFragmentByTag(tag);
		// Returns null while no dialog fragment has the tag, so it can serve as a waitFor
		// condition. The cast assumes every such dialog is an AlertDialog.
		return f instanceof DialogFragment ? (AlertDialog) ((DialogFragment) f).getDialog() : null;
	}

	private static void clickRow(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh from the adapter, with no view to reuse, so rows off screen
			// are searched too.
			View row = list.getAdapter().getView(i, null, list);
			if (TestServer.findText(row, text) != null) {
				list.performItemClick(row, i, list.getItemIdAtPosition(i));
				return;
			}
		}
		// Reached only when no row in the adapter shows the text.
		throw new AssertionError("no row " + text);
	}
}
