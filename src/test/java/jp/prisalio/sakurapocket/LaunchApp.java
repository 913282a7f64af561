/*
 * Runs the app end to end under Robolectric from the command line. main turns its arguments into
 * system properties, and the launch test run by JUnitCore reads them back. launch points server
 * slot 0 at a DavStandIn server and sets the server count to 1. It then starts the launcher
 * activity and prints its texts and a PNG of its window. With a user set, it also signs in and
 * does the same for the activity the login starts; the finally block stops the server in every
 * case.
 */
package jp.prisalio.sakurapocket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import jp.prisalio.sakurapocket.pref.AppPreferences;
import jp.prisalio.sakurapocket.pref.RepositoryPreferences;
import standin.DavStandIn;

/**
 * Starts the app under Robolectric: the stand-in file server on the given folder and users file,
 * server slot 0 pointed at it, then the manifest's launcher activity. Prints the text on the screen
 * and saves a screenshot; with a user and password it also logs in and shows the main screen.
 * Usage (see README): LaunchApp rootDir usersFile [user password]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	/**
	 * Needs at least rootDir and usersFile. The user and password are read only when both are
	 * given and the user is not empty; otherwise launch stops after the first screen. The exit
	 * status is 0 only when the test passed.
	 */
	public static void main(String[] args) {
		System.setProperty("launch.root", args[0]);
		System.setProperty("launch.users", args[1]);
		if (args.length > 3 && !args[2].isEmpty()) {
			System.setProperty("launch.user", args[2]);
			System.setProperty("launch.password", args[3]);
		}
		Result result = JUnitCore.runClasses(LaunchApp.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws IOException {
		DavStandIn server = DavStandIn.start(0, new File(System.getProperty("launch.root")),
				new File(System.getProperty("launch.users")));
		try {
			Application app = RuntimeEnvironment.getApplication();
			RepositoryPreferences.getPrefs(app, 0).edit().putString("name", "stand-in")
					.putString("url", server.url()).commit();
			AppPreferences.setRepositoryCount(app, 1);
			AppPreferences.setTourViewed(app, 1);
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			// setup() takes the activity through create, start and resume, so its views exist
			// before show reads them.
			Activity login = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
			show(login, "target/launch-login.png");
			String user = System.getProperty("launch.user");
			if (user == null) {
				return;
			}
			EditText userText = login.findViewById(R.id.login_user);
			userText.setText(user);
			EditText passwordText = login.findViewById(R.id.login_password);
			passwordText.setText(System.getProperty("launch.password"));
			((Button) login.findViewById(R.id.login_button)).performClick();
			// Blocks until the login activity has started another activity; getNextStartedActivity
			// then takes that intent off the queue.
			TestServer.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
			Intent next = shadowOf(login).getNextStartedActivity();
			androidx.fragment.app.FragmentActivity main = Robolectric.buildActivity(activityClass(next), next).setup().get();
			TestServer.listed(main);
			show(main, "target/launch-main.png");
		} finally {
			server.stop();
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends androidx.fragment.app.FragmentActivity> activityClass(Intent intent) {
		// Generic casts are not checked at run time, so any activity class name is returned. A
		// missing class becomes an IllegalStateException.
		try {
			return (Class<? extends androidx.fragment.app.FragmentActivity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void show(Activity activity, String png) throws IOException {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName());
		printTexts(root);
		// The window must already be laid out, because Bitmap.createBitmap rejects a zero width or
		// height. The target folder must also exist under the working directory.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png);
	}

	private static void printTexts(View view) {
		// A hidden or gone view is skipped together with its whole subtree. Every visible
		// non-empty TextView, buttons and edit fields included, is printed depth first.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
