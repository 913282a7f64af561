package jp.prisalio.sakurapocket.synctool.webdav.method;

import com.belladati.httpclientandroidlib.client.methods.HttpEntityEnclosingRequestBase;
import com.belladati.httpclientandroidlib.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Vector;

import org.apache.webdav.lib.util.XMLPrinter;

public class HttpPropPatch extends HttpEntityEnclosingRequestBase {
  public static final String METHOD_NAME = "PROPPATCH";

  /**
   * Stays null until build runs.
   */
  protected String requestBody = null;
  /**
   * Set and remove operations in the order they were added.
   */
  protected Vector<String[]> operations = new Vector<String[]>();

  public HttpPropPatch(String uri) {
    setURI( URI.create(uri) );
  }

  public String getMethod(){
    return METHOD_NAME;
  }
  public String getRequestXML() {
    return requestBody;
  }
  /**
   * The request never sees its response, so this is always null.
   */
  public String getResponseXML(){
    return null;
  }

  /**
   * The value is written into the body as it is, unescaped, so it may carry a CDATA section.
   */
  public void addPropertyToSet( String name, String value, String prefix, String namespace ) {
    operations.add( new String[] { "set", name, value, prefix, namespace } );
  }

  public void addPropertyToRemove( String name, String prefix, String namespace ) {
    operations.add( new String[] { "remove", name, null, prefix, namespace } );
  }

  /**
   * Call after all operations are added. Operations added later are not in the body until build
   * runs again.
   */
  public void build() throws UnsupportedEncodingException {
    // A Content-Type set by the caller before build is kept.
    if( !containsHeader("Content-Type") )
      super.setHeader( "Content-Type", "text/xml; charset=utf-8" );

    requestBody = generateRequestBody();
    // StringEntity uses its default charset (ISO-8859-1) here: callers that send
    // non-ASCII text pass its UTF-8 bytes as ISO-8859-1 chars, so the wire bytes are UTF-8.
    setEntity( new StringEntity(requestBody) );
  }

  // Consecutive operations of the same kind share one set or remove element, so the order of
  // the operations is kept.
  protected String generateRequestBody() {
    XMLPrinter xmlPrinter = new XMLPrinter();
    xmlPrinter.writeXMLHeader();
    xmlPrinter.writeElement( "D", "DAV:", "propertyupdate", XMLPrinter.OPENING );
    String open = null;
    for (String[] op : operations) {
      // A change of kind closes the open prop and set/remove pair before opening a new one. For
      // example, set, set, remove gives one set holding two props, then one remove.
      if( !op[0].equals(open) ) {
        if( open != null ) {
          xmlPrinter.writeElement( "D", "prop", XMLPrinter.CLOSING );
          xmlPrinter.writeElement( "D", open, XMLPrinter.CLOSING );
        }
        open = op[0];
        xmlPrinter.writeElement( "D", open, XMLPrinter.OPENING );
        xmlPrinter.writeElement( "D", "prop", XMLPrinter.OPENING );
      }
      String prefix = op[3];
      String namespace = op[4];
      // DAV: properties reuse the D prefix declared on propertyupdate instead of declaring the
      // namespace again.
      if( "DAV:".equals(namespace) ) {
        prefix = "D";
        namespace = null;
      }
      // A null value writes an empty element. That is how a remove names its property, and a set
      // with a null value looks the same.
      if( op[2] == null ) {
        xmlPrinter.writeElement( prefix, namespace, op[1], XMLPrinter.NO_CONTENT );
      } else {
        xmlPrinter.writeProperty( prefix, namespace, op[1], op[2] );
      }
    }
    // With no operations, propertyupdate is sent with no set or remove inside.
    if( open != null ) {
      xmlPrinter.writeElement( "D", "prop", XMLPrinter.CLOSING );
      xmlPrinter.writeElement( "D", open, XMLPrinter.CLOSING );
    }
    xmlPrinter.writeElement( "D", "propertyupdate", XMLPrinter.CLOSING );
    return xmlPrinter.toString();
  }
}
