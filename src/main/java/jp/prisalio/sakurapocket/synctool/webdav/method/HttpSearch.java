/*
 * Sends a ready-made DASL query as a SEARCH request. The constructor only stores the URI and
 * query, so build must be called before sending. build keeps any Content-Type the caller already
 * set and attaches the query as UTF-8 text/xml.
 */
package jp.prisalio.sakurapocket.synctool.webdav.method;

import com.belladati.httpclientandroidlib.client.methods.HttpEntityEnclosingRequestBase;
import com.belladati.httpclientandroidlib.entity.ContentType;
import com.belladati.httpclientandroidlib.entity.StringEntity;

import java.net.URI;

public class HttpSearch extends HttpEntityEnclosingRequestBase {
  public static final String METHOD_NAME = "SEARCH";
  protected String requestBody = null;

  /**
   * The query is the complete searchrequest XML (SearchRequest.asString()).
   */
  public HttpSearch(String uri, String query) {
    setURI( URI.create(uri) );
    this.requestBody = query;
  }

  public String getMethod(){
    return METHOD_NAME;
  }
  public String getRequestXML() {
    return requestBody;
  }

  public void build() {
    if( !containsHeader("Content-Type") )
      super.setHeader( "Content-Type", "text/xml; charset=utf-8" );
    setEntity( new StringEntity(requestBody, ContentType.create("text/xml", "UTF-8")) );
  }
}
