/*
 * Builds a WebDAV ACL request. Callers add ACEs with addAce and then call build, which writes them
 * as XML into the request body. getRequestXML returns null until build has run. ACEs added after
 * build are not sent unless build is called again.
 */
package jp.prisalio.sakurapocket.synctool.webdav.method;

import com.belladati.httpclientandroidlib.client.methods.HttpEntityEnclosingRequestBase;
import com.belladati.httpclientandroidlib.entity.ContentType;
import com.belladati.httpclientandroidlib.entity.StringEntity;

import java.net.URI;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.webdav.lib.Ace;
import org.apache.webdav.lib.Privilege;
import org.apache.webdav.lib.PropertyName;
import org.apache.webdav.lib.util.XMLPrinter;

public class HttpAcl extends HttpEntityEnclosingRequestBase {
  public static final String METHOD_NAME = "ACL";
  protected String requestBody = null;
  /**
   * ACEs are written in the order they were added.
   */
  protected Vector<Ace> aces = new Vector<Ace>();

  public HttpAcl(String uri) {
    setURI( URI.create(uri) );
  }

  public String getMethod(){
    return METHOD_NAME;
  }
  public String getRequestXML() {
    return requestBody;
  }

  public void addAce( Ace ace ) {
    aces.addElement( ace );
  }

  public void build() {
    // A Content-Type the caller already set is kept as the header, but the entity always carries
    // text/xml in UTF-8.
    if( !containsHeader("Content-Type") )
      super.setHeader( "Content-Type", "text/xml; charset=utf-8" );
    requestBody = generateRequestBody();
    setEntity( new StringEntity(requestBody, ContentType.create("text/xml", "UTF-8")) );
  }

  // Protected and inherited ACEs are not the client's to set, so they are left out of the body.
  protected String generateRequestBody() {
    XMLPrinter xmlPrinter = new XMLPrinter();
    xmlPrinter.writeXMLHeader();
    xmlPrinter.writeElement( "D", "DAV:", "acl", XMLPrinter.OPENING );
    for (Ace ace : aces) {
      if( ace.isInherited() || ace.isProtected() ) {
        continue;
      }
      xmlPrinter.writeElement( "D", "ace", XMLPrinter.OPENING );

      xmlPrinter.writeElement( "D", "principal", XMLPrinter.OPENING );
      String principal = ace.getPrincipal();
      // These well-known principals become empty elements, e.g. "all" becomes <D:all/>.
      if( "all".equals(principal) || "authenticated".equals(principal)
          || "unauthenticated".equals(principal) || "self".equals(principal) ) {
        xmlPrinter.writeElement( "D", principal, XMLPrinter.NO_CONTENT );
      } else if( "property".equals(principal) ) {
        // A "property" principal names a property, written inside D:property, and it may be empty
        // when the ACE has none.
        xmlPrinter.writeElement( "D", "property", XMLPrinter.OPENING );
        PropertyName property = ace.getProperty();
        if( property != null ) {
          HttpPropfind.writePropertyName( xmlPrinter, property );
        }
        xmlPrinter.writeElement( "D", "property", XMLPrinter.CLOSING );
      } else {
        // Any other principal is taken as a URL and written as escaped href text.
        xmlPrinter.writeElement( "D", "href", XMLPrinter.OPENING );
        xmlPrinter.writeText( escape(principal) );
        xmlPrinter.writeElement( "D", "href", XMLPrinter.CLOSING );
      }
      xmlPrinter.writeElement( "D", "principal", XMLPrinter.CLOSING );

      // A negative ACE lists its privileges under deny. All others use grant.
      String grantOrDeny = ace.isNegative() ? "deny" : "grant";
      xmlPrinter.writeElement( "D", grantOrDeny, XMLPrinter.OPENING );
      for (Enumeration e = ace.enumeratePrivileges(); e.hasMoreElements();) {
        Privilege privilege = (Privilege) e.nextElement();
        xmlPrinter.writeElement( "D", "privilege", XMLPrinter.OPENING );
        // Privileges in the DAV: namespace use the D prefix. Others are written with prefix Z and
        // their own namespace.
        if( "DAV:".equals(privilege.getNamespace()) ) {
          xmlPrinter.writeElement( "D", privilege.getName(), XMLPrinter.NO_CONTENT );
        } else {
          xmlPrinter.writeElement( "Z", privilege.getNamespace(), privilege.getName(), XMLPrinter.NO_CONTENT );
        }
        xmlPrinter.writeElement( "D", "privilege", XMLPrinter.CLOSING );
      }
      xmlPrinter.writeElement( "D", grantOrDeny, XMLPrinter.CLOSING );

      xmlPrinter.writeElement( "D", "ace", XMLPrinter.CLOSING );
    }
    xmlPrinter.writeElement( "D", "acl", XMLPrinter.CLOSING );
    return xmlPrinter.toString();
  }

  private static String escape( String text ) {
    // "&" is replaced first so the entities added next are not escaped again. For example, "a<b&c"
    // becomes "a&lt;b&amp;c".
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
