package jp.prisalio.sakurapocket.synctool.webdav.method;

import com.belladati.httpclientandroidlib.client.methods.HttpEntityEnclosingRequestBase;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import jp.prisalio.sakurapocket.synctool.webdav.WebDavRepository;

public class HttpMove extends HttpEntityEnclosingRequestBase {
  public static final String METHOD_NAME = "MOVE";
  protected String requestBody = null;
  private String destination;

  public HttpMove(String uri) {
    setURI( URI.create(uri) );
  }
  /**
   * The Overwrite header is left to the caller; build sets only Destination.
   */
  public HttpMove(String uriFrom, String uriTo) {
    this( uriFrom );
    this.destination = uriTo;
  }

  public String getMethod(){
    return METHOD_NAME;
  }
  public String getRequestXML() {
    return requestBody;
  }

  /**
   * Must be called before the request is sent. Without it, no Destination header goes out.
   */
  public void build( WebDavRepository repository )
	throws UnsupportedEncodingException, MalformedURLException
  {
    // WebDAV expects Destination to be an absolute URL, so a bare path is resolved against the
    // repository's host first.
    super.setHeader("Destination", getAbsoluteDestination(repository, destination));
  }

  /**
   * Resolves an (already encoded) destination path against the repository's scheme, host and
   * port; for example "/alice/a%20b" gives "http://host:8080/alice/a%20b". A full URL is kept.
   */
  public static String getAbsoluteDestination( WebDavRepository repository, String destination )
	throws MalformedURLException
  {
    URL base = new URL( repository.getHttpHost().toURI() );
    // If the destination has its own scheme, it replaces the base when resolved, which is why a
    // full URL comes back as given.
    return new URL( base, destination ).toString();
  }
}
