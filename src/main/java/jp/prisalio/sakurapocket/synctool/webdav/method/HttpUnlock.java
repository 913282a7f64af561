package jp.prisalio.sakurapocket.synctool.webdav.method;

import com.belladati.httpclientandroidlib.client.methods.HttpEntityEnclosingRequestBase;

import java.net.URI;

public class HttpUnlock extends HttpEntityEnclosingRequestBase {
  public static final String METHOD_NAME = "UNLOCK";

  public HttpUnlock(String uri) {
    setURI( URI.create(uri) );
  }

  public String getMethod(){
    return METHOD_NAME;
  }

  /**
   * Sends the token as "Lock-Token: <token>", adding the angle brackets unless the token already
   * has them. A null token sends no Lock-Token header.
   */
  public void setLockToken( String lockToken ) {
    if( lockToken == null ) {
      // Clears a token left by an earlier call.
      removeHeaders( "Lock-Token" );
      return;
    }
    // Only a leading "<" is checked. A token that starts with it is sent unchanged.
    if( !lockToken.startsWith("<") )
      lockToken = "<" + lockToken + ">";
    super.setHeader( "Lock-Token", lockToken );
  }
}
