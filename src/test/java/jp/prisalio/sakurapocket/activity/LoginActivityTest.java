package jp.prisalio.sakurapocket.activity;

import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.prisalio.sakurapocket.TestServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	private TestServer server;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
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
}
