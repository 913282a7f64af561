package jp.prisalio.sakurapocket.activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.prisalio.sakurapocket.TestServer;

/**
 * Logging in again after the server setting has changed lists the server now set: no folder
 * reuses a login cached for the one before (the cache key holds no server URL).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginAfterServerChangeTest {

	@Test
	public void aNewLoginListsTheServerNowSet() throws Exception {
		TestServer before = TestServer.start();
		before.put("old.txt", "old");
		before.login(TestServer.USER, TestServer.PASSWORD);
		before.stop();

		// This server has a new folder and only new.txt. Seeing it proves the login reached this
		// server, not the stopped one.
		TestServer now = TestServer.start();
		try {
			now.put("new.txt", "new");
			ScrollActivity main = now.login(TestServer.USER, TestServer.PASSWORD).get();
			TestServer.waitFor(() -> TestServer.findText(main.getWindow().getDecorView(), "new.txt") != null);
		} finally {
			now.stop();
		}
	}
}
