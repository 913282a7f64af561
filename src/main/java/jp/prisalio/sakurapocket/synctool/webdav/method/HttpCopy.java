/*
 * Builds a WebDAV COPY request. The constructors chain from four arguments down to one, so the
 * source URI is set first, then the destination, the overwrite flag and the depth.
 * build(repository) must run before sending to turn those fields into the Destination, Overwrite
 * and Depth headers.
 */
package jp.prisalio.sakurapocket.synctool.webdav.method;

import com.belladati.httpclientandroidlib.client.methods.HttpEntityEnclosingRequestBase;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;

import jp.prisalio.sakurapocket.synctool.webdav.WebDavRepository;

import org.apache.webdav.lib.methods.DepthSupport;

public class HttpCopy extends HttpEntityEnclosingRequestBase
    implements DepthSupport {
public static final String METHOD_NAME = "COPY";
protected int depth = 0;
  protected String requestBody = null;
  private boolean overwrite = true;
  private String destination;
  public HttpCopy(String uri) {
    setURI( URI.create(uri) );
  }
  public HttpCopy(String uriFrom, String uriTo, boolean overwrite, int depth) {
    // The depth defaults to 0, so requests built with the two- and three-argument constructors
    // send "Depth: 0".
    this( uriFrom, uriTo, overwrite );
    this.depth = depth;
  }
  public HttpCopy(String uriFrom, String uriTo, boolean overwrite) {
    this( uriFrom, uriTo );
    this.overwrite = overwrite;
  }  
  public HttpCopy(String uriFrom, String uriTo) {
    this( uriFrom );
    this.destination = uriTo;
  }
  
  public String getMethod(){
    return METHOD_NAME;
  }
  public String getRequestXML() {
    return requestBody;
  }
  
  public void build( WebDavRepository repository )
	throws UnsupportedEncodingException, MalformedURLException
  {
    // The stored destination is resolved to an absolute form against the repository. Any encoding
    // or URL error is thrown out of build.
    super.setHeader("Destination", HttpMove.getAbsoluteDestination(repository, destination));
    
    // The header is added only for false. When overwrite is true no Overwrite header is sent,
    // which WebDAV treats as "T".
    if( !isOverwrite() )
      super.setHeader( "Overwrite", "F" );

    // Only 0 and Integer.MAX_VALUE produce a Depth header. Any other value, such as 1, sends none.
    switch(depth){
      case  0 : {
        super.setHeader( "Depth", "0" );
        break;
      }
      case Integer.MAX_VALUE:{
        super.setHeader( "Depth", "Infinity" );
        break;
      }   
    }
  }

  public boolean isOverwrite()
  {
    return overwrite;
  }
  public boolean getOverwrite()
  {
    return overwrite;
  }

  public int getDepth()
  {
    return 0;
  }

  public void setDepth(int depth)
  {
  }
}
