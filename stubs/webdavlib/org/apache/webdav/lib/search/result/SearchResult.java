/*
 * Stand-in for the outside library's classes (org.apache.webdav.lib.search.result of the patched
 * slide-webdavlib the app was built with; not in slide-webdavlib 2.1), written from the app's
 * calls.
 */
package org.apache.webdav.lib.search.result;

import java.util.Enumeration;

/**
 * The answer to a SEARCH: the DAV:response entries of the multistatus (ResponseEntity objects)
 * and the total number of hits the server reported, which may exceed the entries returned when
 * a limit was set.
 */
public class SearchResult {
	private final Enumeration responses;
	private final long resultCount;

	public SearchResult(Enumeration responses, long resultCount) {
		this.responses = responses;
		this.resultCount = resultCount;
	}

	public Enumeration getResponses() {
		return responses;
	}

	public long getResultCount() {
		return resultCount;
	}
}
