/*
 * Checks each WebDAV call the app's tasks make through FileManager against a test server. setUp
 * starts the server with one 11-byte file, configures the app for it and logs in, so every test
 * starts with hello.txt in the user's sakura_pocket folder and a FileManager that is already
 * logged in; tearDown stops the server. Each test checks its results in two ways: on the server's
 * files through server.file and read, and through list(), which reads the folder again with the
 * app's own list task.
 */
package jp.prisalio.sakurapocket.synctool.webdav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.belladati.httpclientandroidlib.HttpResponse;
import com.belladati.httpclientandroidlib.util.EntityUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import jp.prisalio.sakurapocket.TestServer;
import jp.prisalio.sakurapocket.data.base.IResource;
import jp.prisalio.sakurapocket.synctool.webdav.exception.HttpClientException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.MethodException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.PutCanceledException;
import jp.prisalio.sakurapocket.synctool.webdav.util.PropertySet;
import jp.prisalio.sakurapocket.task.GetResourceListTask;
import jp.prisalio.sakurapocket.util.login.RepositoryLogin;

import org.apache.webdav.lib.Lock;
import org.apache.webdav.lib.properties.LockDiscoveryProperty;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The WebDAV layer as the tasks and workers call it: a FileManager from RepositoryLogin on server
 * slot 0, with domain-relative paths ("/sakura_pocket/..."), against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
	/**
	 * The folder as a screen path, with the domain. The file manager calls below take the same
	 * folder without the domain, as "/sakura_pocket".
	 */
	private static final String FOLDER = "/" + TestServer.USER + "/sakura_pocket";
	/**
	 * Namespace of the server's own properties, used for the password and publicaddress property
	 * sets in the public-link test.
	 */
	private static final String NS = "http://www.northgrid.co.jp/proself/";

	private TestServer server;
	private Context context;
	private RepositoryLogin login;
	private FileManager fm;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		// Several tests depend on this file: listing counts include it, and its size is the 11
		// bytes of "hello world".
		server.put("hello.txt", "hello world");
		context = RuntimeEnvironment.getApplication();
		server.configure(context);
		// As LoginActivity does: no login cached for an earlier server is reused by the list task.
		login = new RepositoryLogin(context, 0, TestServer.USER, TestServer.PASSWORD, null, null, FOLDER);
		// login() returns 0 on success and -1 on failure, as the wrong-password test shows.
		// Without a successful login, getFileManager gives null and every test would fail on fm.
		assertEquals(0, login.login());
		fm = login.getFileManager();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void loginGivesAFileManagerAndAWrongPasswordGives401() {
		assertNotNull(fm);
		// The domain is "/" plus the user name. It is the prefix the file manager paths drop.
		assertEquals("/" + TestServer.USER, login.getDomain());

		RepositoryLogin wrong = new RepositoryLogin(context, 0, TestServer.USER, "wrong", null, null, FOLDER);
		assertEquals(-1, wrong.login());
		assertNull(wrong.getFileManager());
		assertEquals(401, wrong.getFailedProselfLoginException().getResponseCode());
	}

	@Test
	public void listsAFolderAndTellsWhetherAPathExists() throws Exception {
		// An empty folder next to hello.txt gives the listing two rows, one folder and one file.
		server.file("docs").mkdirs();

		Map<String, IResource> rows = list();
		assertEquals(2, rows.size());
		assertTrue(rows.get("docs").isDirectory());
		assertEquals(11, rows.get("hello.txt").getSize());

		assertTrue(fm.existsPath("/sakura_pocket/hello.txt"));
		assertFalse(fm.existsPath("/sakura_pocket/missing.txt"));
	}

	@Test
	public void putUploadsAFileAndGetReadsItFromARange() throws Exception {
		byte[] body = "0123456789".getBytes(StandardCharsets.UTF_8);
		HashMap<String, String> head = new HashMap<>();
		head.put("X-NG-LastModified", "Mon, 01 Jan 2024 00:00:00 GMT");
		// The name holds a space, a plus and a percent sign. Reading the file back by that exact
		// name on the server shows they arrived as literal characters, not as escapes.
		fm.put("/sakura_pocket", "memo 1+%.txt", new ByteArrayInputStream(body), body.length, true, head);
		assertEquals("0123456789", read(server.file("memo 1+%.txt")));
		assertEquals(10, list().get("memo 1+%.txt").getSize());

		HashMap<String, String> range = new HashMap<>();
		range.put("Range", "bytes=4-");
		// "bytes=4-" on the 10-byte file asks for bytes 4 through 9. The answer is 206, with
		// Content-Range "bytes 4-9/10" and the six characters 456789.
		HttpResponse res = fm.getMethod("/sakura_pocket", "memo 1+%.txt", null, range);
		assertEquals(206, res.getStatusLine().getStatusCode());
		assertEquals("bytes 4-9/10", res.getFirstHeader("Content-Range").getValue());
		assertEquals("456789", EntityUtils.toString(res.getEntity()));
	}

	@Test
	public void mkcolRenameCopyMoveAndDelete() throws Exception {
		fm.mkcol("/sakura_pocket/new");
		assertTrue(server.file("new").isDirectory());

		fm.renameR("/sakura_pocket/hello.txt", "/sakura_pocket/hi.txt");
		assertEquals("hello world", read(server.file("hi.txt")));
		assertFalse(server.file("hello.txt").exists());

		// A rename never replaces an item of the new name.
		server.put("other.txt", "other");
		try {
			fm.renameR("/sakura_pocket/hi.txt", "/sakura_pocket/other.txt");
			fail("renamed over an existing item");
		} catch (HttpClientException expected) {
			// The refusal comes back as HttpClientException carrying 412, and the target keeps its
			// own content "other".
			assertEquals(412, expected.getNumber());
			assertEquals("other", read(server.file("other.txt")));
		}

		fm.copyR("/sakura_pocket/hi.txt", "/sakura_pocket/new/hi.txt", Integer.MAX_VALUE);
		assertEquals("hello world", read(server.file("new/hi.txt")));
		// Copying leaves the source in place; the move below removes it.
		assertTrue(server.file("hi.txt").exists());

		fm.moveR("/sakura_pocket/other.txt", "/sakura_pocket/new/other.txt");
		assertEquals("other", read(server.file("new/other.txt")));
		assertFalse(server.file("other.txt").exists());

		// As CopyTask: a folder is copied with all it holds.
		fm.copyR("/sakura_pocket/new", "/sakura_pocket/copy", Integer.MAX_VALUE);
		assertEquals("other", read(server.file("copy/other.txt")));

		fm.deleteR("/sakura_pocket/new");
		assertFalse(server.file("new").exists());
		// Left in the folder are hi.txt and copy. hello.txt was renamed, other.txt was moved into
		// new, and new was deleted, so the count is 2.
		assertEquals(2, list().size());
	}

	@Test
	public void lockAndUnlockAsTheOwner() throws Exception {
		fm.lock("/sakura_pocket/hello.txt", TestServer.USER);
		// The lock is seen through the list task's rows, not through FileManager.
		assertTrue(list().get("hello.txt").isLocked());

		// The owner still uploads over the file it locked: PUT carries the lock token.
		byte[] body = "new".getBytes(StandardCharsets.UTF_8);
		fm.put("/sakura_pocket", "hello.txt", new ByteArrayInputStream(body), body.length, true, new HashMap<>());
		assertEquals("new", read(server.file("hello.txt")));

		// As UnlockTask: the owner's lock token from lockdiscovery.
		LockDiscoveryProperty prop = fm.getLock("/sakura_pocket/hello.txt");
		// hasLock picks, from the active locks, the one owned by the given user; unlock then needs
		// its token.
		Lock lock = fm.hasLock(prop.getActiveLocks(), TestServer.USER);
		fm.unlock("/sakura_pocket/hello.txt", lock.getLockToken());
		assertFalse(list().get("hello.txt").isLocked());
	}

	@Test
	public void setAndCancelReadOnly() throws Exception {
		// The ACL calls use the repository from the same login as fm.
		AclProcessor acl = new AclProcessor(login.getWebDavRepository(), fm);
		acl.setReadonlyR("/sakura_pocket/hello.txt", null, null, true);
		assertTrue(list().get("hello.txt").isReadonly());

		byte[] body = "new".getBytes(StandardCharsets.UTF_8);
		try {
			fm.put("/sakura_pocket", "hello.txt", new ByteArrayInputStream(body), body.length, true, new HashMap<>());
			fail("uploaded over a read-only file");
		} catch (PutCanceledException expected) {
			// A read-only file stops the upload with PutCanceledException number 1 rather than an
			// HTTP status.
			assertEquals(1, expected.getNumber());
		}

		acl.setReadonlyR("/sakura_pocket/hello.txt", null, null, false);
		assertFalse(list().get("hello.txt").isReadonly());
	}

	@Test
	public void setAndCancelAPublicLink() throws Exception {
		// As WebpubTask: the server's key comes back in the X-NG-SET-PUBLIC response header.
		HashMap headers = RepositoryLogin.createHeaders();
		headers.put("X-NG-SET-PUBLIC", "");
		Vector<PropertySet> props = new Vector<>();
		props.add(new PropertySet("password", NS, "pass1234", true));
		fm.proppatch("/sakura_pocket/hello.txt", props, headers);
		String key = (String) headers.get("X-NG-SET-PUBLIC");
		assertFalse(key.isEmpty());
		IResource row = list().get("hello.txt");
		assertTrue(row.isWebpub());

		// As CancelWebpubTask.
		HashMap cancel = RepositoryLogin.createHeaders();
		cancel.put("X-NG-CANCEL-PUBLIC", "");
		Vector<PropertySet> address = new Vector<>();
		// The cancel names the link by its key as the publicaddress value, sent together with the
		// X-NG-CANCEL-PUBLIC header.
		address.add(new PropertySet("publicaddress", NS, key, true));
		fm.proppatch("/sakura_pocket/hello.txt", address, cancel);
		assertFalse(list().get("hello.txt").isWebpub());
	}

	@Test
	public void searchCountsTheNamesWithThePrefix() throws Exception {
		server.put("help.txt", "?");
		server.put("other.txt", "?");

		// "hel" matches hello.txt and help.txt but not other.txt, so the count is 2. A prefix that
		// matches nothing gives null instead of a result with count 0.
		assertEquals(2, fm.searchlistR("/sakura_pocket", null, "hel", 0, 10).getResultCount());
		assertNull(fm.searchlistR("/sakura_pocket", null, "zzz", 0, 10));
	}

	@Test
	public void getsAnsweredWith404GiveTheirConnectionsBack() throws Exception {
		// The repository's pool has 2 connections: a third GET would wait for one kept by an error.
		for (int i = 0; i < 3; i++) {
			try {
				// Each 404 comes back as MethodException with the status in getNumber. If a failed
				// GET kept its connection, the third pass would block here instead of throwing.
				fm.getMethod("/sakura_pocket", "missing.png", null);
				fail("read a missing file");
			} catch (MethodException expected) {
				assertEquals(404, expected.getNumber());
			}
		}
	}

	/** The rows of alice's sakura_pocket folder as the app's list task reads them, by name. */
	private Map<String, IResource> list() throws Exception {
		GetResourceListTask task = new GetResourceListTask();
		task.setContext(context);
		// The arguments repeat the login in setUp: server slot "0", user, password, two nulls and
		// the folder. get waits at most 20 seconds and throws past that, failing the test.
		ArrayList<IResource> rows = task.execute("0", TestServer.USER, TestServer.PASSWORD, null, null, FOLDER)
				.get(20, TimeUnit.SECONDS);
		Map<String, IResource> byName = new HashMap<>();
		for (IResource row : rows) {
			// Rows are keyed by name, so two rows with one name would be counted once.
			byName.put(row.getName(), row);
		}
		return byName;
	}

	private static String read(File file) throws Exception {
		// Decodes the server file as UTF-8 so it can be compared with the expected strings.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
