/*
 * Parses a WebDAV multistatus XML body into DAV:response entries keyed by their decoded href, and
 * lets callers look them up. parse rebuilds the shared static map and parser instance on each
 * call, then returns an enumeration over the map's values. Both getResponse methods read that same
 * static state, so parse must run first. Each parse replaces the map, so entries from an earlier
 * call can no longer be reached through the lookup methods.
 */
package jp.prisalio.sakurapocket.constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.prisalio.sakurapocket.synctool.util.EncodeUtil;

import org.apache.commons.codec.DecoderException;
import org.apache.webdav.lib.methods.XMLResponseMethodBase;
import org.apache.webdav.lib.util.DOMUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLResponseParser extends org.apache.webdav.lib.methods.MultistatusResponseMethodBase {

	private static Map<String,XMLResponseMethodBase.Response> responseHashtable;
	static XMLResponseParser xmlrp;

	/**
	 * Adapts an Iterator to the Enumeration interface. As an inner class it must be created
	 * through an XMLResponseParser instance, which xmlrp supplies.
	 */
	public class IteratorEnumeration implements Enumeration {

		private Iterator iterator;

		/**
		 * Leaves the iterator null, so setIterator must be called before hasMoreElements or
		 * nextElement.
		 */
		public IteratorEnumeration() {
		}

		public IteratorEnumeration(Iterator iter) {
			iterator=iter;
		}

		public Iterator getIterator(){
			return iterator;
		}

		@Override
		public boolean hasMoreElements() {
			return iterator.hasNext();
		}

		@Override
		public Object nextElement() {
			return iterator.next();
		}

		public void setIterator(Iterator aIterator){
			iterator = aIterator;
		}

	}


	private XMLResponseParser() {
	}

	public static Enumeration getResponse(String href) {
		if(href == null) return null;

		Response response = responseHashtable.get(href);
		if(response==null) {
			// A miss retries with a trailing slash, so "/docs" finds an entry stored as "/docs/".
			// Missing both gives an empty enumeration; only a null href returns null.
			if(!href.endsWith("/")) {
				if((response = responseHashtable.get(href+"/")) != null) {
					return(response.getProperties());
				}
			}
			Vector list = new Vector();
			return list.elements();
		}
		else {
			return(response.getProperties());
		}
	}


	public static Enumeration getResponse() {
		// Returns null until parse has created the map.
		if(responseHashtable == null) {
			return null;
		}

		return xmlrp.new IteratorEnumeration(responseHashtable.values().iterator());
	}

	public static Enumeration parse(String xmlAsString,int statusCodeOfResponse,boolean useResponse,boolean alwaysUseResponse) {

		// Each call builds a fresh instance to own the inner Response and enumeration objects it
		// creates.
		xmlrp = new XMLResponseParser();

		// Sorted by path, so a folder's own entry comes before its members (the download list
		// creates each folder before the files in it).
		responseHashtable = new java.util.concurrent.ConcurrentSkipListMap<String,Response>();

		// Since && binds tighter than ||, status 207 is always parsed and 200 only when either
		// flag is set. For example, 200 with both flags false parses nothing and returns an empty
		// enumeration, as does any other status.
		if(statusCodeOfResponse == 207 || (useResponse || alwaysUseResponse) && statusCodeOfResponse == 200) {
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setValidating(false);
				dbf.setNamespaceAware(true);

				// 外部エンティティを読み込まない
				try {
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
					// 未対応のパーサでは設定しない
				}
				dbf.setExpandEntityReferences(false);

				DocumentBuilder builder = dbf.newDocumentBuilder();

				Document document = builder.parse(new ByteArrayInputStream(xmlAsString.getBytes()));

				NodeList responses = null;
				if(document != null)
					responses = document.getDocumentElement().getChildNodes();

				if(responses != null) {
					int responseNumber = responses.getLength();

					for(int i = 0; i < responseNumber; i++)	{
						try {
							// Whitespace text between elements fails this cast with
							// ClassCastException, which the catch below turns into a skip.
							Element response = (Element) responses.item(i);
							String responseElementLocalName = DOMUtils.getElementLocalName(response);
							String responseElementNamespaceURI = DOMUtils.getElementNamespaceURI(response);
							if("response".equals(responseElementLocalName) && "DAV:".equals(responseElementNamespaceURI)) {
								Response resp = xmlrp.new ResponseWithinMultistatus(response);
								// The key is the decoded path. An href that fails to decode throws
								// DecoderException and that entry is skipped. A later entry with
								// the same decoded key replaces the earlier one.
								String urlTrailer = EncodeUtil.decodePath(getHref(resp));
								responseHashtable.put(urlTrailer, resp);
							} else initResponseHashtableEextendMultiStatus(responseElementLocalName, responseElementNamespaceURI, response);
						}
						catch(ClassCastException | DecoderException e){}// nop
					}
				}

			} catch (IllegalStateException
					| IOException
					| ParserConfigurationException
					| SAXException e) {
			}
		}

		// Outer parse failures are swallowed, so this may enumerate an empty map or only the
		// entries stored before the failure.
		return xmlrp.new IteratorEnumeration(responseHashtable.values().iterator());
	}

	public String getName() {
		return "XMLRESPONSEPARSER";
	}

	/**
	 * Reads the href straight from the Response; parse decodes it afterwards to form the key.
	 */
	static String getHref(Response response) {
		return response.getHref();
	}

	/**
	 * Hook for multistatus children other than DAV:response; none of them is read.
	 */
	static void initResponseHashtableEextendMultiStatus(String localName, String namespaceURI, Element element) {
	}
}
