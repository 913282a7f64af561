package jp.prisalio.sakurapocket.synctool.webdav;

import com.belladati.httpclientandroidlib.Header;
import com.belladati.httpclientandroidlib.HeaderIterator;
import com.belladati.httpclientandroidlib.HttpEntity;
import com.belladati.httpclientandroidlib.HttpResponse;
import com.belladati.httpclientandroidlib.ParseException;
import com.belladati.httpclientandroidlib.client.ClientProtocolException;
import com.belladati.httpclientandroidlib.client.methods.CloseableHttpResponse;
import com.belladati.httpclientandroidlib.client.methods.HttpGet;
import com.belladati.httpclientandroidlib.client.methods.HttpHead;
import com.belladati.httpclientandroidlib.client.methods.HttpOptions;
import com.belladati.httpclientandroidlib.client.methods.HttpPut;
import com.belladati.httpclientandroidlib.entity.InputStreamEntity;
import com.belladati.httpclientandroidlib.message.AbstractHttpMessage;
import com.belladati.httpclientandroidlib.util.EntityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import jp.prisalio.sakurapocket.constants.XMLResponseParser;
import jp.prisalio.sakurapocket.synctool.filedownload.FileDownLoadProcessor;
import jp.prisalio.sakurapocket.synctool.util.EncodeUtil;
import jp.prisalio.sakurapocket.synctool.util.StringUtil;
import jp.prisalio.sakurapocket.synctool.webdav.constants.HeaderConstants;
import jp.prisalio.sakurapocket.synctool.webdav.constants.NameSpaceConstants;
import jp.prisalio.sakurapocket.synctool.webdav.constants.PropBaseConstants;
import jp.prisalio.sakurapocket.synctool.webdav.constants.PropFileConstants;
import jp.prisalio.sakurapocket.synctool.webdav.exception.CopyException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.DeleteException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.HttpClientException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.MethodException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.MkcolException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.MoveException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.PropfindException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.ProppatchException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.PutCanceledException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.PutException;
import jp.prisalio.sakurapocket.synctool.webdav.method.HttpAcl;
import jp.prisalio.sakurapocket.synctool.webdav.method.HttpCopy;
import jp.prisalio.sakurapocket.synctool.webdav.method.HttpDelete;
import jp.prisalio.sakurapocket.synctool.webdav.method.HttpLock;
import jp.prisalio.sakurapocket.synctool.webdav.method.HttpMkcol;
import jp.prisalio.sakurapocket.synctool.webdav.method.HttpMove;
import jp.prisalio.sakurapocket.synctool.webdav.method.HttpPropPatch;
import jp.prisalio.sakurapocket.synctool.webdav.method.HttpPropfind;
import jp.prisalio.sakurapocket.synctool.webdav.method.HttpReport;
import jp.prisalio.sakurapocket.synctool.webdav.method.HttpSearch;
import jp.prisalio.sakurapocket.synctool.webdav.method.HttpUnlock;
import jp.prisalio.sakurapocket.synctool.webdav.util.FirstBufferdInputStream;
import jp.prisalio.sakurapocket.synctool.webdav.util.PropertySet;
import jp.prisalio.sakurapocket.synctool.webdav.value.ElementValue;
import jp.prisalio.sakurapocket.synctool.webdav.value.XMLValue;

import org.apache.commons.codec.DecoderException;
import org.apache.log4j.Logger;
import org.apache.webdav.lib.Ace;
import org.apache.webdav.lib.Lock;
import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.PropertyName;
import org.apache.webdav.lib.ResponseEntity;
import org.apache.webdav.lib.properties.AclProperty;
import org.apache.webdav.lib.properties.LockDiscoveryProperty;
import org.apache.webdav.lib.properties.PrincipalCollectionSetProperty;
import org.apache.webdav.lib.search.SearchException;
import org.apache.webdav.lib.search.SearchRequest;
import org.apache.webdav.lib.search.result.SearchResult;
import org.jdom.Element;
import org.jdom.input.DOMBuilder;

/**
 * Abstract and built only through the repository constructor; every method dereferences repository
 * for the client, host, domain, Referer and language, so a manager without one cannot issue any
 * request.
 */
public abstract class WebDavManager
  implements NameSpaceConstants, PropBaseConstants, PropFileConstants, HeaderConstants
{
  /**
   * One logger shared by all instances; transport errors are logged here before being wrapped.
   */
  private static Logger logger = Logger.getLogger(WebDavManager.class);
  /**
   * Headers added to every request by the private setDefaultHeader(AbstractHttpMessage); key names
   * come from toString and values are cast to String, so any non-String value fails at request
   * time. A header the request already carries is never replaced, so these only fill gaps.
   */
  HashMap defaultHeader = new HashMap();
  /**
   * Source of the HTTP client, host, domain prefix, Referer, login id, language and settings read
   * on every call.
   */
  protected WebDavRepository repository = null;

  /**
   * Blocks construction without a repository argument.
   */
  @SuppressWarnings("unused")
private WebDavManager()
  {
  }

  @SuppressWarnings("unused")
protected WebDavManager(WebDavRepository repository)
  {
    this.repository = repository;
  }
  
  /**
   * Replaces the whole default-header map with the caller's object, not a copy, so later changes
   * to that map affect later requests; passing null turns default headers off, because the private
   * setDefaultHeader skips a null map.
   */
  public void setDefaultHeader(HashMap v){
	  defaultHeader = v;
  }
  
  /**
   * Gives release() a last chance to run when the instance is collected; release() is empty here
   * and may be overridden.
   */
  protected void finalize() throws Throwable
  {
    release();
    super.finalize();
  }

  /**
   * Answers whether a resource exists by sending a depth-0 PROPFIND and reading only the status:
   * 207 means present, 404 means absent, and any other status is raised as an exception instead of
   * being read as false.
   */
  public boolean existsPath(String path)
    throws PropfindException, HttpClientException, MethodException
  {
	    String ref = this.repository.getRef();
	    Vector names = new Vector();
	    // Asks for a single small property so the multi-status body stays short; its value is
	    // never read.
	    names.add(new PropertyName("DAV:", "displayname"));
	    
	    HttpResponse response = null;
	    int statusCode = -1;
	    try {
	      HttpPropfind propfind = null;
	      
	      // Depth 0 limits the answer to the resource itself, so a large collection does not
	      // return its members.
	      propfind = new HttpPropfind(normalizeUrl(path), 0, names.elements());	     	      
	      propfind.setHeader("Referer", ref);
	      this.setDefaultHeader(propfind);
	      propfind.build();
	      response = this.repository.getHttpClient().execute(repository.getHttpHost(), propfind);
	      
	      statusCode = response.getStatusLine().getStatusCode();
	      // Closing the content stream before returning drops the body unread; the finally block
	      // still runs afterwards and consumes what is left.
	      if (statusCode == 207) {
	    	response.getEntity().getContent().close();	
	        return true;
	      }
	      if (statusCode == 404) {
	        response.getEntity().getContent().close();	
	        return false;
	      }
	      
	      PropfindException propfindException;
	      // Both bodies are read fully here only to attach them to the exception; after this the
	      // response stream is exhausted.
	      String reqXML = getEntityXML(propfind.getEntity());
	      String resXML = getEntityXML(response.getEntity());
	      String[] param = new String[1];
	      param[0] = path;
	      // The path is the single message parameter; an empty message means the specific
	      // exception has no text for this status, so the code falls back to a MethodException.
	      propfindException = new PropfindException(this.repository.getLang(), statusCode, param);
	      if (!propfindException.getMessage().equals("")) {
	        propfindException.setRequestXML(reqXML);
	        propfindException.setResponseXML(resXML);
	        propfindException.logging();
	        throw propfindException; 
	      }
	      
	      MethodException methodException = 
	    		  new MethodException(this.repository.getLang(), statusCode, param);
	      if (methodException.getMessage().equals("")) {
	        methodException = new MethodException(this.repository.getLang(), statusCode, param);
	      }
	      methodException.setRequestXML(reqXML);
	      methodException.setResponseXML(resXML);
	      methodException.logging();
	      throw methodException;
	          
	    } catch (ClientProtocolException e) {
		    logger.error(e, e);
		    throw new HttpClientException(this.repository.getLang(), 0, e);
		} catch (IOException e) {
			logger.error(e, e);
			throw new HttpClientException(this.repository.getLang(), 2, e);
		} catch (MethodException e) {
		      throw e;
		} catch (Throwable t) {
		      // statusCode is still -1 here when the failure happened before a response arrived.
		      throw new HttpClientException(this.repository.getLang(), statusCode, t);
		} finally {
		      // Consuming the entity releases the connection back to the client's pool even after
		      // an early return or a throw.
		      if ((response != null) && (response.getEntity() != null)) {
		        try {
		        	response.getEntity().consumeContent();
		        } catch (IOException e) {
		          e.printStackTrace();
		        }
		      }
		}
		  
	}

  /**
   * Returns true only when a depth-0 PROPFIND on resourcetype answers 207 and the first property
   * returned has local name resourcetype with the string value COLLECTION; a 207 with any other
   * first property gives false.
   */
  public boolean isCollection(String path)
    throws PropfindException, HttpClientException, MethodException
  {
	    String ref = this.repository.getRef();
	    Vector names = new Vector();
	    // Requesting resourcetype alone keeps the check to the one property being compared below.
	    names.add(new PropertyName("DAV:", "resourcetype"));

	    HttpResponse response = null;
	    int statusCode = -1;
	    try {
	      HttpPropfind propfind = null;

	      propfind = new HttpPropfind(normalizeUrl(path), 0, names.elements());

	      propfind.setHeader("Referer", ref);
	      setDefaultHeader(propfind);
	      propfind.build();
	      response = repository.getHttpClient().execute(repository.getHttpHost(), propfind);

	      statusCode = response.getStatusLine().getStatusCode();
	      if (statusCode == 207) {
	        // parse stores its result in the static parser, and getResponse then reads it back
	        // filtered by the raw path, so the two calls must stay together and in this order.
	        XMLResponseParser.parse(getEntityXML(response.getEntity()),
	        		statusCode, true, false);
	        Enumeration it = XMLResponseParser.getResponse(path);

	        // Only the first element is inspected; an empty enumeration falls through to false.
	        if (it.hasMoreElements()) {
	          Property e = (Property)it.nextElement();
	          if ((e.getLocalName().equals("resourcetype")) && 
	            ("COLLECTION".equals(e.getPropertyAsString()))) {
	            return true;
	          }

	        }

	        return false;
	      }
	      
	      // Unlike existsPath, the XML for the exception comes from the method object rather than
	      // from the entities.
	      String reqXML = propfind.getRequestXML();
	      String resXML = propfind.getResponseXML();
	      String[] param = new String[1];
	      param[0] = path;
	      PropfindException propfindException = new PropfindException(this.repository.getLang(), statusCode, param);
	      if (!propfindException.getMessage().equals("")) {
	        propfindException.setRequestXML(reqXML);
	        propfindException.setResponseXML(resXML);
	        propfindException.logging();
	        throw propfindException;
	      }

	      MethodException methodException = new MethodException(this.repository.getLang(), statusCode, param);
	      if (methodException.getMessage().equals("")) {
	        methodException = new MethodException(this.repository.getLang(), statusCode, param);
	      }
	      methodException.setRequestXML(reqXML);
	      methodException.setResponseXML(resXML);
	      methodException.logging();
	      throw methodException;
	    }
	    catch (ClientProtocolException e) {
	      logger.error(e, e);
	      throw new HttpClientException(this.repository.getLang(), 0, e);
	    } catch (IOException e) {
	      logger.error(e, e);
	      throw new HttpClientException(this.repository.getLang(), 2, e);
	    } catch (Throwable t) {
	    	throw new HttpClientException(this.repository.getLang(), statusCode, t);
	    } finally {
	      if ((response != null) && (response.getEntity() != null)) {
	        try {
	        	response.getEntity().consumeContent();
	        } catch (IOException e) {
	          e.printStackTrace();
	        }
	      }
	    }

	  }

  /**
   * Writes the folder type into the server-specific namespace through setProperty; a null type is
   * sent as an empty string rather than removing the property.
   */
  public void changeFolderType(String path, String folderType)
		  throws ProppatchException, MethodException, HttpClientException
	  {
	    if (folderType != null)
	      setProperty(path, "http://www.northgrid.co.jp/proself/", "foldertype", folderType);
	    else
	      setProperty(path, "http://www.northgrid.co.jp/proself/", "foldertype", "");
	  }

  /**
   * Looks a property up in the DAV: namespace with no extra headers.
   */
  public String getPropfindValue(String path, String key)
		  throws PropfindException, MethodException, HttpClientException
	  {
	    return getPropfindValue(path, key, "DAV:");
	  }
  
  /**
   * Same lookup in a caller-chosen namespace, without the header map.
   */
  public String getPropfindValue(String path, String key, String ns)
		  throws PropfindException, MethodException, HttpClientException
	  {
	    return getPropfindValue(path, key, ns, null);
	}
  
  /**
   * Reads one property's string value with a depth-0 PROPFIND. The optional map works both ways:
   * each entry is sent as a request header, and after the response every response header whose
   * exact name is already a key replaces that key's value. Returns null on 207 when no response or
   * property comes back or when the first property's local name differs from key.
   */
  public String getPropfindValue(String path, String key, String ns, HashMap hashMap)
		  throws PropfindException, MethodException, HttpClientException
	{
	    
	    String ref = this.repository.getRef();
	    Vector names = new Vector();
	    // Namespace and local name together select the property; key is also what the returned
	    // property's local name is compared against.
	    names.add(new PropertyName(ns, key));

	    HttpResponse response = null;
	    int statusCode = -1;
	    try {
	      HttpPropfind propfind = null;
	      propfind = new HttpPropfind(normalizeUrl(path), 0, names.elements());
	      propfind.setHeader("Referer", ref);
	      // Keys are turned into header names with toString and values are cast to String, so the
	      // map must hold String values.
	      if(hashMap != null) {
			  for (Object name : hashMap.keySet()) {
				  propfind.setHeader(name.toString(), (String)hashMap.get(name));
			  }
	      }
	      // Runs after the caller's headers, so a default header of the same name does not
	      // override them.
	      setDefaultHeader(propfind);
	      response = repository.getHttpClient().execute(repository.getHttpHost(), propfind);
	      
	      statusCode = response.getStatusLine().getStatusCode();
	      // Matching uses HashMap.containsKey, so it is case-sensitive: a key of etag does not
	      // pick up an ETag response header.
	      if(hashMap != null) {
			  Header[] hdrList = response.getAllHeaders();
			  for (int i = 0; i < hdrList.length; i++) {
  			      if (hashMap.containsKey(hdrList[i].getName())) {
  			    	  hashMap.put( hdrList[i].getName(), hdrList[i].getValue());
				  }
			  }
	      }
	      if (statusCode == 207) {
	        // Reads the parsed answer from the method object, not from XMLResponseParser as the
	        // other PROPFIND helpers do.
	        Enumeration it = propfind.getResponses();
	        if (it.hasMoreElements()) {
	          ResponseEntity r = (ResponseEntity)it.nextElement();
	          Enumeration it2 = r.getProperties();
	          // Only the first property of the first response is examined, which fits the single
	          // property requested.
	          if (it2.hasMoreElements()) {
	            Property wp = (Property)it2.nextElement();
	            if (wp.getLocalName().equals(key)) {
	              return wp.getPropertyAsString();
	            }
	          }
	        }
	        return null;
	      }
	      
	      String requestXML = propfind.getRequestXML();
	      String responseXML = propfind.getResponseXML();
	      String[] param = new String[1];
	      param[0] = path;
	      PropfindException propfindException = new PropfindException(this.repository.getLang(), statusCode, param);
	      if (!propfindException.getMessage().equals("")) {
	        propfindException.setRequestXML(requestXML);
	        propfindException.setResponseXML(responseXML);
	        propfindException.logging();
	        throw propfindException;
	      }

	      MethodException methodException = new MethodException(this.repository.getLang(), statusCode, param);
	      if (methodException.getMessage().equals("")) {
	    	  // Falls back to code 0 when the status-specific MethodException has no message.
	    	  methodException = new MethodException(this.repository.getLang(), 0, param);
	      }
	      methodException.setRequestXML(requestXML);
	      methodException.setResponseXML(responseXML);
	      methodException.logging();
	      throw methodException;
	    }
	    catch (ClientProtocolException e) {
	      logger.error(e, e);
	      throw new HttpClientException(this.repository.getLang(), 0, e);
	    }
	    catch (IOException e) {
	      logger.error(e, e);
	      throw new HttpClientException(this.repository.getLang(), 2, e);
	    } catch (Throwable t) {
	      throw new HttpClientException(this.repository.getLang(), statusCode, t);
	    } finally {
	      if ((response != null) && (response.getEntity() != null)) {
	        try {
	        	response.getEntity().consumeContent();
	        } catch (IOException e) {
	          e.printStackTrace();
	        }
	      }
	    }

	}

  
  /**
   * Public entry that turns a multi-valued property into a list of domain-relative strings.
   */
  public ArrayList getPropertyList(Property prop){
	  return listProperty(prop);
  }
  
  /**
   * Converts the property to a JDOM tree first; prop must not be null, because the null XMLValue
   * returned for it would be dereferenced.
   */
  protected ArrayList listProperty(Property prop){
		return listProperty(getPropertyAsXMLValue(prop));
  }
  
  @SuppressWarnings({ "unchecked", "rawtypes" })
protected ArrayList listProperty(XMLValue xml){
	  String domain = repository.getDomain();
	  List children = xml.getRootElement().getChildren();
	  ArrayList list = new ArrayList();
	    for(Object obj: children){
	    	Element ele = (Element)obj;
	    	String str = ele.getTextTrim();
	    	// A decode failure is ignored and the trimmed text is kept as it is.
	    	try {
				str = EncodeUtil.decodePath(str);
			} catch (Exception e) {
			}
	    	if(str.indexOf(domain) != -1){
	    		str = str.substring(str.indexOf(domain) + domain.length());
	    	}
	    	list.add(str);	
	    }
	    return list;  	
  }

  /**
   * Convenience path: fetches the property with getProperty, then converts it, giving null when
   * the server returns none.
   */
  public XMLValue getPropertyAsXMLValue(String path, String propertyNamespace, String propertyName)
  	  throws PropfindException, MethodException, HttpClientException
  {
	  return getPropertyAsXMLValue(getProperty(path, propertyNamespace, propertyName));
  }
  
  /**
   * Copies the W3C DOM element behind the property into a JDOM Element through DOMBuilder and
   * wraps it in an ElementValue; a null property gives null.
   */
  public XMLValue getPropertyAsXMLValue(Property prop){
	  if ( prop == null )
			return null;
	  Element elem = new DOMBuilder().build(prop.getElement());
	  return new ElementValue(elem); 
  }

  /**
   * Returns the first item of a depth-0 PROPFIND for one property, or null when the answer holds
   * none; items at depth 0 are Property objects.
   */
  public Property getProperty(String path, String propertyNamespace, String propertyName)
    	throws PropfindException, MethodException, HttpClientException
  {
    Vector names = new Vector();
    names.add(new PropertyName(propertyNamespace, propertyName));
    Enumeration e = propfindMethod(path, 0, names);
    if (e.hasMoreElements()) {
      return (Property)e.nextElement();
    }
    return null;
  }

  /**
   * Sets a single property with PROPPATCH; only 207 counts as success, so a 200 answer is still
   * raised as an error.
   */
  public void setProperty(String path, String namespace, String key, String value)
 		  throws ProppatchException, MethodException, HttpClientException
 	  {
		    String ref = this.repository.getRef();

		    HttpResponse response = null;
		    int statusCode = -1;
		    try {
		    	HttpPropPatch httpProppatch = new HttpPropPatch(normalizeUrl(path));
		    	httpProppatch.setHeader("Referer", ref);

		    	// S is the namespace prefix used for the property element inside the request body.
		    	httpProppatch.addPropertyToSet(key, value, "S", namespace);

		    	this.setDefaultHeader(httpProppatch);
		    	// Builds the body after the property has been added, so the request carries it.
		    	httpProppatch.build();
		    	response = repository.getHttpClient().execute(repository.getHttpHost(), httpProppatch);
		    	
		    	statusCode = response.getStatusLine().getStatusCode();
		    	if (statusCode != 207) {
		    		String reqXML = httpProppatch.getRequestXML();
		    		String resXML = httpProppatch.getResponseXML();
		    		String[] param = new String[1];
		    		param[0] = path;
		    		ProppatchException proppatchException = new ProppatchException(this.repository.getLang(), statusCode, param);

		    		if (!proppatchException.getMessage().equals(""))
		    		{
		    			proppatchException.setRequestXML(reqXML);
		    			proppatchException.setResponseXML(resXML);
		      
		    			proppatchException.logging();
		    			throw proppatchException;
		    		}
		    		MethodException methodException = new MethodException(this.repository.getLang(), statusCode, param);
		    		if (methodException.getMessage().equals("")) {
		    			// Falls back to code 0 when no MethodException message exists for this
		    			// status.
		    			methodException = new MethodException(this.repository.getLang(), 0, param);
		    		}
		    		methodException.setRequestXML(reqXML);
		    		methodException.setResponseXML(resXML);
		    		methodException.logging();
		    		throw methodException;
		    	}
		    }
		    catch (ClientProtocolException e) {
		      logger.error(e, e);
		      throw new HttpClientException(this.repository.getLang(), 0, e);
		    } catch (IOException e) {
		    	logger.error(e, e);
		    	throw new HttpClientException(this.repository.getLang(), 2, e);
		    } catch (Throwable t) {
		      throw new HttpClientException(this.repository.getLang(), statusCode, t);
		    } finally {
		      if ((response != null) && (response.getEntity() != null)) {
		        try {
		          	response.getEntity().consumeContent();
		        } catch (IOException e) {
		          e.printStackTrace();
		        }
		      }
		    }
}

  /**
   * Removes a single property with PROPPATCH; success and error handling match setProperty, with
   * only 207 accepted.
   */
  public void delProperty(String path, String namespace, String key)
		  throws ProppatchException, MethodException, HttpClientException
	{
		    String ref = this.repository.getRef();

		    HttpResponse response = null;
		    int statusCode = -1;
		    try
		    {
		      HttpPropPatch httpProppatch = new HttpPropPatch(normalizeUrl(path));
		      httpProppatch.setHeader("Referer", ref);
		      this.setDefaultHeader(httpProppatch);

		      // Prefix S and the namespace name the property to remove inside the request body.
		      httpProppatch.addPropertyToRemove(key, "S", namespace);
		      response = repository.getHttpClient().execute(repository.getHttpHost(), httpProppatch);

		      statusCode = response.getStatusLine().getStatusCode();
		      if (statusCode != 207) {
		        String reqXML = httpProppatch.getRequestXML();
		        String resXML = httpProppatch.getResponseXML();
		        String[] param = new String[1];
		        param[0] = path;
		        ProppatchException proppatchException = new ProppatchException(this.repository.getLang(), statusCode, param);

		        if (!proppatchException.getMessage().equals("")) {
		          proppatchException.setRequestXML(reqXML);
		          proppatchException.setResponseXML(resXML);
		          proppatchException.logging();
		          throw proppatchException;
		        }
		        MethodException methodException = new MethodException(this.repository.getLang(), statusCode, param);
		        if (methodException.getMessage().equals("")) {
		          methodException = new MethodException(this.repository.getLang(), 0, param);
		        }
		        methodException.setRequestXML(reqXML);
		        methodException.setResponseXML(resXML);
		        methodException.logging();
		        throw methodException;
		      }

		    }
		    catch (ClientProtocolException e)
		    {
		      logger.error(e, e);
		      throw new HttpClientException(this.repository.getLang(), 0, e);
		    } catch (IOException e) {
		    	logger.error(e, e);
		    	throw new HttpClientException(this.repository.getLang(), 2, e);
		    } catch (Throwable t) {
		    	throw new HttpClientException(this.repository.getLang(), statusCode, t);
		    } finally {
		    	if ((response != null) && (response.getEntity() != null)) {
		        	try {
		            	response.getEntity().consumeContent();
		          	} catch (IOException e) {
		            	e.printStackTrace();
		          	}
		        }
		    }
}


  /**
   * Public PROPFIND returning the parser's enumeration; see propfindMethod for the element types
   * by depth.
   */
  public Enumeration propfind(String path, int depth, Vector names)
		  throws PropfindException, MethodException, HttpClientException
	{
	    return propfindMethod(path, depth, names);
}
  
  /**
   * PROPFIND that also sends the map's entries as headers and refreshes matching keys from the
   * response.
   */
  public Enumeration propfind(String path, int depth, Vector names, HashMap hashMap)
		  throws PropfindException, MethodException, HttpClientException
	{
	    return propfindMethod(path, depth, names, hashMap);
}

  /**
   * PROPFIND with no header map.
   */
  protected Enumeration propfindMethod(String path, int depth, Vector names)
		  throws PropfindException, MethodException, HttpClientException
	{
	    return propfindMethod(path, depth, names, null);
	}
  /**
   * Core PROPFIND. A null names vector uses the constructor without a property list, which
   * propfindall relies on. On 207 the body is parsed and, at depth 0, filtered to the requested
   * resource; callers cast depth-0 items to Property and depth-1 items to ResponseEntity. Any
   * other status is thrown as PropfindException or MethodException; with no Throwable clause here,
   * those reach the caller unwrapped.
   */
  protected Enumeration<HttpResponse> propfindMethod(String path, int depth, Vector names, HashMap hashMap)
	  throws PropfindException, MethodException, HttpClientException
	{
	    HttpResponse response = null;
	    
	    try {
	      String ref = this.repository.getRef();
	      HttpPropfind httpPropfind = null;
	      
	      if (names != null) {
	    	  httpPropfind = new HttpPropfind(normalizeUrl(path), depth, names.elements());
	      } else {
	    	  httpPropfind = new HttpPropfind(normalizeUrl(path), depth);
	      }
	      httpPropfind.setHeader("Referer", ref);
	      setDefaultHeader(httpPropfind);
	      // The caller's map headers are applied after build and after the defaults, and setHeader
	      // replaces any header of the same name, so map values take priority.
	      httpPropfind.build();
	      if(hashMap != null) {
			  for (Object name : hashMap.keySet()) {
				  httpPropfind.setHeader(name.toString(), (String)hashMap.get(name));
			  }
	      }
	      response = this.repository.getHttpClient().execute(repository.getHttpHost(), httpPropfind);
	      
	      int statusCode = response.getStatusLine().getStatusCode();
	      // Copies back, for each key already in the map, the value of the response header with
	      // exactly that name.
	      if(hashMap != null) {
			  Header[] hdrList = response.getAllHeaders();
			  for (int i = 0; i < hdrList.length; i++) {
				if (hashMap.containsKey(hdrList[i].getName())) {
					hashMap.put( hdrList[i].getName(), hdrList[i].getValue());
				}
			  }
	      }
	      // Both bodies are read into strings here, before the status check, so the response
	      // stream is exhausted whichever branch follows.
	      String reqXML = getEntityXML(httpPropfind.getEntity());
	      String resXML = getEntityXML(response.getEntity());
	      
	      // Drops pooled connections whose keep-alive has run out before the parsed result is
	      // returned.
	      this.repository.getHttpClient().getConnectionManager().closeExpiredConnections(); 
	      
	      if (statusCode == 207) 
	      { XMLResponseParser.parse(resXML,statusCode, true, false);
	        if (depth == 0) {
	          // The filter key is domain plus the raw path with one trailing slash removed; for
	          // example, domain /dav and path /docs/ give /dav/docs.
	          String wPath = this.repository.getDomain() + path;
	          if (wPath.endsWith("/")) {
	            wPath = wPath.substring(0, wPath.length() - 1);
	          }
	          return (Enumeration<HttpResponse>)XMLResponseParser.getResponse(wPath);
	        }
	        return (Enumeration<HttpResponse>)XMLResponseParser.getResponse();
	      }

	      
	      String[] params = new String[1];
	      params[0] = path;
	      PropfindException propfindException = new PropfindException(this.repository.getLang(), statusCode, params);
	      if (!propfindException.getMessage().equals("")) {
	        propfindException.setRequestXML(reqXML);
	        propfindException.setResponseXML(resXML);
	        propfindException.logging();
	        throw propfindException;
	      }
	      MethodException me = new MethodException(this.repository.getLang(), statusCode, params);
	      if (me.getMessage().equals("")) {
	        me = new MethodException(this.repository.getLang(), statusCode, params);
	      }
	      me.setRequestXML(reqXML);
	      me.setResponseXML(resXML);
	      me.logging();
	      throw me;
	    }
	    catch (ClientProtocolException e) {
	      // ClientProtocolException extends IOException and is caught first so it keeps code 0.
	      logger.error("propfindMethod HttpClientException(0)");
	      logger.error(e, e);
	      throw new HttpClientException(this.repository.getLang(), 0, e);
	    }
	    catch (IOException e) {
	      logger.error("propfindMethod HttpClientException(2)");
	      logger.error(e, e);
	      e.printStackTrace();
	      throw new HttpClientException(this.repository.getLang(), 2, e);
	    } finally {
	      if ((response != null) && (response.getEntity() != null)) {
	        // The body has already been read into a string above; it is consumed here only if the
	        // entity still reports a stream.
	        if (response.getEntity().isStreaming()) {
	          try {
	        	  response.getEntity().consumeContent();
	          } catch (IOException e) {
	            e.printStackTrace();
	          }
	        }
	      }
	    }
	  }

  	
  /**
   * Public REPORT with the same result shape as propfind.
   */
  public Enumeration report(String path, int depth, Vector names)
		  throws PropfindException, MethodException, HttpClientException
	{
	    return reportMethod(path, depth, names);
	}
  
  /**
   * REPORT with no header map.
   */
  protected Enumeration reportMethod(String path, int depth, Vector names)
	  throws PropfindException, MethodException, HttpClientException
	{
	    return reportMethod(path, depth, names, null);
	  }

  /**
   * Same flow as propfindMethod but with an HttpReport request: the map's headers are sent before
   * the defaults, on 207 the body is parsed and filtered by domain plus path at depth 0, and other
   * statuses become PropfindException or MethodException.
   */
  protected Enumeration reportMethod(String path, int depth, Vector names, HashMap hashMap)
		  throws PropfindException, MethodException, HttpClientException
		{
		    HttpResponse response = null;
		    int statusCode = -1;
		    
		    try {
		      String ref = this.repository.getRef();
		      HttpReport httpReport = null;
		      if (names != null) {
		    	  httpReport = new HttpReport(normalizeUrl(path), depth, names.elements());
		      } else {
		    	  httpReport = new HttpReport(normalizeUrl(path), depth);
		      }
		      httpReport.setHeader("Referer", ref);
		      
		      if(hashMap != null) {
				  for (Object name : hashMap.keySet()) {
					  httpReport.setHeader(name.toString(), (String)hashMap.get(name));
				  }
		      }
		      
		      this.setDefaultHeader(httpReport);
		      response = repository.getHttpClient().execute(repository.getHttpHost(), httpReport);
		      
		      statusCode = response.getStatusLine().getStatusCode();
		      String reqXML = getEntityXML(httpReport.getEntity());
		      String resXML = getEntityXML(response.getEntity());
		      
		      if(hashMap != null) {
				  Header[] hdrList = httpReport.getAllHeaders();
				  for (int i = 0; i < hdrList.length; i++) {
					if (hashMap.containsKey(hdrList[i].getName())) {
						hashMap.put(hdrList[i].getName(), hdrList[i].getValue());
					}
				  }
		      }
		      
		      if (statusCode == 207) {
		    	  XMLResponseParser.parse(resXML, statusCode, true, false);
		        if (depth == 0) {
		          // Same filter key as in propfindMethod: domain plus path with one trailing slash
		          // removed.
		          String wPath = this.repository.getDomain() + path;
		          if (wPath.endsWith("/")) {
		            wPath = wPath.substring(0, wPath.length() - 1);
		          }
		          return XMLResponseParser.getResponse(wPath);
		        }
		        return XMLResponseParser.getResponse();
		      }
		      String[] params = new String[1];
		      params[0] = path;
		      PropfindException propfindException = new PropfindException(this.repository.getLang(), statusCode, params);
		      if (!propfindException.getMessage().equals("")) {
		        propfindException.setRequestXML(reqXML);
		        propfindException.setResponseXML(resXML);
		        propfindException.logging();
		        throw propfindException;
		      }
		      MethodException me = new MethodException(this.repository.getLang(), statusCode, params);
		      if (me.getMessage().equals("")) {
		        me = new MethodException(this.repository.getLang(), statusCode, params);
		      }
		      me.setRequestXML(reqXML);
		      me.setResponseXML(resXML);
		      me.logging();
		      throw me;
		    }
		    catch (ClientProtocolException e) {
		    	logger.error("reportMethod HttpClientException(0)");
		        logger.error(e, e);
		        throw new HttpClientException(this.repository.getLang(), 0, e);
		    }
		    catch (IOException e) {
		    	logger.error("reportMethod HttpClientException(2)");
		        logger.error(e, e);
		        throw new HttpClientException(this.repository.getLang(), 2, e);
		    } catch (Throwable t) {
		    	throw new HttpClientException(this.repository.getLang(), statusCode, t);
		    } finally {
		      if ((response != null) && (response.getEntity() != null)) {
		          try {
		              response.getEntity().consumeContent();
		            } catch (IOException e) {
		              e.printStackTrace();
		            }
		      }
		    }
	}

  @SuppressWarnings("unused")
protected SearchResult searchMethod(String path, SearchRequest request)
		  throws PropfindException, MethodException, HttpClientException
	{
	    
		HttpResponse response = null;
		int statusCode = -1;
		try {
		    
			SearchResult searchResult = null;
		      String ref = this.repository.getRef();
		      if (request == null) {
		        return null;
		      }
		      
		      HttpSearch httpSearch = null;
		      httpSearch = new HttpSearch(path, request.asString());
		      
		      httpSearch.setHeader("Referer", ref);
		      this.setDefaultHeader(httpSearch);
		      httpSearch.build();
		      
		      response = repository.getHttpClient().execute(repository.getHttpHost(), httpSearch);
		      statusCode = response.getStatusLine().getStatusCode();
		      String reqXML = getEntityXML(httpSearch.getEntity());
		      String resXML = getEntityXML(response.getEntity());
		      
		      if (statusCode == 207) {
		        // Stays 0 when the count header is missing or unreadable.
		        long resultCount = 0;
		      
		        try { 
		          Header[] hdrList = response.getAllHeaders();

			      for (int i = 0; i < hdrList.length; i++) {
			        // The count comes from the header's text form, for example "X-NG-RESULT-COUNT:
			        // 42": removing the name and all spaces leaves 42 for Long.parseLong. The
			        // match is case-sensitive.
			        String header = hdrList[i].toString().trim();
			        if (header.indexOf("X-NG-RESULT-COUNT:") != -1) {
			          header = header.replace("X-NG-RESULT-COUNT:", "");
			          header = header.replaceAll(" ", "");
			          resultCount = Long.parseLong(header);
			          break;
			        }
		      	  }
		        }
		        catch (NumberFormatException nfe)
		        {
		          logger.error(nfe, nfe);
		       }
		        // Here the enumeration returned by parse is used directly, without a getResponse
		        // call.
		        Enumeration e = XMLResponseParser.parse(resXML, statusCode, false, false);
		        
		        searchResult = new SearchResult(e, resultCount);
		        return searchResult;
		      } 
		      
		      String[] params = new String[1];
		      params[0] = path;
		      PropfindException propfindException = new PropfindException(repository.getLang(), statusCode, params);
		      if (!propfindException.getMessage().equals("")) {
		        propfindException.setRequestXML(reqXML);
		        propfindException.setResponseXML(resXML);
		        propfindException.logging();
		        throw propfindException;
		      }
		      MethodException me = new MethodException(this.repository.getLang(), statusCode, params);
		      if (me.getMessage().equals("")) {
		        me = new MethodException(this.repository.getLang(), statusCode, params);
		      }
		      me.setRequestXML(reqXML);
		      me.setResponseXML(resXML);
		      me.logging();
		      throw me;
		}
		catch (SearchException e) {
			// A SearchException from building the request string is reported with code 1.
			logger.error(e, e);
			throw new HttpClientException(this.repository.getLang(), 1, e);
		} catch (IOException e) {
			logger.error(e, e);
			throw new HttpClientException(this.repository.getLang(), 2, e);
		} catch (Throwable t) {
			throw new HttpClientException(this.repository.getLang(), statusCode, t);
		} finally {
			if ((response != null) && (response.getEntity() != null)) {
		        try {
		        	response.getEntity().consumeContent();
		        } catch (IOException e) {
		          e.printStackTrace();
		        }
		      }
		}
}

  /**
   * Public MKCOL wrapper.
   */
  public void mkcol(String path) throws MkcolException, MethodException, HttpClientException
	{
	    mkcolMethod(path);
	}

  /**
   * Creates a collection; any 2xx status, 207 included, counts as success, and anything else
   * becomes MkcolException, or MethodException when MkcolException has no message for the status.
   */
  protected void mkcolMethod(String path)
		  throws MkcolException, MethodException, HttpClientException
	{
	    HttpResponse response = null;
	    int statusCode = -1;
		try {
			    
		      String ref = this.repository.getRef();
		      HttpMkcol httpMkcol = new HttpMkcol(normalizeUrl(path));
		      httpMkcol.setHeader("Referer", ref);
		      this.setDefaultHeader(httpMkcol);
		      
		      response = repository.getHttpClient().execute(repository.getHttpHost(), httpMkcol);
		      statusCode = response.getStatusLine().getStatusCode();
		      
	          String reqXML = getEntityXML(httpMkcol.getEntity());
	          String resXML = getEntityXML(response.getEntity());
		      
		      if (statusCode < 200 || statusCode >= 300) {
			      String[] params = new String[1];
			      params[0] = path;
			      MkcolException mkcolException = new MkcolException(this.repository.getLang(), statusCode, params);
			      if (!mkcolException.getMessage().equals("")) {
			        mkcolException.setRequestXML(reqXML);
			        mkcolException.setResponseXML(resXML);
			        mkcolException.logging();
			        throw mkcolException;
			      }
			      MethodException me = new MethodException(this.repository.getLang(), statusCode, params);
			      if (me.getMessage().equals("")) {
			        me = new MethodException(this.repository.getLang(), statusCode, params);
			      }
			      me.setRequestXML(reqXML);
			      me.setResponseXML(resXML);
			      me.logging();
			      throw me;
		      }
		    }
		    catch (IOException e) {
		    	logger.error(e, e);
		    	throw new HttpClientException(this.repository.getLang(), 2, e);
		    } catch (Throwable t) {
		    	throw new HttpClientException(this.repository.getLang(), statusCode, t);
		    } finally {
		      if ((response != null) && (response.getEntity() != null)) {
		        try {
		              response.getEntity().consumeContent();
		        } catch (IOException e) {
		              e.printStackTrace();
		        }    	  
		      }
		    }
	}

  /**
   * Public DELETE without extra headers.
   */
  public void delete(String path)
		  throws MethodException, HttpClientException
	{
	    deleteMethod(path);
  }

  /**
   * DELETE that also sends the map's entries as headers.
   */
  public void delete(String path, HashMap hashMap)
	  throws MethodException, HttpClientException
	{
	    deleteMethod(path, hashMap);
}

  protected void deleteMethod(String path)
		  throws MethodException, HttpClientException
	{
		deleteMethod(path, null);
	}
  
  /**
   * Deletes a resource. 404 always raises DeleteException; 200, 204 and other 2xx answers except
   * 207 return normally; 207 means part of the delete failed and is raised as one DeleteException
   * holding an entry for each failed member; any other status goes through
   * getDeleteMethodException.
   */
  protected void deleteMethod(String path, HashMap hashMap)
		  throws MethodException, HttpClientException
	{
	    HttpResponse response = null;
	    int statusCode = -1;
	    try {
	      String ref = this.repository.getRef();
	      HttpDelete httpDelete = new HttpDelete(normalizeUrl(path));
	      
	      httpDelete.setHeader("Referer", ref);
	      if(hashMap != null) {
			  for (Object name : hashMap.keySet()) {
				  httpDelete.setHeader(name.toString(), (String)hashMap.get(name));
			  }
	      }
	      this.setDefaultHeader(httpDelete);
	      httpDelete.build();
	      
	      response = repository.getHttpClient().execute(repository.getHttpHost(), httpDelete);
	      statusCode = response.getStatusLine().getStatusCode();
	      String reqXML = getEntityXML(httpDelete.getEntity());
	      String resXML = getEntityXML(response.getEntity());
	      
	      if(hashMap != null) {
			  Header[] hdrList = httpDelete.getAllHeaders();
			  for (int i = 0; i < hdrList.length; i++) {
				if (hashMap.containsKey(hdrList[i].getName())) {
					hashMap.put(hdrList[i].getName(), hdrList[i].getValue());
				}
			  }
	      }

	      // A missing resource is reported as DeleteException even when that exception has no
	      // message text for 404.
	      if (statusCode == 404)
	      {
	    	  String[] param = new String[1];
		      param[0] = path;
		      DeleteException deleteException = new DeleteException(this.repository.getLang(), statusCode, param);
		      deleteException.setRequestXML(reqXML);
		      deleteException.setResponseXML(resXML);
		      deleteException.logging();
		      throw deleteException;	
	      }
	      
	      // Since 404 has already been thrown, this covers non-2xx statuses and 207.
	      if ((statusCode < 200 || statusCode >= 300) && (statusCode != 404) || 
	    		  (statusCode == 207)) {
	        String[] param = new String[1];
	        param[0] = path;
	        if (statusCode != 207) {
	          throw getDeleteMethodException(this.repository.getLang(), statusCode, param, reqXML, resXML);
	        }
	        DeleteException deleteException = new DeleteException(this.repository.getLang(), statusCode, param);

	        Enumeration e = XMLResponseParser.parse(resXML, statusCode, false, false);
		    // Results are read back filtered by the raw path given by the caller.
		    e = XMLResponseParser.getResponse(path);
		    while (e.hasMoreElements()) {
		      ResponseEntity re = (ResponseEntity)e.nextElement();

		      // Hrefs are decoded, then the domain's length is cut from the front when the domain
		      // appears in them; for example, with domain /dav, /dav/a%20b becomes /a b.
		      String href = EncodeUtil.decodePath(re.getHref());
		      if (href.indexOf(this.repository.getDomain()) != -1) {
		        href = href.substring(this.repository.getDomain().length());
		      }
		      String[] params = new String[1];
		      params[0] = href;
		      // Each member gets its own status and an exception built for that status, so callers
		      // can report failures one by one.
		      deleteException.addMultiStatus(re
		        .getStatusCode(), href, 
		        getDeleteMethodException(this.repository.getLang(), re.getStatusCode(), params, reqXML, resXML));
		    }

		    deleteException.setRequestXML(reqXML);
		    deleteException.setResponseXML(resXML);
		    deleteException.logging();
		    throw deleteException;
	      }
	    } catch (IOException e) {
	      logger.error(e, e);
	      throw new HttpClientException(this.repository.getLang(), 2, e);
	    } catch (DecoderException e) {
	      e.printStackTrace();
	    } catch (Throwable t) {
	      throw new HttpClientException(this.repository.getLang(), statusCode, t);
	    } finally {
	      if ((response != null) && (response.getEntity() != null)) {
	        try {
	          response.getEntity().consumeContent();
	        } catch (IOException e) {
	          e.printStackTrace();
	        }
	      }
	    }
}

  /**
   * Builds, logs and returns, without throwing, a DeleteException when one has a message for the
   * status, or otherwise a MethodException (code 0 when that has none); callers either throw it or
   * attach it to a multi-status entry.
   */
  protected MethodException getDeleteMethodException(Locale locale, int statusCode, String[] params, String reqXML, String resXML)
  {
    DeleteException deleteException = new DeleteException(this.repository.getLang(), statusCode, params);
    if (!deleteException.getMessage().equals("")) {
      deleteException.setRequestXML(reqXML);
      deleteException.setResponseXML(resXML);
      deleteException.logging();
      return deleteException;
    }
    MethodException methodException = new MethodException(this.repository.getLang(), statusCode, params);
    if (methodException.getMessage().equals("")) {
      methodException = new MethodException(this.repository.getLang(), 0, params);
    }
    methodException.setRequestXML(reqXML);
    methodException.setResponseXML(resXML);
    methodException.logging();
    return methodException; 
  }

  /**
   * Copies with depth 0.
   */
  public void copy(String from, String to)
		  throws CopyException, MethodException, HttpClientException
	{
	    copyMethod(from, to, 0);
	}
  
  /**
   * Copies with a caller-chosen depth, passed straight to HttpCopy.
   */
  public void copy(String from, String to, int depth)
		  throws CopyException, MethodException, HttpClientException
	{
	    copyMethod(from, to, depth);
}

  /**
   * COPY from one path to another. Non-207 2xx answers succeed; other non-2xx statuses throw
   * through getCopyMethodException; 207 is raised as a CopyException listing each member's status,
   * with both URLs normalized and encoded.
   */
  protected void copyMethod(String from, String to, int depth)
		  throws CopyException, MethodException, HttpClientException
	{
	    HttpResponse response = null;		  
		int statusCode = -1;
	    try {
	      String ref = this.repository.getRef();
	      HttpCopy httpCopy = new HttpCopy(normalizeUrl(from), normalizeUrl(to), true, depth);
	      
	      httpCopy.setHeader("Referer", ref);
	      this.setDefaultHeader(httpCopy);
	      // Unlike most requests, build receives the repository, so building can draw on
	      // repository data.
	      httpCopy.build(this.repository);	      
	      response = repository.getHttpClient().execute(repository.getHttpHost(), httpCopy);
	      
	      statusCode = response.getStatusLine().getStatusCode();
	      String reqXML = getEntityXML(httpCopy.getEntity());
	      String resXML = getEntityXML(response.getEntity());
	      
	      if ((statusCode < 200 || statusCode >= 300) || (statusCode == 207)) {
	        // Two message parameters: the source path then the destination path.
	        String[] param = new String[2];
	        param[0] = from;
	        param[1] = to;
	        if (statusCode != 207) {
	          throw getCopyMethodException(this.repository.getLang(), statusCode, param, reqXML, resXML);
	        }
	        CopyException ce = new CopyException(this.repository.getLang(), statusCode, param);

	        Enumeration e = XMLResponseParser.parse(resXML, statusCode, false, false);
	        // Multi-status results are filtered by the source path, which is where members fail.
	        e = XMLResponseParser.getResponse(from);
	        while (e.hasMoreElements()) {
	          ResponseEntity re = (ResponseEntity)e.nextElement();
	          String href = EncodeUtil.decodePath(re.getHref());
	          if (href.indexOf(this.repository.getDomain()) != -1) {
	            href = href.substring(this.repository.getDomain().length());
	          }
	          String[] params = new String[2];
	          // Member hrefs lose the domain prefix and are normalized, so /dav/a/b/ with domain
	          // /dav is reported as /a/b.
	          params[0] = normalize(href);
	          params[1] = to;
	          ce.addMultiStatus(re.getStatusCode(), params[0], 
	            getCopyMethodException(this.repository.getLang(), re.getStatusCode(), params, reqXML, resXML));
	        }

	        ce.setRequestXML(reqXML);
	        ce.setResponseXML(resXML);
	        ce.logging();
	        throw ce;
	      }
	    }
	    catch (IOException e)
	    {
	      logger.error(e, e);
	      throw new HttpClientException(this.repository.getLang(), 2, e);
	    } catch (DecoderException e) {
	      // A decode failure is printed and the method returns without throwing.
	      e.printStackTrace();
	    } catch (Throwable t) {
	      throw new HttpClientException(this.repository.getLang(), statusCode, t);
	    } finally {
	      if ((response != null) && (response.getEntity() != null)) {
	        try {
	              response.getEntity().consumeContent();
	        } catch (IOException e) {
	              e.printStackTrace();
	        }    	  
	      }
	    }

	}

  /**
   * Copy counterpart of getDeleteMethodException: returns a logged CopyException when one has a
   * message, otherwise a MethodException, falling back to code 0.
   */
  protected MethodException getCopyMethodException(Locale locale, int statusCode, String[] params, String reqXML, String resXML)
  {
    CopyException copyException = new CopyException(this.repository.getLang(), statusCode, params);
    if (!copyException.getMessage().equals("")) {
      copyException.setRequestXML(reqXML);
      copyException.setResponseXML(resXML);
      copyException.logging();
      return copyException;
    }
    MethodException methodException = new MethodException(this.repository.getLang(), statusCode, params);
    if (methodException.getMessage().equals("")) {
      methodException = new MethodException(this.repository.getLang(), 0, params);
    }
    methodException.setRequestXML(reqXML);
    methodException.setResponseXML(resXML);
    methodException.logging();
    return methodException; 
  }

	  /**
	   * Public MOVE wrapper; allowOverwrite controls the Overwrite header.
	   */
	  public void move(String from, String to, boolean allowOverwrite)
	    throws MoveException, MethodException, HttpClientException, SocketTimeoutException
	  {
	    moveMethod(from, to, allowOverwrite);
	  }

	  /**
	   * MOVE with the same multi-status handling as copyMethod. Overwrite is sent as T or F, so
	   * the server decides from allowOverwrite whether an existing target may be replaced.
	   */
	  protected void moveMethod(String from, String to, boolean allowOverwrite)
	    throws MoveException, MethodException, HttpClientException, SocketTimeoutException
	  {
	    HttpResponse response = null;		  
	    int statusCode = -1;
	    try {
	      String ref = this.repository.getRef();
	      HttpMove httpMove = new HttpMove(normalizeUrl(from), normalizeUrl(to));
	      if (!allowOverwrite)
	        httpMove.setHeader("Overwrite", "F");
	      else {
	        httpMove.setHeader("Overwrite", "T");
	      }
	      httpMove.setHeader("Referer", ref);
	      this.setDefaultHeader(httpMove);
	      httpMove.build(this.repository);
	      
	      response = repository.getHttpClient().execute(repository.getHttpHost(), httpMove);

	      statusCode = response.getStatusLine().getStatusCode();
	      String reqXML = getEntityXML(httpMove.getEntity());
	      String resXML = getEntityXML(response.getEntity());

	      if ((statusCode < 200 || statusCode >= 300) || (statusCode == 207)) {
	        // When an extension header of this name is present, its value becomes the only message
	        // parameter of a MoveException with code 1, and the usual status-based exception is
	        // not built.
	        HeaderIterator movingException = httpMove.headerIterator("X-NG-REFUSAL-EXTENSION");
	        if ((movingException != null) && (movingException.hasNext())) {
	          Header movingHeader = movingException.nextHeader();
	          if (movingHeader != null) {
	            String value = movingHeader.getValue();
	            String[] params = new String[1];
	            params[0] = value;
	            // statusCode is set to 1 so that a wrapped failure reports the same code as the
	            // thrown MoveException.
	            statusCode = 1;
	            throw new MoveException(this.repository.getLang(), 1, 
		            		params);
	          }
	        }
	        String[] param = new String[2];
	        param[0] = from;
	        param[1] = to;
	        if (statusCode != 207) {
	          throw getMoveMethodException(this.repository.getLang(), statusCode, param, reqXML, resXML);
	        }
	        MoveException moveException = new MoveException(this.repository.getLang(), statusCode, param);

	        Enumeration e = XMLResponseParser.parse(resXML, statusCode, false, false);
	        e = XMLResponseParser.getResponse(from);
	        while (e.hasMoreElements()) {
	          ResponseEntity re = (ResponseEntity)e.nextElement();
	          String href = EncodeUtil.decodePath(re.getHref());
	          if (href.indexOf(this.repository.getDomain()) != -1) {
	            href = href.substring(this.repository.getDomain().length());
	          }
	          String[] params = new String[2];
	          // Member hrefs lose the domain prefix and are normalized before being reported, as
	          // in copyMethod.
	          params[0] = normalize(href);
	          params[1] = to;
	          moveException.addMultiStatus(re.getStatusCode(), params[0], 
	            getMoveMethodException(this.repository.getLang(), re.getStatusCode(), params, reqXML, resXML));
	        }

	        moveException.setRequestXML(reqXML);
	        moveException.setResponseXML(resXML);
	        moveException.logging();
	        throw moveException;
	      }
	    }
	    catch (IOException e)
	    {
	      logger.error(e, e);
	      throw new HttpClientException(this.repository.getLang(), 2, e);
	    } catch (DecoderException e) {
	      e.printStackTrace();
	    } catch (Throwable t) {
	      throw new HttpClientException(this.repository.getLang(), statusCode, t);
	    } finally {
	      if ((response != null) && (response.getEntity() != null)) {
	        try {
              response.getEntity().consumeContent();
	        } catch (IOException e) {
              e.printStackTrace();
	        }    	  
	      }
	    }

	  }

	  /**
	   * Move counterpart of getDeleteMethodException, with the same fallback to a MethodException
	   * with code 0.
	   */
	  protected MethodException getMoveMethodException(Locale locale, int statusCode, String[] params, String reqXML, String resXML)
	  {
	    MoveException moveException = new MoveException(this.repository.getLang(), statusCode, params);
	    if (!moveException.getMessage().equals("")) {
	      moveException.setRequestXML(reqXML);
	      moveException.setResponseXML(resXML);
	      moveException.logging();
	      return moveException;
	    }
	    MethodException methodException = new MethodException(this.repository.getLang(), statusCode, params);
	    if (methodException.getMessage().equals("")) {
	      methodException = new MethodException(this.repository.getLang(), 0, params);
	    }
	    methodException.setRequestXML(reqXML);
	    methodException.setResponseXML(resXML);
	    methodException.logging();
	    return methodException; 
	  }

	  /**
	   * Upload without extra headers.
	   */
	  public void put(String path, String name, InputStream in, long fileSize, boolean overwrite)
	  	throws PutException, PutCanceledException, MethodException, HttpClientException, IOException
  	  {
		  put(path, name, in, fileSize, overwrite, null);
  	  }

	  /**
	   * Uploads a file after a depth-0 PROPFIND pre-check on the target. The upload is cancelled
	   * with PutCanceledException code 1 when readonly is 1, code 3 when active locks exist but
	   * none is owned by the login id, code 4 when the target is a collection, and code 0 when
	   * overwrite is false. A lock owned by the login id supplies the token sent with the PUT.
	   */
	  public void put(String path, String name, InputStream in, long fileSize, boolean overwrite, HashMap hashMap)
	    	throws PutException, PutCanceledException, MethodException, HttpClientException, IOException
  	  {
		  
		  // Both parts are normalized and joined, for example /docs and a.txt give /docs/a.txt;
		  // for path / this gives //a.txt, which normalizeUrl folds back to /a.txt.
		  String normalized_path = normalize(path) + normalize(name);
		  String token = null;
		    try {
		      // Builds the target file's own path for the check, adding a slash only when path
		      // lacks one.
		      String parentPath = (path.endsWith("/")) ? path + name : path + "/" + name;
		      Vector mc = new Vector();
		      mc.add(new PropertyName("http://www.northgrid.co.jp/proself/", "readonly"));
		      mc.add(new PropertyName("DAV:", "lockdiscovery"));
		      mc.add(new PropertyName("DAV:", "resourcetype"));
		      Enumeration enumr = propfind(parentPath, 0, mc);

		      String readOnly = "";
		      String folderType = "";
		      LockDiscoveryProperty locks = null;
		      while (enumr.hasMoreElements()) {
		        Property prop = (Property)enumr.nextElement();

		        if (prop.getLocalName().equals("readonly")) {
		          readOnly = prop.getPropertyAsString();
		        }
		        else if (prop.getLocalName().equals("lockdiscovery")) {
		          locks = (LockDiscoveryProperty)prop;
		        }
		        else if (prop.getLocalName().equals("resourcetype")) {
		          folderType = prop.getPropertyAsString();
		        }
		      }
			        
		      // Readonly is compared with the string 1; a missing property leaves it empty, so the
		      // upload is not blocked.
		      if (readOnly.equals("1")) {
		        String[] param = new String[1];
		        param[0] = name;
		        throw new PutCanceledException(this.repository.getLang(), 1, param);
		      }

		      if (locks != null) {
		        Lock[] l = locks.getActiveLocks();
		        if (l != null) {
		          // Only a lock whose owner equals the login id lets the upload continue, and its
		          // token is then passed to putMethod.
		          Lock lock = hasLock(l, this.repository.getLoginid());
		          if (lock == null) {
		            String[] param = new String[1];
		            param[0] = name;
		            throw new PutCanceledException(this.repository.getLang(), 3, param);
		          }
		          token = lock.getLockToken();
		        }
		      }
		      
		      if ((folderType != null) && (folderType.equals("COLLECTION"))) {
		        String[] param = new String[1];
		        param[0] = name;
		        throw new PutCanceledException(this.repository.getLang(), 4, param);
		      }

		      // Overwrite is refused only when the PROPFIND succeeded, since every check above
		      // depends on the target's properties having been returned.
		      if (!overwrite) {
		        String[] param = new String[1];
		        param[0] = name;
		        throw new PutCanceledException(this.repository.getLang(), 0, param);
		      }
		    }
		    catch (MethodException me)
		    {
		    }

		    putMethod(normalized_path, in, fileSize, token, hashMap);
  	  }


	  /**
	   * PUT with no header map.
	   */
	  protected void putMethod(String path, InputStream in, long fileSize, String lockToken)
			    throws PutException, PutCanceledException, MethodException, HttpClientException, IOException
  	  {
		  	putMethod(path, in, fileSize, lockToken, null);
  	  }
	  
	  /**
	   * Streams the file with a declared length and a full-range Content-Range, adding an If
	   * header when a lock token is given. Any non-2xx status becomes PutException or
	   * MethodException; no request or response XML is attached. The input stream is always closed
	   * in finally, so the caller must not reuse it.
	   */
	  protected void putMethod(String path, InputStream in, long fileSize, String lockToken, HashMap hashMap)
    	throws PutException, PutCanceledException, MethodException, HttpClientException, IOException
  	  {
	    HttpResponse response = null;		  
	    int statusCode = -1;
	    try {
	      String ref = this.repository.getRef();
	      HttpPut httpput = new HttpPut(normalizeUrl(path));
	      // The caller's stream is wrapped in FirstBufferdInputStream before being handed to the
	      // entity.
	      FirstBufferdInputStream fbis = new FirstBufferdInputStream(in);
	      InputStreamEntity isr = new InputStreamEntity(fbis, fileSize);
	      httpput.setEntity(isr);
	      httpput.setHeader("X-NG-ENABLE-RESUME", "");
	      httpput.setHeader("Referer", ref);
	      // Declares the whole file as one range; for fileSize 1000 this is bytes 0-999/1000.
	      httpput.setHeader("Content-Range", "bytes 0-" + Long.toString(fileSize - 1L) + "/" + Long.toString(fileSize));
	      if (lockToken != null) {
	    	  // Sends the token as a tagged list on the target URL, for example <url> (<token>).
	    	  httpput.setHeader("If", "<" + normalizeUrl(path) + "> (<" + lockToken + ">)");
	      }
	      
	      if(hashMap != null) {
			  for (Object name : hashMap.keySet()) {
				  httpput.setHeader(name.toString(), (String)hashMap.get(name));
			  }
	      }
		  
	      // Runs after the map headers, so defaults fill only names the caller did not set.
	      this.setDefaultHeader(httpput);
	      response = repository.getHttpClient().execute(repository.getHttpHost(), httpput);

	      statusCode = response.getStatusLine().getStatusCode();
	      
	      if(hashMap != null) {
			  Header[] hdrList = httpput.getAllHeaders();
			  for (int i = 0; i < hdrList.length; i++) {
				if (hashMap.containsKey(hdrList[i].getName())) {
					hashMap.put(hdrList[i].getName(), hdrList[i].getValue());
				}
			  }
	      }
	      if ((statusCode < 200 || statusCode >= 300)) {
	        String[] param = new String[1];
	        // The normalized path is the default message parameter.
	        param[0] = normalize(path);
	        
	        HeaderIterator headerIter = httpput.headerIterator("X-NG-REFUSAL-EXTENSION");
	        if ((headerIter != null) && (headerIter.hasNext())) {
	          Header header = headerIter.nextHeader();
	          if (header != null) {
		            String value = header.getValue();
		            param[0] = value;
		            // A matching extension header replaces the parameter with its value and
		            // switches the code to 1.
		            statusCode = 1;
	          }
	        }
	        
	        PutException putException = new PutException(this.repository.getLang(), statusCode, param);
	        if (!putException.getMessage().equals("")) {
	        	putException.logging();
	          throw putException;
	        }
	        MethodException methodException = new MethodException(this.repository.getLang(), statusCode, param);
	        if (methodException.getMessage().equals("")) {
	        	methodException = new MethodException(this.repository.getLang(), statusCode, param);
	        }
	        methodException.logging();
	        throw methodException;
	      }
	    }
	    catch (IOException e) {
	      // A reset connection during upload becomes MethodException 400 instead of a transport
	      // error.
	      if ((e instanceof SocketException) && (e.getMessage().indexOf("Connection reset") != -1))
	      {
	        throw new MethodException(this.repository.getLang(), 400);
	      }
	      logger.error(e, e);
	      throw new HttpClientException(this.repository.getLang(), 2, e);
	    } catch (Throwable t) {
	    	throw new HttpClientException(this.repository.getLang(), statusCode, t);
	    } finally {
	      // Closing here, on success and on failure alike, hands ownership of the stream to this
	      // method.
	      if (in != null) {
	        in.close();
	      }
	      if ((response != null) && (response.getEntity() != null)) {
	        try {
	              response.getEntity().consumeContent();
	            } catch (IOException e) {
	              e.printStackTrace();
	            }   	  
	      }
	    }
  	  }
	  
	  
	  /**
	   * Collects every Property of a depth-0 PROPFIND sent without a property list.
	   */
	  public Vector propfindall(String path)
	    	throws PropfindException, MethodException, HttpClientException
  	  {
	    Vector list = new Vector();
	    Enumeration e = propfindMethod(path, 0, null);
	    while (e.hasMoreElements()) {
	      list.add((Property)e.nextElement());
	    }
	    return list;
  	  }

	  /**
	   * Returns the display names of a collection's members from a depth-1 PROPFIND, skipping the
	   * entry for the collection itself. For example, with domain /dav and path /docs/, the entry
	   * whose decoded href is /dav/docs is left out.
	   */
	  protected ArrayList listName(String path)
			throws PropfindException, MethodException, HttpClientException
	  {	 
	    Vector names = new Vector();
	    names.add(new PropertyName("DAV:", "displayname"));
	    Enumeration it = propfindMethod(path, 1, names);

	    ArrayList list = new ArrayList();
	    // normalize already removes a trailing slash, so this is domain plus the path without one.
	    String parentUrl = this.repository.getDomain() + normalize(path.endsWith("/") ? path
	      .substring(0, path.length() - 1) : path);

	    while (it.hasMoreElements()) {
	      ResponseEntity rsp = (ResponseEntity)it.nextElement();

	      String url = rsp.getHref();
	      try {
		        url = EncodeUtil.decodePath(url);
	      } catch (DecoderException e3) {
	          logger.error(e3, e3);
	      }
	      if (url.equals(parentUrl))
	      {
	        continue;
	      }
	      Enumeration e2 = rsp.getProperties();
	      while (e2.hasMoreElements()) {
	        Property next = (Property)e2.nextElement();
	        // Every displayname property of a member is added, so the list follows the server's
	        // response order.
	        if (next.getLocalName().equals("displayname")) {
	          list.add(next.getPropertyAsString());
	        }
	      }
	    }
	    return list;
	  }

	  /**
	   * Sends OPTIONS to the domain root with optional headers and copies back any response header
	   * whose name is already a key in the map. Every failure, whatever its type, becomes
	   * HttpClientException. The returned response's entity has been consumed in finally, so
	   * callers can rely only on its status line and headers.
	   */
	  public HttpResponse optionsMethod(HashMap headers)
			    throws HttpClientException, MethodException, ClientProtocolException, IOException
	  {	
	    int statusCode = -1;
	    HttpResponse response = null;
	    try {
		      HttpOptions httpSearch = null;
		      // Uses the domain field directly plus a slash, without normalizeUrl, so no path
		      // encoding is applied.
		      String path = this.repository.domain + "/";
		      httpSearch = new HttpOptions(path);
		      httpSearch.addHeader("Referer", this.repository.getRef());
		      
		      this.setDefaultHeader(httpSearch);
		      
		      if (headers != null) {
			        Set keys = headers.keySet();
			        Iterator it = keys.iterator();
			        while (it.hasNext()) {
			          Object next = it.next();
			          String value = (String)headers.get(next);
			          // Entries with null values are skipped rather than sent empty.
			          if (value != null) {
				            httpSearch.setHeader(next.toString(), value);
			          }
			          
			        }
		      }
		      
		      response = repository.getHttpClient().execute(repository.getHttpHost(), httpSearch);
		      statusCode = response.getStatusLine().getStatusCode();
		      
		      if (headers != null)
		      {
		        Header[] hdrList = response.getAllHeaders();
		        for (int i = 0; i < hdrList.length; i++) {
		          if (headers.containsKey(hdrList[i].getName())) {
		            headers.put(hdrList[i].getName(), hdrList[i].getValue());
		          }
		        }
		      }
	    } catch (Throwable t) {
	    	throw new HttpClientException(this.repository.getLang(), statusCode, t);
	    } finally {
	      if ((response != null) && (response.getEntity() != null)) {
	        try {
	        	response.getEntity().consumeContent();
	          } catch (IOException e) {
	            e.printStackTrace();
	          }   	  
	      }

	    }

	    return response;
	  }

	  /**
	   * PROPPATCH with neither lock token nor header map.
	   */
	  public void proppatch(String path, Vector operations)
			  throws ProppatchException, MethodException, HttpClientException
	  {
	    proppatchMethod(path, operations, null, null);
	  }

	  /**
	   * PROPPATCH that sends the lock token in an If header.
	   */
	  public void proppatch(String path, Vector operations, String lockToken)
			    throws ProppatchException, MethodException, HttpClientException
	  {
	    proppatchMethod(path, operations, lockToken, null);
	  }

	  /**
	   * PROPPATCH that sends the map's entries as headers and reads matching response headers
	   * back.
	   */
	  public void proppatch(String path, Vector operations, HashMap hashMap)
			  throws ProppatchException, MethodException, HttpClientException
	  {
	    proppatchMethod(path, operations, null, hashMap);
	  }

	  /**
	   * Applies a list of PropertySet operations in one PROPPATCH: each item with isAdd true
	   * becomes a set and any other item a remove, all under prefix S and in list order. Only 207
	   * counts as success.
	   */
	  protected void proppatchMethod(String path, Vector operations, String lockToken, HashMap hashMap)
	    throws ProppatchException, MethodException, HttpClientException
	  {
	    HttpResponse response = null;
	    int statusCode = -1;
	    try {
	      String ref = this.repository.getRef();
	      HttpPropPatch httpProppatch = new HttpPropPatch(normalizeUrl(path));
	      httpProppatch.setHeader("Referer", ref);
	      if (lockToken != null) {
	    	  // Same tagged-list form as in putMethod: <url> (<lock token>).
	    	  httpProppatch.setHeader("If", "<" + normalizeUrl(path) + "> (<" + lockToken + ">)");
	      }
	      
	      if(hashMap != null) {
			  for (Object name : hashMap.keySet()) {
				  httpProppatch.setHeader(name.toString(), (String)hashMap.get(name));
			  }
	      }
	      this.setDefaultHeader(httpProppatch);

	      // operations must not be null and must hold only PropertySet items, since each one is
	      // cast.
	      Enumeration e = operations.elements();
	      while (e.hasMoreElements()) {
	        PropertySet p = (PropertySet)e.nextElement();
	        if (p.isAdd())
	          httpProppatch.addPropertyToSet(p.getName(), p.getValue(), "S", p.getNamespace());
	        else {
	          httpProppatch.addPropertyToRemove(p.getName(), "S", p.getNamespace());
	        }
	      }
	      // Built only after every operation has been added, so all of them reach the request
	      // body.
	      httpProppatch.build();
	      
	      response = repository.getHttpClient().execute(repository.getHttpHost(), httpProppatch);

	      statusCode = response.getStatusLine().getStatusCode();
	      String reqXML = getEntityXML(httpProppatch.getEntity());
	      String resXML = getEntityXML(response.getEntity());
	      
	      if(hashMap != null) {
			  Header[] hdrList = response.getAllHeaders();
			  for (int i = 0; i < hdrList.length; i++) {
			    if (hashMap.containsKey(hdrList[i].getName())) {
			    	hashMap.put(hdrList[i].getName(), hdrList[i].getValue());
			    }
			  }
	      }
	      
	      if (statusCode != 207) {
	        String[] param = new String[1];
	        param[0] = path;
	        ProppatchException proppatchException = new ProppatchException(this.repository.getLang(), statusCode, param);

	        if (!proppatchException.getMessage().equals("")) {
	          proppatchException.setRequestXML(reqXML);
	          proppatchException.setResponseXML(resXML);
	          proppatchException.logging();
	          throw proppatchException;
	        }
	        MethodException methodException = new MethodException(this.repository.getLang(), statusCode, param);
	        if (methodException.getMessage().equals("")) {
	          methodException = new MethodException(this.repository.getLang(), 0, param);
	        }
	        methodException.setRequestXML(reqXML);
	        methodException.setResponseXML(resXML);
	        methodException.logging();
	        throw methodException;
	      }
	    }
	    catch (IOException e) {
	      logger.error("proppatch HttpClientException(3)");
	      logger.error(e, e);
	      throw new HttpClientException(this.repository.getLang(), 2, e);
	    } catch (Throwable t) {
	    	throw new HttpClientException(this.repository.getLang(), statusCode, t);
	    } finally {
	      if ((response != null) && (response.getEntity() != null)) {
	          try {
	            response.getEntity().consumeContent();
	          } catch (IOException e) {
	            e.printStackTrace();
	          }   	  
	      }
	    }
	  }

	  /**
	   * Public HEAD wrapper.
	   */
	  public void head(String path, HashMap headers)
	    throws MethodException, HttpClientException
	  {
	    headMethod(path, headers);
	  }

	  /**
	   * Sends HEAD with the map's entries as headers; any non-2xx status becomes MethodException,
	   * and the map is not filled from the response.
	   */
	  protected void headMethod(String path, HashMap headers)
	    throws MethodException, HttpClientException
	  {
	    HttpResponse response = null;
	    int statusCode = -1;
	    try {
	      String ref = this.repository.getRef();
	      HttpHead httpHead = new HttpHead(normalizeUrl(path));
	      httpHead.setHeader("Referer", ref);
	      if (headers != null) {
		        Set keys = headers.keySet();
		        Iterator it = keys.iterator();
		        while (it.hasNext()) {
		          Object next = it.next();
		          String value = (String)headers.get(next);
		          httpHead.setHeader(next.toString(), value);
		        }
	      }
	      this.setDefaultHeader(httpHead);
	      
	      response = this.repository.getHttpClient().execute(repository.getHttpHost(), httpHead);
	      statusCode = response.getStatusLine().getStatusCode();

	      // Reads any body to the end so the connection can be reused; the text is discarded.
	      getEntityXML(response.getEntity());

	      if ((statusCode < 200) || (statusCode >= 300)) {
	        String[] param = new String[1];
	        param[0] = path;
	        MethodException methodException = new MethodException(this.repository.getLang(), statusCode, param);
	        if (methodException.getMessage().equals("")) {
	          methodException = new MethodException(this.repository.getLang(), 0, param);
	        }
	        methodException.logging();
	        throw methodException;
	      }
	    }
	    catch (IOException e) {
	      logger.error(e, e);
	      throw new HttpClientException(this.repository.getLang(), 2, e);
	    } catch (Throwable t) {
	    	throw new HttpClientException(this.repository.getLang(), statusCode, t);
	    } finally {
	        if ((response != null) && (response.getEntity() != null)) {
	            try {
	              response.getEntity().consumeContent();
	            } catch (IOException e) {
	              e.printStackTrace();
	            }   	  
	        }
	    }
	  }

	  /**
	   * Downloads one file through the processor: sends GET with an optional If-None-Match, reads
	   * length, ETag, Last-Modified and Content-Range from the headers, rejects any non-2xx status
	   * (304 included), then streams the body to fileDownloadProcess.downLoad. The entity is
	   * consumed in finally after downLoad returns.
	   */
	  protected void getMethod(FileDownLoadProcessor fileDownloadProcess, String path, String name, String eTag, boolean softLock, String controlData)
	    throws MethodException, HttpClientException
	  {
	    CloseableHttpResponse response = null;		  
	    int statusCode = -1;
	    try {
	      String ref = this.repository.getRef();

	      // The file URL is path and name joined by a slash and then normalized, so a trailing
	      // slash on path does not produce a double slash.
	      HttpGet get = new HttpGet(normalizeUrl(path + "/" + name));
	      get.setHeader("Referer", ref);
	      this.setDefaultHeader(get);

	      if (eTag != null) {
	        get.setHeader("If-None-Match", eTag);
	      }

	      response = repository.getHttpClient().execute(repository.getHttpHost(), get);
	      statusCode = response.getStatusLine().getStatusCode();

	      int fileLength = 0;
	      String tagName = null;
	      String lastModified = null;
	      String rangeStr = null;
	      try
	      {
	        Header[] hdrList = response.getAllHeaders();
	        // Headers are matched on their lowercased text form; Content-Length may match anywhere
	        // in the line, while the other three must start it.
	        String lengthStr = "Content-Length:".toLowerCase();
	        for (int i = 0; i < hdrList.length; i++) {
	          Header header = hdrList[i];
	          String str = header.toString().toLowerCase().trim();
	          String temp;
	          if (str.indexOf(lengthStr) != -1) {
	            temp = str.replace(lengthStr, "");
	            temp = temp.replaceAll(" ", "");
	            // For "Content-Length: 2048" the lowercased line loses content-length: and all
	            // spaces, leaving 2048; the value must fit in an int.
	            fileLength = Integer.parseInt(temp);
	          } else if (str.startsWith("etag:")) {
	            // Each value is taken directly from the header rather than cut out of its
	            // text form.
	            tagName = header.getValue();
	          } else if (str.startsWith("last-modified:")) {
	            lastModified = header.getValue();
	          } else if (str.startsWith("content-range:")) {
	            rangeStr = header.getValue();
	          }

	        }

	      }
	      catch (Exception e)
	      {
	        logger.error(e, e);
	      }
	      if ((statusCode < 200) || (statusCode >= 300)) {
	        String[] param = new String[1];
	        // The message parameter joins path and name with no separator.
	        param[0] = path + name;
	        MethodException methodException = new MethodException(this.repository.getLang(), statusCode, param);
	        if (methodException.getMessage().equals("")) {
	          methodException = new MethodException(this.repository.getLang(), 0, param);
	        }
	        methodException.logging();
	        throw methodException;
	      }

	      // ETag and Last-Modified are passed on only when download resume is set to 1 or a soft
	      // lock is in use.
	      if ((repository.getDownloadredume().intValue() == 1) || softLock) {
	    	  fileDownloadProcess.setETag(tagName);
	    	  fileDownloadProcess.setLastModified(lastModified);
	      }

	      fileDownloadProcess.setResponseCode(statusCode);

	      // Only a 206 partial answer passes on the Content-Range, so the processor can tell where
	      // the bytes start.
	      if (statusCode == 206) {
	        fileDownloadProcess.setContentRange(rangeStr);
	      }
	      
	      fileDownloadProcess.downLoad(response.getEntity().getContent(), fileLength);
	    }
	    catch (IOException e) {
	      logger.error(e, e);
	      throw new HttpClientException(this.repository.getLang(), 2, e);
	    } catch (Throwable t) {
	    	throw new HttpClientException(this.repository.getLang(), statusCode, t);
	    } finally {
	      if ((response != null) && (response.getEntity() != null)) {
	        try {
	          response.getEntity().consumeContent();
	        } catch (IOException e) {
	          e.printStackTrace();
	        }   	  
	      }
	    }
	  }
	  
	  /**
	   * GET without extra headers; returns the open response.
	   */
	  public HttpResponse getMethod(String path, String name, String eTag) 
	    throws MethodException, HttpClientException
	  {
		  return getMethod(path, name, eTag, null);
	  }
	  
	  /**
	   * Sends GET and returns the response with its body unread; the caller owns it and must
	   * consume or close the entity. On a non-2xx status the entity is consumed here and a
	   * MethodException is thrown unwrapped.
	   */
	  public HttpResponse getMethod(String path, String name, String eTag, Map<String, String> map) 
	    throws MethodException, HttpClientException
	  {
		  int statusCode = -1;
		  try {
		      String ref = this.repository.getRef();

		      HttpGet get = new HttpGet(normalizeUrl(path + "/" + name));
		      get.setHeader("Referer", ref);
		      
		      if (map != null) {
		          for (String key : map.keySet()) {
		              // Map headers are set before the defaults, so a default never replaces them.
		              get.setHeader(key, map.get(key));
		          }
		      }
		      
		      this.setDefaultHeader(get);

		      // Set after the defaults, so the eTag replaces any default If-None-Match.
		      if (eTag != null) {
		        get.setHeader("If-None-Match", eTag);
		      }

		      HttpResponse response = repository.getHttpClient().execute(repository.getHttpHost(), get);
		      
			  statusCode = response.getStatusLine().getStatusCode();
			  if ((statusCode < 200) || (statusCode >= 300)) {
			        String[] param = new String[1];
			        param[0] = path + name;
			        MethodException methodException = new MethodException(this.repository.getLang(), statusCode, param);
			        methodException.logging();
			        EntityUtils.consume(response.getEntity());
			        throw methodException;
			  }
			  return response;
		  } catch (IOException e) {
			  logger.error(e, e);
			  throw new HttpClientException(this.repository.getLang(), 2, e);
		  } catch (MethodException e) {
			  throw e;
		  } catch (Throwable t) {
			  throw new HttpClientException(this.repository.getLang(), statusCode, t);
		  }
	  }

	  /**
	   * Returns the last AclProperty found by a depth-0 PROPFIND for acl, or null when none comes
	   * back; a PropfindException is turned into a MethodException with the same number.
	   */
	  public AclProperty aclfindMethod(String path)
	  	  throws HttpClientException, MethodException
	  {
	    try
	    {
	      Vector prop = new Vector();
	      prop.addElement("acl");
	      Enumeration e = propfindMethod(path, 0, prop);
	      AclProperty acl = null;
	      while (e.hasMoreElements()) {
	        Property next = (Property)e.nextElement();
	        if ((next instanceof AclProperty)) {
	          acl = (AclProperty)next;
	        }
	      }
	      return acl;
	    } catch (PropfindException e) {
	      throw new MethodException(this.repository.getLang(), e.getNumber());
	    }
	  }

	  /**
	   * Public wrapper returning the lock discovery property of a path.
	   */
	  public LockDiscoveryProperty getLock(String path)
	  	  throws HttpClientException, MethodException
	  {
	    return lockfindMethod(path);
	  }	 
	  
	  /**
	   * Returns the last LockDiscoveryProperty found by a depth-0 PROPFIND for lockdiscovery, or
	   * null; a PropfindException is re-raised as MethodException with its number.
	   */
	  protected LockDiscoveryProperty lockfindMethod(String path)
	  	  throws HttpClientException, MethodException
	  {
	    try
	    {
	      Vector prop = new Vector();
	      prop.addElement("lockdiscovery");
	      Enumeration e = propfindMethod(path, 0, prop);
	      LockDiscoveryProperty lock = null;
	      while (e.hasMoreElements()) {
	        Property next = (Property)e.nextElement();
	        if ((next instanceof LockDiscoveryProperty)) {
	          lock = (LockDiscoveryProperty)next;
	        }
	      }
	      return lock;
	    } catch (PropfindException e) {
	      throw new MethodException(this.repository.getLang(), e.getNumber());
	    }
	  }

	  /**
	   * Returns the last PrincipalCollectionSetProperty from a depth-0 PROPFIND, or null; unlike
	   * the acl and lock lookups, a PropfindException reaches the caller as is.
	   */
	  public PrincipalCollectionSetProperty principalCollectionSetFindMethod(String path)
	  	  throws PropfindException, HttpClientException, MethodException
	  {
	    Vector prop = new Vector();
	    prop.addElement("principal-collection-set");
	    Enumeration e = propfindMethod(path, 0, prop);
	    PrincipalCollectionSetProperty acl = null;
	    while (e.hasMoreElements()) {
	      Property next = (Property)e.nextElement();
	      if ((next instanceof PrincipalCollectionSetProperty)) {
	        acl = (PrincipalCollectionSetProperty)next;
	      }
	    }
	    return acl;
	  }

	  /**
	   * ACL request without a header map.
	   */
	  public void acl(String path, Ace[] aces, String lockToken)
	  	  throws HttpClientException, MethodException
	  {
	    aclMethod(path, aces, lockToken);
	  }

	  /**
	   * ACL request that also sends the map's entries as headers.
	   */
	  public void acl(String path, Ace[] aces, String lockToken, HashMap hashMap)
	  	  throws HttpClientException, MethodException
	  {
	    aclMethod(path, aces, lockToken, hashMap);
  }

	  /**
	   * ACL request with no header map.
	   */
	  protected void aclMethod(String path, Ace[] aces, String lockToken)
	  	  throws HttpClientException, MethodException
	  {
	    aclMethod(path, aces, lockToken, null);
	  }

	  /**
	   * Sends an ACL request holding every given Ace in array order; aces must not be null. Any
	   * non-2xx status becomes MethodException with both XML bodies attached.
	   */
	  protected void aclMethod(String path, Ace[] aces, String lockToken, HashMap hashMap)
	  	  throws HttpClientException, MethodException
	  {
	    HttpResponse response = null;
	    int statusCode = -1;
	    try {
	      String ref = this.repository.getRef();
	      HttpAcl httpAcl = new HttpAcl(normalizeUrl(path));
	      httpAcl.setHeader("Referer", ref);
	      // A non-empty lockToken is path-encoded and sent as the inheritable-false extension
	      // header, not as an If header.
	      if ((lockToken != null) && (lockToken.length() > 0)) {
	    	  httpAcl.setHeader("X-NG-ACL-INHERITABLE-FALSE", EncodeUtil.encodePath(lockToken));
	      }
	      
	      if(hashMap != null) {
			  for (Object name : hashMap.keySet()) {
				  httpAcl.setHeader(name.toString(), (String)hashMap.get(name));
			  }
	      }
	      this.setDefaultHeader(httpAcl);
	      for (int i = 0; i < aces.length; i++) {
	        httpAcl.addAce(aces[i]);
	      }
	      // Built after all aces have been added, so the body lists every one of them.
	      httpAcl.build();
	      
	      response = repository.getHttpClient().execute(repository.getHttpHost(), httpAcl);
	      statusCode = response.getStatusLine().getStatusCode();
	      String reqXML = getEntityXML(httpAcl.getEntity());
	      String resXML = getEntityXML(response.getEntity());
	      
	      if(hashMap != null) {
			  Header[] hdrList = httpAcl.getAllHeaders();
			  for (int i = 0; i < hdrList.length; i++) {
				if (hashMap.containsKey(hdrList[i].getName())) {
					hashMap.put(hdrList[i].getName(), hdrList[i].getValue());
				}
			  }
	      }
	      
	      if ((statusCode < 200) || (statusCode >= 300)) {
	        String[] param = new String[1];
	        param[0] = path;
	        MethodException methodException = new MethodException(this.repository.getLang(), statusCode, param);
	        if (methodException.getMessage().equals("")) {
	          methodException = new MethodException(this.repository.getLang(), 0, param);
	        }
	        methodException.setRequestXML(reqXML);
	        methodException.setResponseXML(resXML);
	        methodException.logging();
	        throw methodException;
	      }
	    }
	    catch (IOException e) {
	      logger.error(e, e);
	      throw new HttpClientException(this.repository.getLang(), 2, e);
	    } catch (Throwable t) {
		  throw new HttpClientException(this.repository.getLang(), statusCode, t);
	    } finally {
		  if ((response != null) && (response.getEntity() != null)) {
		    try {
		      response.getEntity().consumeContent();
		    } catch (IOException e) {
		      e.printStackTrace();
		    }   	  
		  }
	    }
	  }

	  /**
	   * Returns the first lock whose owner equals the login id exactly, or null when locks is null
	   * or none matches.
	   */
	  public Lock hasLock(Lock[] locks, String loginid)
	  {
	    if (locks == null) {
	      return null;
	    }
	    for (int i = 0; i < locks.length; i++) {
	      if (locks[i].getOwner().equals(loginid)) {
	        return locks[i];
	      }
	    }
	    return null;
	  }

	  /**
	   * Locks the path on behalf of the repository's login id.
	   */
	  public void lock(String path)
	  	  throws HttpClientException, MethodException
	  {
	    lockMethod(path, this.repository.getLoginid());
	  }

	  /**
	   * Locks the path with a caller-chosen owner.
	   */
	  public void lock(String path, String loginid)
	  	  throws HttpClientException, MethodException
	  {
	    lockMethod(path, loginid);
	  }

	  /**
	   * Sends LOCK with loginid as owner; any non-2xx status becomes MethodException with both XML
	   * bodies attached. When the repository reports a server version whose major number is below
	   * 4, the readonly property is first set to 2 through setProperty.
	   */
	  protected void lockMethod(String path, String loginid)
	  	  throws HttpClientException, MethodException
	  {
	    HttpResponse response = null;
	    int statusCode = -1;
	    try {
	      
	      if ((repository.getProselfServerVersion() != null) && (!repository.getProselfServerVersion().equals(""))) {
		        boolean oldServer = false;
		        String versionStr = repository.getProselfServerVersion();
		        try {
			          // For 3.2.1, the first part 3 is below 4, so the server counts as old; 4.0
			          // does not.
			          String[] versionArray = versionStr.split("\\.");
			          oldServer = Integer.parseInt(versionArray[0]) < 4;
		        }
		        catch (Exception e) {
		        	// an unparsable version is treated like a current server
		        }
		        
		        // The readonly PROPPATCH runs before the LOCK, so it is already in place if the
		        // lock then fails.
		        if (oldServer) {
		          setProperty(path, "http://www.northgrid.co.jp/proself/", "readonly", "2");
		        }

		      }

	      String ref = this.repository.getRef();
	      HttpLock httpLock = new HttpLock(normalizeUrl(path));
	      httpLock.setHeader("Referer", ref);
	      this.setDefaultHeader(httpLock);
	      
	      // Owner is set before build so it is included in the lock request body.
	      httpLock.setOwner(loginid);	      
	      httpLock.build();

	      response = repository.getHttpClient().execute(repository.getHttpHost(), httpLock);
	      statusCode = response.getStatusLine().getStatusCode();
	      String reqXML = getEntityXML(httpLock.getEntity());
	      String resXML = getEntityXML(response.getEntity());
	      
	      if ((statusCode < 200) || (statusCode >= 300)) {
	        String[] param = new String[1];
	        param[0] = path;
	        MethodException methodException = new MethodException(this.repository.getLang(), statusCode, param);
	        if (methodException.getMessage().equals("")) {
	          methodException = new MethodException(this.repository.getLang(), 0, param);
	        }
	        methodException.setRequestXML(reqXML);
	        methodException.setResponseXML(resXML);
	        methodException.logging();
	        throw methodException;
	      }
	    }
	    catch (IOException e) {
	      logger.error(e, e);
	      throw new HttpClientException(this.repository.getLang(), 2, e);
	    } catch (Throwable t) {
		  throw new HttpClientException(this.repository.getLang(), statusCode, t);
	    } finally {
		  if ((response != null) && (response.getEntity() != null)) {
		    try {
		      response.getEntity().consumeContent();
		    } catch (IOException e) {
		      e.printStackTrace();
		    }   	  
		  }
	    }
  }
	  
	  /**
	   * Public UNLOCK wrapper; token should be the one returned when the lock was taken.
	   */
	  public void unlock(String path, String token)
	  	  throws HttpClientException, MethodException
	  {
	    unlockMethod(path, token);
	  }

	  /**
	   * Sends UNLOCK with the given lock token; any non-2xx status becomes MethodException with
	   * both XML bodies attached.
	   */
	  protected void unlockMethod(String path, String token)
	  	  throws HttpClientException, MethodException
	  {
	      HttpResponse response = null;
	      int statusCode = -1;
	    try {
	      String ref = this.repository.getRef();
	      HttpUnlock httpUnLock = new HttpUnlock(normalizeUrl(path));
	      httpUnLock.setHeader("Referer", ref);
		  
	      httpUnLock.setLockToken(token);
	      this.setDefaultHeader(httpUnLock);
	      
	      response = repository.getHttpClient().execute(repository.getHttpHost(), httpUnLock);
		  statusCode = response.getStatusLine().getStatusCode();
		  String reqXML = getEntityXML(httpUnLock.getEntity());
		  String resXML = getEntityXML(response.getEntity());	      
	      
	      if ((statusCode < 200) || (statusCode >= 300)) {
	        String[] param = new String[1];
	        param[0] = path;
	        MethodException methodException = new MethodException(this.repository.getLang(), statusCode, param);
	        if (methodException.getMessage().equals("")) {
	          methodException = new MethodException(this.repository.getLang(), 0, param);
	        }
	        methodException.setRequestXML(reqXML);
	        methodException.setResponseXML(resXML);
	        methodException.logging();
	        throw methodException;
	      }
	    }
	    catch (IOException e) {
	      logger.error(e, e);
	      throw new HttpClientException(this.repository.getLang(), 2, e);
	    } catch (Throwable t) {
		  throw new HttpClientException(this.repository.getLang(), statusCode, t);
	    } finally {
		  if ((response != null) && (response.getEntity() != null)) {
		    try {
		      response.getEntity().consumeContent();
		    } catch (IOException e) {
		      e.printStackTrace();
		    }   	  
		  }
	    }						
	  }

	  /**
	   * Sends OPTIONS to the path and returns true only when the answer is 200 and carries the
	   * server version header, whatever its value; any other status gives false.
	   */
	  public boolean isProselfServer(String path)
	  	  throws HttpClientException
	  {
	      String ref = this.repository.getRef();
	      HttpResponse response = null;
	      int statusCode = -1;
	      try {
		      HttpOptions options = new HttpOptions(normalizeUrl(path));
		      options.setHeader("Referer", ref);
			  this.setDefaultHeader(options);
		  
			  response = this.repository.getHttpClient().execute(repository.getHttpHost(), options);
		      statusCode = response.getStatusLine().getStatusCode();
	      
		      if (statusCode == 200) {
		        Header header = response.getFirstHeader("X-NG-Proself-Version");
		        return header != null;
		      }	      
		      return false;
	      }
	      catch (ClientProtocolException e) {
		      logger.error(e, e);
		      // Unlike most methods, a ClientProtocolException is reported here with code 1.
		      throw new HttpClientException(this.repository.getLang(), 1, e);
		  }
	      catch (IOException e) {
		      logger.error(e, e);
		      throw new HttpClientException(this.repository.getLang(), 2, e);
		  }
	      catch (Throwable t) {
	    	  throw new HttpClientException(this.repository.getLang(), statusCode, t);
	      } finally {
			  if ((response != null) && (response.getEntity() != null)){
			    try {
			      response.getEntity().consumeContent();
			    } catch (IOException e) {
			      e.printStackTrace();
			    }		    	  
			  }
		  }		 	  
	  }


	  /**
	   * Cleans a path into slash-separated form with one leading slash and no trailing slash
	   * (except for the root). Steps run in order: backslashes to slashes, a leading slash added,
	   * /./ segments removed, each /../ dropped together with the segment before it, repeated
	   * slashes folded, then a trailing slash removed. For example, a\b/./c/../d// becomes /a/b/d.
	   * Null gives null.
	   */
	  public static String normalize(String path)
	  {
	    if (path == null) return null;

	    String normalized = path;

	    if (normalized.indexOf('\\') >= 0)
	    {
	      normalized = normalized.replace('\\', '/');
	    }
	    if (!normalized.startsWith("/"))
	    {
	      normalized = "/" + normalized;
	    }

	    while (true)
	    {
	      int index = normalized.indexOf("/./");
	      if (index < 0) {
	        break;
	      }
	      // Keeps the second slash of /./, for example /a/./b becomes /a/b.
	      normalized = normalized.substring(0, index) + normalized.substring(index + 2);
	    }

	    while (true)
	    {
	      int index = normalized.indexOf("/../");
	      if (index < 0) {
	        break;
	      }
	      // A /../ at the very start cannot climb higher, so the whole result becomes the root.
	      if (index == 0) {
	        return "/";
	      }
	      // index2 is the slash that starts the previous segment; in /a/b/../c it is the slash
	      // before b, giving /a/c.
	      int index2 = normalized.lastIndexOf('/', index - 1);
	      normalized = normalized.substring(0, index2) + normalized.substring(index + 3);
	    }

	    while (true)
	    {
	      int index = normalized.indexOf("//");
	      if (index < 0) break;
	      normalized = normalized.substring(0, index) + normalized.substring(index + 1);
	    }

	    // The length check keeps a lone / as the root instead of emptying it.
	    if ((normalized.endsWith("/")) && (normalized.length() > 1)) {
	      normalized = normalized.substring(0, normalized.length() - 1);
	    }

	    return normalized;
	  }

	  /**
	   * Normalizes the path, puts the repository domain in front, normalizes again and encodes the
	   * result with EncodeUtil.encodePath. For a root path the trailing slash is put back, so with
	   * domain /dav an empty path becomes /dav/ rather than /dav.
	   */
	  protected String normalizeUrl(String path)
	    throws UnsupportedEncodingException
	  {
		String encodePath = normalize(path);
		String url = normalize(this.repository.getDomain() + encodePath);
		if (encodePath.equals("/") && !url.equals("/"))
		{
			url = url + "/";
		}
		
		encodePath = EncodeUtil.encodePath(url);
		return encodePath;
	  }

	  /**
	   * Wraps text in a CDATA section after replacing each ]]> with ]]&gt;, so the text cannot end
	   * the section early; for example a]]>b becomes <![CDATA[a]]&gt;b]]>. str must not be null.
	   */
	  public static String encloseCDATA(String str)
	  {
	    String encoded_source = StringUtil.replaceString(str.toString(), "]]>", "]]&gt;");
        str = "<![CDATA[" + encoded_source + "]]>";
	    return str;
	  }

  /**
   * Reads the whole entity as a string, which consumes its stream; a null entity, a parse failure
   * or an I/O failure all give an empty string, so bodies attached to exceptions may be empty.
   */
  private String getEntityXML(HttpEntity entity) {
	  	if (entity == null) {
	  		return "";
	  	}
	  	
	  	try {
		  	return EntityUtils.toString(entity);
		  	
	  	} catch (ParseException e) {
		  	return "";
	  	} catch (IOException e) {
		  	return "";
	  	}
  	}
  
  /**
   * Adds each default header only when the request has no header of that name yet, so call order
   * decides priority: headers set before this call win, and headers set after it with setHeader
   * replace the default.
   */
  private void setDefaultHeader(AbstractHttpMessage method) {
	  
	  if (defaultHeader != null) {
		  Iterator<Object> i = defaultHeader.keySet().iterator();
		  while(i.hasNext()) {
			  Object obj = i.next();
			  Header[] hdr = method.getHeaders(obj.toString());
			  if (hdr == null || hdr.length == 0) {
				  method.setHeader(obj.toString(), (String)defaultHeader.get(obj));
		  }
	  }
  	}

    
  }
  
  /**
   * Cleanup hook called from finalize; it does nothing here.
   */
  public void release()
  {
  }
}
