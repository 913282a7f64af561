package jp.prisalio.sakurapocket.synctool.webdav.method;

import com.belladati.httpclientandroidlib.client.methods.HttpEntityEnclosingRequestBase;

import java.net.URI;

/**
 * A WebDAV MKCOL request with no body; nothing in this class sets an entity.
 */
public class HttpMkcol extends HttpEntityEnclosingRequestBase {
  public static final String METHOD_NAME = "MKCOL";

  /**
   * Creates the collection identified by the URI; the request has no body.
   */
  public HttpMkcol(String uri) {
    // URI.create throws IllegalArgumentException for a string that is not a valid URI, so the path
    // must already be encoded.
    setURI( URI.create(uri) );
  }

  public String getMethod(){
    return METHOD_NAME;
  }
}
