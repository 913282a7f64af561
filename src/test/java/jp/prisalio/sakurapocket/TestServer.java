package jp.prisalio.sakurapocket;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.prisalio.sakurapocket.activity.LoginActivity;
import jp.prisalio.sakurapocket.activity.ScrollActivity;
import jp.prisalio.sakurapocket.fragment.base.AbstTaskFragment;
import jp.prisalio.sakurapocket.pref.AppPreferences;
import jp.prisalio.sakurapocket.receiver.ProgressReceiver;
import jp.prisalio.sakurapocket.pref.RepositoryPreferences;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.DavStandIn;

/**
 * Test support: the stand-in file server on a temporary folder with the user alice, server slot 0
 * pointed at it, and a wait that runs the main looper while background tasks finish.
 */
public final class TestServer {
	public static final String USER = "alice";
	public static final String PASSWORD = "secret";

	public final File root;
	public final DavStandIn server;

	private TestServer(File root, DavStandIn server) {
		this.root = root;
		this.server = server;
	}

	/** Starts the server; extra lines go to its users file (e.g. "bob pw quota=10"). */
	public static TestServer start(String... userLines) throws IOException {
		File root = Files.createTempDirectory("standin").toFile();
		// The users file sits beside the root folder rather than inside it, so it is not among the
		// folders handed to the server.
		File users = new File(root.getParentFile(), root.getName() + ".users");
		// The trailing newline stays even with no extra lines, so start() alone writes "alice
		// secret\n\n".
		Files.write(users.toPath(), (USER + " " + PASSWORD + "\n" + String.join("\n", userLines) + "\n")
				.getBytes(StandardCharsets.UTF_8));
		// This runs before the new server starts, so no cached login, receiver or FileProvider
		// root from an earlier test reaches this one.
		forgetAppStatics();
		return new TestServer(root, DavStandIn.start(0, root, users));
	}

	/**
	 * Drops what an earlier test left in static fields (one process runs them all, unlike a
	 * device): the cached logins to its server, the progress receiver registered with its
	 * application, FileProvider's roots in its folders.
	 */
	private static void forgetAppStatics() {
		ProselfApp.clearRepositoryLogins();
		try {
			Field receiver = ProgressReceiver.class.getDeclaredField("instance");
			receiver.setAccessible(true);
			receiver.set(null, null);
			Field roots = FileProvider.class.getDeclaredField("sCache");
			roots.setAccessible(true);
			((Map<?, ?>) roots.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			// If a field is renamed, the test stops here instead of running with what an earlier
			// test left behind.
			throw new IllegalStateException(e);
		}
	}

	/** The file or folder at path, relative to alice's sakura_pocket folder. */
	public File file(String path) {
		// This is the folder the app lists after login; listed() waits for a path ending in
		// /sakura_pocket.
		return new File(root, USER + "/sakura_pocket/" + path);
	}

	/** Writes a file under alice's sakura_pocket folder. */
	public File put(String path, String text) throws IOException {
		File file = file(path);
		// This lets nested paths such as "a/b.txt" be written. The result is ignored because
		// mkdirs returns false when the folders already exist.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Sends a raw request as alice to a path under her sakura_pocket folder (e.g. a LOCK for another
	 * owner); returns the status line and headers.
	 */
	public String request(String method, String path, String headers, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		String auth = Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
		// A raw socket accepts any method, such as LOCK. HttpURLConnection refuses methods outside
		// its fixed set.
		try (Socket s = new Socket("127.0.0.1", server.port())) {
			OutputStream out = s.getOutputStream();
			// Each line of headers must end in "\r\n"; pass "" for none. Connection: close makes
			// the server close the socket after answering, so readAllBytes returns.
			out.write((method + " /" + USER + "/sakura_pocket/" + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n"
					+ "Authorization: Basic " + auth + "\r\nConnection: close\r\nContent-Type: text/xml\r\n" + headers
					+ "Content-Length: " + bytes.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(bytes);
			String answer = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			// Only the status line and headers are kept. With no blank line in the answer, indexOf
			// gives -1 and substring throws.
			return answer.substring(0, answer.indexOf("\r\n\r\n"));
		}
	}

	/** Points server slot 0 at this server, as the server settings screen saves it, tour seen. */
	public void configure(Context context) {
		// commit, not apply, so slot 0 is stored before the login screen reads it.
		RepositoryPreferences.getPrefs(context, 0).edit().putString("name", "stand-in")
				.putString("url", server.url()).commit();
		AppPreferences.setRepositoryCount(context, 1);
		// With the tour not yet viewed, LoginActivity would first start the tour; see
		// TourActivityTest.
		AppPreferences.setTourViewed(context, 1);
	}

	/**
	 * Starts the app at its launcher, LoginActivity, logs in with user and password and returns
	 * the ScrollActivity it opens, once its first list is shown.
	 */
	public ActivityController<ScrollActivity> login(String user, String password) {
		LoginActivity login = loginScreen();
		((EditText) login.findViewById(R.id.login_user)).setText(user);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		// The login runs in a background task. peek leaves the intent recorded for
		// getNextStartedActivity below.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = shadowOf(login).getNextStartedActivity();
		// Robolectric does not start the next activity itself; it is built here from the recorded
		// intent.
		ActivityController<ScrollActivity> main = Robolectric.buildActivity(ScrollActivity.class, next).setup();
		listed(main.get());
		return main;
	}

	/** Waits until the main screen's server pane shows the user's folder and its listing task has finished. */
	public static void listed(FragmentActivity main) {
		waitFor(() -> {
			Fragment pane = main.getSupportFragmentManager().findFragmentById(R.id.first_content);
			Fragment list = pane.getChildFragmentManager().findFragmentById(R.id.fragment_container);
			// Both "/alice/sakura_pocket" and "/alice/sakura_pocket/" match. A null task counts as
			// finished.
			return list instanceof AbstTaskFragment && ((AbstTaskFragment) list).getPath().matches(".*/sakura_pocket/?")
					&& (((AbstTaskFragment) list).getTask() == null
							|| ((AbstTaskFragment) list).getTask().getStatus() == AsyncTask.Status.FINISHED);
		});
		// One more pass draws the rows the finished task posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the server pane's up control, which brings the local pane on screen below it, and lets the panes settle. */
	public static void showLocalPane(ScrollActivity main) {
		main.findViewById(R.id.first_content).findViewById(R.id.action_up_separator).performClick();
		// idleFor moves the looper clock 1 s, so delayed posts such as the scroll also run; idle()
		// runs only what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Configures slot 0 and starts the launcher activity. */
	public LoginActivity loginScreen() {
		Context context = RuntimeEnvironment.getApplication();
		configure(context);
		// This is the manifest's launch intent, so the test starts what the launcher would.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return (LoginActivity) Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
	}

	/** The first shown TextView under root whose text is text, or null. */
	public static TextView findText(View root, String text) {
		// Hidden subtrees are skipped, so text in a pane that is gone does not count.
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public void stop() {
		server.stop();
	}

	/** Runs the main looper until the condition holds; fails after 20 seconds. */
	public static void waitFor(BooleanSupplier condition) {
		// This uses the wall clock: background tasks run on real threads, not on the looper's
		// clock.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The sleep lets background threads progress between looper passes instead of
				// spinning.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
