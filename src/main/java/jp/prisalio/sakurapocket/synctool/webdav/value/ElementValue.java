package jp.prisalio.sakurapocket.synctool.webdav.value;

import org.jdom.Element;

/**
 * An XMLValue whose root is the given property element.
 */
public class ElementValue extends XMLValue {
	public ElementValue(Element element) {
		// Keeps the element itself, so later changes to it show through.
		this.rootElement = element;
	}
}
