package jp.prisalio.sakurapocket.synctool.webdav.value;

import org.jdom.Element;

/**
 * A property value held as XML.
 */
public class XMLValue {
	/**
	 * Null unless a subclass sets it, so getRootElement may return null.
	 */
	protected Element rootElement = null;

	public Element getRootElement() {
		return rootElement;
	}
}
