/*
 * Stand-in for the outside library's classes (org.apache.webdav.lib.search of the patched
 * slide-webdavlib the app was built with; not in slide-webdavlib 2.1), written from the app's
 * calls.
 */
package org.apache.webdav.lib.search;

/**
 * The DASL limit: at most nresults responses (a value of 0 or less sets no limit), starting at
 * the given offset. The offset is a server extension, sent as a "start" element in the server's
 * own namespace inside D:limit, and only when it is above 0.
 */
public class SearchLimit {
	static final String START_NAMESPACE = "http://www.northgrid.co.jp/proself/";

	private final int nresults;
	private int start = 0;

	public SearchLimit(int nresults) {
		this.nresults = nresults;
	}

	public void setStart(int start) {
		this.start = start;
	}

	String toXML() {
		if (nresults <= 0 && start <= 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder("<D:limit>");
		if (nresults > 0) {
			sb.append("<D:nresults>").append(nresults).append("</D:nresults>");
		}
		if (start > 0) {
			sb.append("<P:start xmlns:P=\"").append(START_NAMESPACE).append("\">").append(start)
					.append("</P:start>");
		}
		sb.append("</D:limit>");
		return sb.toString();
	}
}
