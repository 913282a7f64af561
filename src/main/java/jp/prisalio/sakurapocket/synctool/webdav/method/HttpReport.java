/*
 * Builds a DAV:version-tree REPORT request. Each constructor stores the URI, depth and optional
 * property list, then calls build, which sets the Content-Type and Depth headers and attaches the
 * generated XML as a UTF-8 entity. The headers and body are fixed at construction, so changing
 * depth or props afterwards does not change what is sent.
 */
package jp.prisalio.sakurapocket.synctool.webdav.method;

import com.belladati.httpclientandroidlib.client.methods.HttpEntityEnclosingRequestBase;
import com.belladati.httpclientandroidlib.entity.ContentType;
import com.belladati.httpclientandroidlib.entity.StringEntity;

import java.net.URI;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.webdav.lib.PropertyName;
import org.apache.webdav.lib.util.XMLPrinter;

/**
 * A DAV:version-tree REPORT. WebDavManager sends it without calling a build method, so the
 * constructors set the headers and the body.
 */
public class HttpReport extends HttpEntityEnclosingRequestBase {
  public static final String METHOD_NAME = "REPORT";

  /**
   * 0 and 1 are sent as they are; any other value, such as 2 or -1, is sent as "infinity".
   */
  protected int depth = 0;
  /**
   * null asks for all properties (allprop).
   */
  protected Vector<PropertyName> props = null;
  protected String requestBody = null;

  public HttpReport(String uri, int depth) {
    setURI( URI.create(uri) );
    this.depth = depth;
    build();
  }

  /**
   * The names may be PropertyName objects or plain Strings (DAV: properties).
   */
  public HttpReport(String uri, int depth, Enumeration names) {
    setURI( URI.create(uri) );
    this.depth = depth;
    this.props = new Vector<PropertyName>();
    // Null elements are skipped. An empty enumeration still gives an empty prop element, not
    // allprop.
    while (names.hasMoreElements()) {
      Object name = names.nextElement();
      if (name instanceof PropertyName) {
        props.add( (PropertyName) name );
      } else if (name != null) {
        props.add( new PropertyName("DAV:", name.toString()) );
      }
    }
    // Runs after props is filled, so the body lists every collected name.
    build();
  }

  public String getMethod(){
    return METHOD_NAME;
  }

  private void build() {
    // Set unconditionally, so any Content-Type set earlier is overwritten.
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
      default : {
        super.setHeader( "Depth", "infinity" );
        break;
      }
    }
    requestBody = generateRequestBody();
    setEntity( new StringEntity(requestBody, ContentType.create("text/xml", "UTF-8")) );
  }

  protected String generateRequestBody() {
    XMLPrinter xmlPrinter = new XMLPrinter();
    xmlPrinter.writeXMLHeader();
    xmlPrinter.writeElement( "D", "DAV:", "version-tree", XMLPrinter.OPENING );
    if( props == null ) {
      xmlPrinter.writeElement( "D", "allprop", XMLPrinter.NO_CONTENT );
    } else {
      xmlPrinter.writeElement( "D", "prop", XMLPrinter.OPENING );
      for (PropertyName name : props) {
        // DAV: names get the D prefix; any other namespace is declared as Z on the element.
        HttpPropfind.writePropertyName( xmlPrinter, name );
      }
      xmlPrinter.writeElement( "D", "prop", XMLPrinter.CLOSING );
    }
    xmlPrinter.writeElement( "D", "version-tree", XMLPrinter.CLOSING );
    return xmlPrinter.toString();
  }
}
