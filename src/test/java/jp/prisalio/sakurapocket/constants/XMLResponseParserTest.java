/*
 * Feeds a fixed WebDAV multistatus body, one folder entry and one file whose href has an encoded
 * space, to the static XMLResponseParser and reads the stored properties back by href. parse keeps
 * its results in static state that getResponse reads, so each test calls parse before any lookup.
 * A status other than 207 must leave no responses.
 */
package jp.prisalio.sakurapocket.constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.apache.webdav.lib.Property;
import org.junit.Test;

public class XMLResponseParserTest {
	/**
	 * The folder entry holds an empty readonly property in a second namespace; the file entry
	 * holds displayname and getcontentlength.
	 */
	private static final String BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<D:multistatus xmlns:D=\"DAV:\" xmlns:P=\"http://www.northgrid.co.jp/proself/\">"
			+ "<D:response><D:href>/alice/sakura_pocket/</D:href><D:propstat><D:prop>"
			+ "<D:displayname>sakura_pocket</D:displayname><P:readonly></P:readonly>"
			+ "</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>"
			+ "<D:response><D:href>/alice/sakura_pocket/photo%201.jpg</D:href><D:propstat><D:prop>"
			+ "<D:displayname>photo 1.jpg</D:displayname><D:getcontentlength>12345</D:getcontentlength>"
			+ "</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>"
			+ "</D:multistatus>";

	@Test
	public void readsEachResponseUnderItsDecodedHref() {
		XMLResponseParser.parse(BODY, 207, true, false);
		// Looked up with a literal space, so the stored key is the decoded form of
		// "photo%201.jpg".
		Enumeration<?> properties = XMLResponseParser.getResponse("/alice/sakura_pocket/photo 1.jpg");
		StringBuilder seen = new StringBuilder();
		while (properties.hasMoreElements()) {
			Property property = (Property) properties.nextElement();
			seen.append(property.getLocalName()).append('=').append(property.getPropertyAsString()).append(';');
		}
		// Only the file's two properties appear, in document order, each as its local name and
		// string value.
		assertEquals("displayname=photo 1.jpg;getcontentlength=12345;", seen.toString());
		// a folder asked for without its trailing slash is found under the slash
		assertTrue(XMLResponseParser.getResponse("/alice/sakura_pocket").hasMoreElements());
	}

	@Test
	public void parsesNothingButMultistatus() {
		XMLResponseParser.parse(BODY, 404, true, false);
		// Given 404, the same body is ignored, so the no-argument lookup yields nothing.
		assertFalse(XMLResponseParser.getResponse().hasMoreElements());
	}
}
