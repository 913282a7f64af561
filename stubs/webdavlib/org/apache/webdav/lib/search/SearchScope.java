/*
 * Stand-in for the outside library's classes (org.apache.webdav.lib.search of the patched
 * slide-webdavlib the app was built with; not in slide-webdavlib 2.1), written from the app's
 * calls.
 */
package org.apache.webdav.lib.search;

/**
 * A DASL scope: the collection to search (an encoded path or URL) and the depth, where 0 and 1
 * are sent as they are and any other value as "infinity".
 */
public class SearchScope {
	private final String href;
	private final int depth;

	public SearchScope(String href, int depth) {
		this.href = href;
		this.depth = depth;
	}

	String toXML() {
		String depthValue = (depth == 0 || depth == 1) ? Integer.toString(depth) : "infinity";
		return "<D:scope><D:href>" + SearchRequest.escape(href) + "</D:href><D:depth>"
				+ depthValue + "</D:depth></D:scope>";
	}
}
