/*
 * Implements the WebDAV library's ResponseEntity, with a nested Property implementation, in which
 * every accessor returns a fixed value: null for elements, names, strings and enumerations, and 0
 * for status codes. The nested class is an inner class, so creating one needs an enclosing
 * ParsedHttpResponseXML instance.
 */
package jp.prisalio.sakurapocket.constants;

import java.util.Enumeration;

import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.ResponseEntity;
import org.w3c.dom.Element;

public class ParsedHttpResponseXML implements ResponseEntity {

	public class  ParsedHttpResponseProperty implements Property {

		@Override
		public Element getElement() {
			return null;
		}

		@Override
		public String getLocalName() {
			return null;
		}

		@Override
		public String getName() {
			return null;
		}

		@Override
		public String getNamespaceURI() {
			return null;
		}

		@Override
		public String getOwningURL() {
			return null;
		}

		@Override
		public String getPropertyAsString() {
			return null;
		}

		@Override
		public int getStatusCode() {
			return 0;
		}

	}

	Enumeration<Property> Properties = null;

	@Override
	public Enumeration getHistories() {
		return null;
	}

	@Override
	public String getHref() {
		return null;
	}

	@Override
	public Enumeration getProperties() {
		return null;
	}

	@Override
	public int getStatusCode() {
		return 0;
	}

	@Override
	public Enumeration getWorkspaces() {
		return null;
	}



}
