/*
 * Stand-in for the outside library's classes (org.apache.webdav.lib.search of the patched
 * slide-webdavlib the app was built with; not in slide-webdavlib 2.1), written from the app's
 * calls.
 */
package org.apache.webdav.lib.search;

/**
 * A search request that cannot be written as XML.
 */
public class SearchException extends Exception {
	private static final long serialVersionUID = 1L;

	public SearchException(String message) {
		super(message);
	}
}
