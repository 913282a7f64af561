/*
 * Builds a WebDAV LOCK request. build() sets the Content-Type, Depth and Timeout headers, writes
 * the lockinfo XML body from the scope, transaction, timeout and owner fields, and attaches it as
 * UTF-8. build() must run before sending, and getRequestXML returns null until it has.
 */
package jp.prisalio.sakurapocket.synctool.webdav.method;

import com.belladati.httpclientandroidlib.client.methods.HttpEntityEnclosingRequestBase;
import com.belladati.httpclientandroidlib.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.webdav.lib.Ace;
import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.methods.DepthSupport;
import org.apache.webdav.lib.util.XMLPrinter;

public class HttpLock extends HttpEntityEnclosingRequestBase
  implements DepthSupport {
  protected int depth = 0;
  public static final int BY_NAME = 0;
  public static final int ALL = 1;
  public static final int NAMES = 2;
  public static final short SCOPE_EXCLUSIVE = 0;
  public static final short SCOPE_SHARED = 1;
  public static final int TIMEOUT_INFINITY = Integer.MAX_VALUE;

  public static final String METHOD_NAME = "LOCK";

  private String owner = null;
  private short scope = HttpLock.SCOPE_EXCLUSIVE;
  private boolean typeTransaction = false;
  private int timeout = HttpLock.TIMEOUT_INFINITY;
  protected int type = HttpLock.ALL;
  protected Vector<Property> props = null;
  protected String requestBody = null;
  protected Vector aces = new Vector();
  
  /**
   * Unlike the two-argument constructor, this one replaces the default type ALL with BY_NAME. Its
   * depth stays at 0.
   */
  public HttpLock(String uri) {
    setURI( URI.create(uri) );
	setType( HttpLock.BY_NAME );
  }
  public HttpLock(String uri, int depth) {
    setURI( URI.create(uri) );
    this.depth = depth;
  }  
  public void setType( int type ) {
	this.type = type;
  }
  public int getType() {
	return type;
  }
  public String getMethod(){
    return METHOD_NAME;
  }
  public String getRequestXML() {
    return requestBody;
  }
  public void build() throws UnsupportedEncodingException {

    // A Content-Type the caller set beforehand is kept as it is.
    if( !containsHeader("Content-Type") )
      super.setHeader( "Content-Type", "text/xml; charset=utf-8" );

    // Depth 0 sends "0" and Integer.MAX_VALUE sends "infinity". Any other depth sends no Depth
    // header.
    switch(depth){
      case  0 : {
        super.setHeader( "Depth", "0" );
        break;
      }
      case Integer.MAX_VALUE:{
        super.setHeader( "Depth", "infinity" );
        break;
      }   
    }   
	// TIMEOUT_INFINITY equals Integer.MAX_VALUE, so the default gives "Infinite,
	// Second-2147483647". A timeout of 600 would give "Second-600". Nothing in this class assigns
	// timeout after its declaration.
	if( timeout==HttpLock.TIMEOUT_INFINITY ) {
	   super.setHeader( "Timeout", "Infinite, " + "Second-" + Integer.MAX_VALUE );
	} else {
	   super.setHeader( "Timeout", "Second-" + timeout );
	}
	  
	// The body is stored before it is attached, so getRequestXML returns exactly the text that is
	// sent.
	requestBody = generateRequestBody();
	// StringEntity here encodes with utf-8, the charset named in the default header.
	setEntity( new StringEntity(requestBody, "UTF-8") );
  }
  // element type: 0 = opening, 1 = closing, 2 = empty element
  protected String generateRequestBody() {
    // The "DAV:" namespace is declared once, on the lockinfo root. Every child element reuses the
    // DAV prefix, and the closing and empty elements depend on that declaration.
    XMLPrinter xmlPrinter = new XMLPrinter();
	xmlPrinter.writeXMLHeader();
    xmlPrinter.writeElement("DAV", "DAV:", "lockinfo", 0 );

	xmlPrinter.writeElement( "DAV", "lockscope", 0 );
	if( scope == HttpLock.SCOPE_EXCLUSIVE ) {
		xmlPrinter.writeElement( "DAV", "exclusive", 2 );
	}else {
		xmlPrinter.writeElement( "DAV", "shared", 2 );
	}
	xmlPrinter.writeElement( "DAV", "lockscope", 1 );

	xmlPrinter.writeElement("DAV", "locktype", 0 );
	// A true typeTransaction writes a transaction lock type; otherwise the lock type is write.
	if( typeTransaction ) {
		xmlPrinter.writeElement( "DAV", "transaction", 2 );
	}else {
		xmlPrinter.writeElement( "DAV", "write", 2 );
	}
	xmlPrinter.writeElement("DAV", "locktype", 1 );

	// The owner text comes from setOwner, which must therefore be called before build for it to
	// appear in the body.
	xmlPrinter.writeElement( "DAV", "owner", 0 );
	xmlPrinter.writeText( this.owner );
	xmlPrinter.writeElement( "DAV", "owner", 1 );
	  
    xmlPrinter.writeElement("DAV", "lockinfo", 1 );
    return xmlPrinter.toString();
  }

  public void addAce( Ace ace ) {
	aces.addElement( ace );
  }

  public Enumeration getResponseProperties( String href ) {
    return null;
  }

  /**
   * This only stores the value. It reaches the request the next time build() regenerates the body.
   */
  public void setOwner( String owner ) {
	this.owner = owner;
  }

  public int getDepth()
  {
    return 0;
  }

  public void setDepth(int depth)
  {
  }
  
  public String getResponseXML(){
	  return null;
  }
  
  public Enumeration getResponses()
  {
    return null;
  }
}
