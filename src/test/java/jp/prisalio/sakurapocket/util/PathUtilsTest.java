package jp.prisalio.sakurapocket.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The server paths the app builds: "/<user>/..." on screen, "/sakura_pocket/..." (domain removed)
 * for the file manager.
 */
public class PathUtilsTest {

	@Test
	public void aScreenPathLosesTheDomainAndSplitsIntoFolderAndName() {
		// As the tasks: removeDomain(getDomain(), getNormalizedPath(path)).
		String domain = PathUtils.getNormalizedPath("/alice/");
		// The trailing slash is dropped.
		assertEquals("/alice", domain);
		assertEquals("/sakura_pocket", PathUtils.removeDomain(domain, PathUtils.getNormalizedPath("/alice/sakura_pocket/")));
		// The domain itself becomes "", not "/".
		assertEquals("", PathUtils.removeDomain(domain, PathUtils.getNormalizedPath("/alice/")));
		// "/alice" is a string prefix of "/alice2" but not its domain, so nothing is removed.
		assertEquals("/alice2/x", PathUtils.removeDomain(domain, "/alice2/x"));

		// As DownloadWorker: the folder and the name to GET.
		assertEquals("/sakura_pocket/docs", PathUtils.getResourcePath("/sakura_pocket/docs/a b.txt"));
		assertEquals("a b.txt", PathUtils.getResourceName("/sakura_pocket/docs/a b.txt"));
		// A trailing slash still gives the last segment.
		assertEquals("docs", PathUtils.getResourceName("/alice/sakura_pocket/docs/"));
	}

	@Test
	public void theFolderItselfAndHiddenNamesAreTold() {
		// A listing's own entry comes back as "/alice/sakura_pocket/"; its children do not match.
		assertTrue(PathUtils.isSelfPath("/alice/sakura_pocket/", "/alice/sakura_pocket"));
		assertFalse(PathUtils.isSelfPath("/alice/sakura_pocket/docs/", "/alice/sakura_pocket"));

		assertTrue(PathUtils.isHiddenFile(".thumbnails"));
		// A ".part" ending counts as hidden, even when a full path is passed.
		assertTrue(PathUtils.isHiddenFile("/sdcard/Download/a.jpg.part"));
		assertFalse(PathUtils.isHiddenFile("a.jpg"));
	}
}
