/*
 * Stand-in for the outside library's classes: slide-webdavlib as patched for this app, whose
 * XMLResponseMethodBase.ResponseWithinMultistatus the app's constants.XMLResponseParser creates
 * with "xmlrp.new ResponseWithinMultistatus(element)". In slide-webdavlib 2.1 that class is
 * package-private; this class, written from the app's calls, makes it reachable by subclassing.
 */
package org.apache.webdav.lib.methods;

import org.w3c.dom.Element;

/**
 * An XMLResponseMethodBase whose subclasses outside this package can create
 * ResponseWithinMultistatus objects for DAV:response elements of a multistatus.
 */
public abstract class MultistatusResponseMethodBase extends XMLResponseMethodBase {

	/**
	 * One DAV:response of a multistatus, read by slide's own implementation (href, status and
	 * properties).
	 */
	public class ResponseWithinMultistatus extends XMLResponseMethodBase.ResponseWithinMultistatus {
		public ResponseWithinMultistatus(Element element) {
			super(element);
		}
	}
}
