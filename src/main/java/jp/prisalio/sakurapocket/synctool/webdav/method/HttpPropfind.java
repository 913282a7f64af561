package jp.prisalio.sakurapocket.synctool.webdav.method;

import com.belladati.httpclientandroidlib.client.methods.HttpEntityEnclosingRequestBase;
import com.belladati.httpclientandroidlib.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.webdav.lib.PropertyName;
import org.apache.webdav.lib.util.XMLPrinter;

public class HttpPropfind extends HttpEntityEnclosingRequestBase {
  public static final String METHOD_NAME = "PROPFIND";

  /**
   * 0 and 1 are sent as they are; any other value is sent as "infinity".
   */
  protected int depth = 0;
  /**
   * null asks for all properties (allprop).
   */
  protected Vector<PropertyName> props = null;
  protected String requestBody = null;

  /**
   * Nothing is sent with the request until build is called.
   */
  public HttpPropfind(String uri, int depth) {
    setURI( URI.create(uri) );
    this.depth = depth;
  }

  /**
   * The names may be PropertyName objects or plain Strings; a String is taken as a DAV: property
   * (WebDavManager passes "acl", "lockdiscovery" and "principal-collection-set" that way).
   */
  public HttpPropfind(String uri, int depth, Enumeration names) {
    this( uri, depth );
    this.props = new Vector<PropertyName>();
    // The enumeration is read once and used up. Null entries are skipped.
    while (names.hasMoreElements()) {
      Object name = names.nextElement();
      if (name instanceof PropertyName) {
        props.add( (PropertyName) name );
      } else if (name != null) {
        props.add( new PropertyName("DAV:", name.toString()) );
      }
    }
  }

  public String getMethod(){
    return METHOD_NAME;
  }
  public String getRequestXML() {
    return requestBody;
  }
  /**
   * The request never sees its response, so this is always null; callers read the body of the
   * response they got from the client.
   */
  public String getResponseXML(){
    return null;
  }
  /**
   * Always null, for the same reason as getResponseXML; WebDavManager parses responses through
   * XMLResponseParser.
   */
  public Enumeration getResponses()
  {
    return null;
  }

  public void build() throws UnsupportedEncodingException {
    // A Content-Type set by the caller before build is kept.
    if( !containsHeader("Content-Type") )
      super.setHeader( "Content-Type", "text/xml; charset=utf-8" );

    switch(depth){
      case  0 : {
        super.setHeader( "Depth", "0" );
        break;
      }
      case  1 : {
        super.setHeader( "Depth", "1" );
        break;
      }
      // Negative depths land here too and are sent as "infinity".
      default : {
        super.setHeader( "Depth", "infinity" );
        break;
      }
    }

    // The body is built from props at this moment, so changes made after build are not sent.
    requestBody = generateRequestBody();
    // The body is encoded as UTF-8, matching the charset given in the Content-Type header.
    setEntity( new StringEntity(requestBody, "UTF-8") );
  }

  protected String generateRequestBody() {
    XMLPrinter xmlPrinter = new XMLPrinter();
    xmlPrinter.writeXMLHeader();
    xmlPrinter.writeElement( "D", "DAV:", "propfind", XMLPrinter.OPENING );
    // An empty names enumeration gives an empty prop element, not allprop.
    if( props == null ) {
      xmlPrinter.writeElement( "D", "allprop", XMLPrinter.NO_CONTENT );
    } else {
      xmlPrinter.writeElement( "D", "prop", XMLPrinter.OPENING );
      for (PropertyName name : props) {
        writePropertyName( xmlPrinter, name );
      }
      xmlPrinter.writeElement( "D", "prop", XMLPrinter.CLOSING );
    }
    xmlPrinter.writeElement( "D", "propfind", XMLPrinter.CLOSING );
    return xmlPrinter.toString();
  }

  /**
   * DAV: names use the D prefix; any other namespace is declared on the element itself as Z.
   */
  static void writePropertyName( XMLPrinter xmlPrinter, PropertyName name ) {
    if( "DAV:".equals(name.getNamespaceURI()) ) {
      xmlPrinter.writeElement( "D", name.getLocalName(), XMLPrinter.NO_CONTENT );
    } else {
      // Each element declares Z for itself, so names from different namespaces can all use the
      // same prefix.
      xmlPrinter.writeElement( "Z", name.getNamespaceURI(), name.getLocalName(), XMLPrinter.NO_CONTENT );
    }
  }
}
