/*
 * Stand-in for the outside library's classes (org.apache.webdav.lib.search of the patched
 * slide-webdavlib the app was built with; not in slide-webdavlib 2.1), written from the app's
 * calls.
 */
package org.apache.webdav.lib.search;

import java.util.ArrayList;

import org.apache.webdav.lib.PropertyName;

/**
 * The DASL orderby: properties in the order they were added, each ascending (ASCENDING) or
 * descending (any other value).
 */
public class SearchOrderBy {
	public static final int ASCENDING = 0;

	private final int direction;
	private final ArrayList<Object[]> orders = new ArrayList<Object[]>();

	/**
	 * The direction given here is kept for the whole order-by; each addOrderBy names its own.
	 */
	public SearchOrderBy(int direction) {
		this.direction = direction;
	}

	public void addOrderBy(String propertyName, String namespace, int direction) {
		orders.add(new Object[] { new PropertyName(namespace, propertyName),
				Integer.valueOf(direction) });
	}

	String toXML() {
		if (orders.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder("<D:orderby>");
		for (Object[] order : orders) {
			sb.append("<D:order><D:prop>");
			sb.append(SearchRequest.propertyXML((PropertyName) order[0]));
			sb.append("</D:prop>");
			sb.append(((Integer) order[1]).intValue() == ASCENDING ? "<D:ascending/>"
					: "<D:descending/>");
			sb.append("</D:order>");
		}
		sb.append("</D:orderby>");
		return sb.toString();
	}
}
