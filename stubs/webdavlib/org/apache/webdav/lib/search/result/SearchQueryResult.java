/*
 * Stand-in for the outside library's classes (org.apache.webdav.lib.search.result of the patched
 * slide-webdavlib the app was built with; not in slide-webdavlib 2.1), written from the app's
 * calls.
 */
package org.apache.webdav.lib.search.result;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A search result turned into rows (one map of property name to value per hit) together with
 * the total number of hits the server reported.
 */
public class SearchQueryResult {
	private final ArrayList<HashMap<String, String>> rows;
	private final long resultCount;

	public SearchQueryResult(ArrayList<HashMap<String, String>> rows, long resultCount) {
		this.rows = rows;
		this.resultCount = resultCount;
	}

	public long getResultCount() {
		return resultCount;
	}
}
