/*
 * Stand-in for the outside library's classes (org.apache.webdav.lib.search of the patched
 * slide-webdavlib the app was built with; not in slide-webdavlib 2.1), written from the app's
 * calls.
 */
package org.apache.webdav.lib.search;

/**
 * DASL comparison operators; each writes the DAV: element of its name.
 */
public enum CompareOperator {
	EQ("eq"),
	LIKE("like");

	private final String elementName;

	private CompareOperator(String elementName) {
		this.elementName = elementName;
	}

	String getElementName() {
		return elementName;
	}
}
