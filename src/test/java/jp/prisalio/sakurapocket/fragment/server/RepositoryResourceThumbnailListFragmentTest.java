/*
 * Tests the thumbnail tile view of a server folder under Robolectric against a local test server.
 * setUp stores a folder, a text file and a 400x300 PNG on the server, turns thumbnails on and logs
 * in through a ServerPane. The first test follows the image from its small list thumbnail through
 * the grid to the large-thumbnail pager and back to the plain list. The second test checks that
 * leaving the tile view before its delayed grid load keeps the list whole.
 */
package jp.prisalio.sakurapocket.fragment.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import android.widget.GridView;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.TestServer;
import jp.prisalio.sakurapocket.data.base.IResource;
import jp.prisalio.sakurapocket.fragment.LargeThumbnailViewFragment;
import jp.prisalio.sakurapocket.pref.AppPreferences;
import jp.prisalio.sakurapocket.widget.view.FastView;

/** The thumbnail view and the large-thumbnail pager, with thumbnails switched on in the settings. */
@RunWith(RobolectricTestRunner.class)
public class RepositoryResourceThumbnailListFragmentTest {
	/**
	 * The server path of the user's app folder, which every wait below expects the list to show.
	 */
	private static final String HOME = "/alice/sakura_pocket";

	private TestServer server;
	private ServerPane pane;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		server.put("docs/inner.txt", "inner");
		server.put("notes.txt", "notes");
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		image.setRGB(10, 10, 0xff0000);
		ImageIO.write(image, "png", server.file("pic.png"));
		// Thumbnails are switched on before the ServerPane logs in, so the first list it opens
		// already runs with the setting.
		AppPreferences.setUseThumbnail(RuntimeEnvironment.getApplication(), true);
		pane = new ServerPane(server);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * False while the grid has no cells yet, and true once its first cell's type icon holds a
	 * bitmap.
	 */
	private static boolean drawn(GridView grid) {
		return grid.getChildCount() > 0 && ((FastView) grid.getChildAt(0).findViewById(R.id.type_icon)).getBitmap() != null;
	}

	@Test
	public void tileViewShowsServerThumbnailsAndThePagerTheLargeOnes() throws Exception {
		pane.shown(HOME);
		// list rows draw the small thumbnail, which the server makes on request
		TestServer.waitFor(() -> new File(server.root, "alice/sakura_pocket/.thumbnails/sakura_pocket/spic.png").isFile()
				&& ((FastView) pane.row("pic.png").findViewById(R.id.type_icon)).getBitmap() != null);

		pane.click(R.id.action_tile);
		RepositoryResourceThumbnailListFragment tiles = pane.shown(RepositoryResourceThumbnailListFragment.class, HOME);
		// folders in the upper list, only the image in the grid
		assertEquals(List.of("docs"), pane.names());
		GridView grid = (GridView) tiles.findViewById(R.id.thumbnailList);
		assertEquals(1, grid.getCount());
		assertEquals("pic.png", ((IResource) grid.getItemAtPosition(0)).getName());
		pane.later(1000); // the grid starts loading 500 ms after the list
		File large = new File(server.root, "alice/sakura_pocket/.thumbnails/sakura_pocket/lpic.png");
		TestServer.waitFor(() -> large.isFile() && drawn(grid));

		// Clicking the only cell opens the pager, which is awaited until it is resumed.
		grid.getChildAt(0).findViewById(R.id.type_icon).performClick();
		TestServer.waitFor(() -> pane.current() instanceof LargeThumbnailViewFragment && pane.current().isResumed());
		ViewPager pager = pane.current().getView().findViewById(R.id.thumbnail_viewpager);
		// There is one page because pic.png is the only image in the folder.
		assertEquals(1, pager.getAdapter().getCount());
		TestServer.waitFor(() -> pager.getChildCount() > 0 && ((ImageView) pager.getChildAt(0)).getDrawable() != null);
		// a long press hands the large thumbnail to another app
		assertTrue(pager.getChildAt(0).performLongClick());
		// The long press must start an ACTION_VIEW through the file provider, and the copy in the
		// external cache must match the server's large thumbnail byte for byte.
		Intent view = shadowOf(pane.main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("jp.prisalio.sakurapocket.fileprovider", view.getData().getAuthority());
		assertArrayEquals(Files.readAllBytes(large.toPath()),
				Files.readAllBytes(new File(pane.main.getExternalCacheDir(), "pic.png_thumbnail.jpeg").toPath()));

		// Back returns to the tile view, and action_list then restores the plain list with folders
		// first.
		pane.main.onBackPressed();
		pane.shown(RepositoryResourceThumbnailListFragment.class, HOME);
		pane.click(R.id.action_list);
		pane.shown(HOME);
		assertEquals(RepositoryResourceListFragment.class, pane.current().getClass());
		assertEquals(List.of("docs", "notes.txt", "pic.png"), pane.names());
	}

	@Test
	public void leavingTheTileViewBeforeItsGridLoadsKeepsTheList() {
		pane.shown(HOME);
		pane.click(R.id.action_tile);
		pane.shown(RepositoryResourceThumbnailListFragment.class, HOME);
		pane.click(R.id.action_list);
		pane.shown(HOME);
		// Advancing the main looper past the 500 ms delay lets any pending grid load of the left
		// tile view run, and the list must still show all three entries.
		pane.later(1000); // the gone tile view's grid was due to start loading after 500 ms
		assertEquals(List.of("docs", "notes.txt", "pic.png"), pane.names());
	}
}
