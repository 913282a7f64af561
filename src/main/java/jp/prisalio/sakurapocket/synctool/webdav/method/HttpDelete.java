/*
 * Issues a WebDAV DELETE for the single URI given to the constructor. build() adds no headers and
 * no body, so the request goes out as the client base class sends it.
 */
package jp.prisalio.sakurapocket.synctool.webdav.method;

import com.belladati.httpclientandroidlib.client.methods.HttpEntityEnclosingRequestBase;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Vector;

import org.apache.webdav.lib.Property;

public class HttpDelete extends HttpEntityEnclosingRequestBase{
	public static final String METHOD_NAME = "DELETE";

	protected Vector<Property> props = null;
	protected String requestBody = null;
	
	/**
		Deletes a resource identified by a specified URI.
	*/
	public HttpDelete(String uri) {
		// URI.create throws IllegalArgumentException if the string does not parse, so callers must
		// pass an already-encoded URI.
		setURI( URI.create(uri) );
	}
	
	/**
	* Returns "DELETE".
	*/
	public String getMethod(){
		return METHOD_NAME;
	}

	public String getRequestXML() {
		return requestBody;
	}
	public void build() throws UnsupportedEncodingException {
	}

}
