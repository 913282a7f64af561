/*
 * Stand-in for the outside library's classes (org.apache.webdav.lib.search of the patched
 * slide-webdavlib the app was built with; not in slide-webdavlib 2.1), written from the app's
 * calls.
 */
package org.apache.webdav.lib.search;

/**
 * One condition of a DASL where clause, as made by SearchRequest.compare, not and and; it holds
 * its XML (DAV: prefix "D").
 */
public class SearchExpression {
	private final String xml;

	SearchExpression(String xml) {
		this.xml = xml;
	}

	String toXML() {
		return xml;
	}
}
