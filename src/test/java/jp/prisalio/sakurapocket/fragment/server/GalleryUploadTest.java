/*
 * Checks the server drawer's gallery upload end to end. The drawer starts a chooser for a
 * multi-select content pick, the test answers it with two content Uris, and the files then appear
 * on the server with the same text. setUp hands useWorkManager Runnable::run, which runs each task
 * on the calling thread, before the server starts. tearDown passes null to undo this before
 * stopping the server.
 */
package jp.prisalio.sakurapocket.fragment.server;

import static jp.prisalio.sakurapocket.service.UploadSteps.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.TestServer;
import jp.prisalio.sakurapocket.activity.ScrollActivity;
import jp.prisalio.sakurapocket.data.DrawerMenuType;

/** The server drawer's GALLERY_UPLOAD; the picker's content Uris are copied to the cache and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class GalleryUploadTest {
	private TestServer server;

	@Before
	public void setUp() throws Exception {
		useWorkManager(Runnable::run);
		server = TestServer.start();
	}

	@After
	public void tearDown() throws Exception {
		useWorkManager(null);
		server.stop();
	}

	/** A content Uri whose stream the picking app serves. */
	private static Uri content(ScrollActivity main, String name, String text) {
		// The shadow content resolver answers reads of this Uri with the registered bytes, so no
		// real provider is needed.
		Uri uri = Uri.parse("content://picker.test/files/" + name);
		shadowOf(main.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		return uri;
	}

	@Test
	public void twoPickedFilesArriveOnTheServer() throws Exception {
		ScrollActivity main = server.login(TestServer.USER, TestServer.PASSWORD).get();

		// The pane's menu button opens the drawer, and choose then picks the upload row from it.
		main.findViewById(R.id.first_content).findViewById(R.id.action_edit_right).performClick();
		choose(DrawerMenuType.GALLERY_UPLOAD);
		// The drawer starts a chooser for a result and wraps the picking intent inside it as
		// EXTRA_INTENT. The request code is pinned because the result must come back under it.
		ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(320, chooser.requestCode);
		Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals(true, pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

		Intent picked = new Intent();
		// The first Uri comes from newRawUri and the second is added as an item, giving a two-item
		// ClipData like the one a multi-select picker returns.
		ClipData clip = ClipData.newRawUri("", content(main, "one.txt", "first"));
		clip.addItem(new ClipData.Item(content(main, "two.txt", "second")));
		picked.setClipData(clip);
		// The result is delivered against the chooser intent, which is the one the activity
		// started for a result.
		shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, picked);
		awaitAndRunService();
		awaitNotice(main.getString(R.string.complete));

		// Both files are found on the server under their Uris' last path segments, with their text
		// unchanged.
		assertEquals("first", new String(Files.readAllBytes(server.file("one.txt").toPath()), StandardCharsets.UTF_8));
		assertEquals("second", new String(Files.readAllBytes(server.file("two.txt").toPath()), StandardCharsets.UTF_8));
	}
}
