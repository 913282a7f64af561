package jp.prisalio.sakurapocket.util;

import static org.junit.Assert.assertEquals;

import jp.prisalio.sakurapocket.R;

import org.junit.Test;

/**
 * The checks of the name dialogs (new folder, rename) and of the web publication screen.
 */
public class RegExpUtilsTest {

	@Test
	public void aResourceNameIsRefusedWhenItCannotBeOneSegment() {
		// 0 means accepted. Non-ASCII letters and spaces are allowed.
		assertEquals(0, RegExpUtils.validateResourceName("レポート 2024.txt"));
		// Whitespace only counts as empty.
		assertEquals(R.string.name_is_empty, RegExpUtils.validateResourceName("  "));
		// The tasks append the name to the folder path unencoded, so "/" would make a deeper path.
		assertEquals(R.string.name_is_invalid, RegExpUtils.validateResourceName("a/b"));
		// ".." would name the parent folder.
		assertEquals(R.string.name_is_invalid, RegExpUtils.validateResourceName(".."));
	}

	@Test
	public void webPublicationPasswordAndMailAddressAndUserNames() {
		assertEquals(0, RegExpUtils.validateWebPubPassword("pa$$1234"));
		assertEquals(R.string.invalid_password, RegExpUtils.validateWebPubPassword("pass word"));
		assertEquals(0, RegExpUtils.validateWebPubMailAddress("bob@example.com"));
		assertEquals(R.string.invalid_mail_address, RegExpUtils.validateWebPubMailAddress("bob@example"));

		assertEquals("alice", RegExpUtils.getUser("alice"));
		// The user is the last segment of a path, with slashes removed.
		assertEquals("alice", RegExpUtils.getUser("/users/alice/"));
	}
}
