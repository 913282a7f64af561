package jp.prisalio.sakurapocket.synctool.webdav;

import com.belladati.httpclientandroidlib.Consts;
import com.belladati.httpclientandroidlib.Header;
import com.belladati.httpclientandroidlib.HttpException;
import com.belladati.httpclientandroidlib.HttpHost;
import com.belladati.httpclientandroidlib.HttpRequest;
import com.belladati.httpclientandroidlib.HttpRequestInterceptor;
import com.belladati.httpclientandroidlib.HttpResponse;
import com.belladati.httpclientandroidlib.auth.AuthScope;
import com.belladati.httpclientandroidlib.auth.AuthState;
import com.belladati.httpclientandroidlib.auth.ChallengeState;
import com.belladati.httpclientandroidlib.auth.UsernamePasswordCredentials;
import com.belladati.httpclientandroidlib.client.methods.HttpOptions;
import com.belladati.httpclientandroidlib.client.protocol.ClientContext;
import com.belladati.httpclientandroidlib.conn.params.ConnRoutePNames;
import com.belladati.httpclientandroidlib.conn.scheme.PlainSocketFactory;
import com.belladati.httpclientandroidlib.conn.scheme.Scheme;
import com.belladati.httpclientandroidlib.conn.scheme.SchemeRegistry;
import com.belladati.httpclientandroidlib.conn.ssl.SSLSocketFactory;
import com.belladati.httpclientandroidlib.impl.auth.BasicScheme;
import com.belladati.httpclientandroidlib.impl.client.DefaultHttpClient;
import com.belladati.httpclientandroidlib.impl.conn.PoolingClientConnectionManager;
import com.belladati.httpclientandroidlib.params.HttpConnectionParams;
import com.belladati.httpclientandroidlib.protocol.HttpContext;
import com.belladati.httpclientandroidlib.util.EntityUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import jp.prisalio.sakurapocket.synctool.util.ClientAuthenticationSSLSocketFactory;
import jp.prisalio.sakurapocket.synctool.util.EncodeUtil;
import jp.prisalio.sakurapocket.synctool.util.excption.FailedProselfLoginException;
import jp.prisalio.sakurapocket.synctool.webdav.constants.ProxyPropertiesConstants;
import jp.prisalio.sakurapocket.synctool.webdav.constants.UserPropertiesConstants;
import jp.prisalio.sakurapocket.synctool.webdav.util.FolderNameSet;

/**
 * One connection to the WebDAV server: the HTTP client with the login's credentials, the host,
 * the domain (the path prefix of every WebDAV URL, e.g. "/alice") and what the login learned
 * about the server.
 */
public class WebDavRepository implements UserPropertiesConstants, ProxyPropertiesConstants {

	/**
	 * Login modes are bit flags that callers add up; NORMAL is plain http with no proxy.
	 */
	public static final int LOGIN_MODE_NORMAL = 0;
	public static final int LOGIN_MODE_HTTPS = 1;
	/** https without a client certificate: the server is checked as with plain https. */
	public static final int LOGIN_MODE_HTTPS_NOVERIFY = 2;
	/** https with the client certificate of the key store, trusting only the trust store. */
	public static final int LOGIN_MODE_HTTPS_CLIENT_AUTHENTICATE = 4;
	public static final int LOGIN_MODE_PROXY = 8;

	private static final int CONNECTION_TIMEOUT = 30000;
	private static final int SOCKET_TIMEOUT = 60000;

	private final HashMap<String, String> propertyMap;

	private String host;
	private int port;
	/**
	 * The path prefix of every WebDAV URL without a trailing slash; "" when the server URL has no
	 * path.
	 */
	protected String domain;

	private String proxy_host = null;
	private int proxy_port = -1;
	private String proxy_user = null;
	private String proxy_password = null;

	private DefaultHttpClient httpClient = null;
	private HttpHost httpHost = null;
	private String ref = null;
	private String loginid = null;
	private String proselfServerVersion = null;
	private Locale lang = Locale.getDefault();

	private HashMap<String, FolderNameSet> folderTypeCache = new HashMap<String, FolderNameSet>();

	/**
	 * Reads host, port and domain from the property map (RepositoryPreferences.getPropertyMap);
	 * hostname is used only when the map names no host.
	 */
	public WebDavRepository(HashMap<String, String> propertyMap, String hostname) {
		this.propertyMap = propertyMap;

		String mapHost = propertyMap.get(USER_PROPERTY_HOST);
		this.host = (mapHost == null || mapHost.length() == 0) ? hostname : mapHost;

		String mapPort = propertyMap.get(USER_PROPERTY_PORT);
		try {
			this.port = Integer.parseInt(mapPort);
		} catch (NumberFormatException e) {
			this.port = -1;
		}

		String mapDomain = propertyMap.get(USER_PROPERTY_DOMAIN);
		if (mapDomain == null) {
			mapDomain = "";
		}
		while (mapDomain.endsWith("/")) {
			mapDomain = mapDomain.substring(0, mapDomain.length() - 1);
		}
		if (mapDomain.length() > 0 && !mapDomain.startsWith("/")) {
			mapDomain = "/" + mapDomain;
		}
		this.domain = mapDomain;
	}

	public boolean login(String user, String password, int loginMode) throws Exception {
		return login(user, password, loginMode, null, null, null);
	}

	/**
	 * Creates the HTTP client for the mode and checks the credentials with an OPTIONS request on
	 * the domain root (domain + "/"), which also gives the server version (X-NG-Proself-Version).
	 * The entries of headers (e.g. User-Agent) are sent with it. Any status outside 2xx throws a
	 * FailedProselfLoginException without cause carrying the status (401 wrong user or password,
	 * 407 proxy authentication) and the response body; network errors are thrown as they are.
	 */
	public boolean login(String user, String password, int loginMode, KeyStore keyStore,
			KeyStore trustStore, HashMap headers) throws Exception {
		boolean https = (loginMode & LOGIN_MODE_HTTPS) != 0;
		String scheme = https ? "https" : "http";
		int targetPort = port > 0 ? port : (https ? 443 : 80);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		if (https) {
			schemeRegistry.register(new Scheme("https", 443,
					createSSLSocketFactory(loginMode, keyStore, trustStore)));
		}

		DefaultHttpClient client = new DefaultHttpClient(
				new PoolingClientConnectionManager(schemeRegistry));
		HttpConnectionParams.setConnectionTimeout(client.getParams(), CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(client.getParams(), SOCKET_TIMEOUT);

		final UsernamePasswordCredentials targetCredentials =
				new UsernamePasswordCredentials(user, password);
		client.getCredentialsProvider().setCredentials(new AuthScope(host, targetPort),
				targetCredentials);

		UsernamePasswordCredentials proxyCredentials = null;
		if ((loginMode & LOGIN_MODE_PROXY) != 0 && proxy_host != null && proxy_host.length() > 0) {
			HttpHost proxy = new HttpHost(proxy_host, proxy_port);
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			if (proxy_user != null && proxy_user.length() > 0) {
				proxyCredentials = new UsernamePasswordCredentials(proxy_user,
						proxy_password == null ? "" : proxy_password);
				client.getCredentialsProvider().setCredentials(
						new AuthScope(proxy_host, proxy_port), proxyCredentials);
			}
		}

		// Basic credentials go with every request from the start, so a request whose body can be
		// sent only once (PUT from a stream) is not answered with a challenge it cannot repeat.
		final UsernamePasswordCredentials preemptiveProxyCredentials = proxyCredentials;
		client.addRequestInterceptor(new HttpRequestInterceptor() {
			public void process(HttpRequest request, HttpContext context)
					throws HttpException, IOException {
				AuthState targetState = (AuthState) context
						.getAttribute(ClientContext.TARGET_AUTH_STATE);
				if (targetState != null && targetState.getAuthScheme() == null) {
					targetState.update(new BasicScheme(Consts.UTF_8), targetCredentials);
				}
				AuthState proxyState = (AuthState) context
						.getAttribute(ClientContext.PROXY_AUTH_STATE);
				if (preemptiveProxyCredentials != null && proxyState != null
						&& proxyState.getAuthScheme() == null) {
					proxyState.update(new BasicScheme(ChallengeState.PROXY), preemptiveProxyCredentials);
				}
			}
		}, 0);

		HttpHost targetHost = new HttpHost(host, targetPort, scheme);
		String rootPath = EncodeUtil.encodePath(domain + "/");
		String referer = targetHost.toURI() + rootPath;

		HttpOptions options = new HttpOptions(rootPath);
		options.setHeader("Referer", referer);
		if (headers != null) {
			Iterator it = headers.keySet().iterator();
			while (it.hasNext()) {
				Object name = it.next();
				Object value = headers.get(name);
				if (value != null) {
					options.setHeader(name.toString(), value.toString());
				}
			}
		}

		HttpResponse response = client.execute(targetHost, options);
		try {
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode < 200 || statusCode >= 300) {
				FailedProselfLoginException e = new FailedProselfLoginException(
						"Login failed. HTTP status " + statusCode);
				e.setResponseCode(statusCode);
				if (response.getEntity() != null) {
					e.setResponseXML(EntityUtils.toString(response.getEntity()));
				}
				client.getConnectionManager().shutdown();
				throw e;
			}
			Header version = response.getFirstHeader("X-NG-Proself-Version");
			this.proselfServerVersion = version == null ? null : version.getValue();
		} finally {
			EntityUtils.consume(response.getEntity());
		}

		this.httpClient = client;
		this.httpHost = targetHost;
		this.ref = referer;
		this.loginid = user;
		return true;
	}

	private SSLSocketFactory createSSLSocketFactory(int loginMode, KeyStore keyStore,
			KeyStore trustStore) throws GeneralSecurityException {
		if ((loginMode & LOGIN_MODE_HTTPS_CLIENT_AUTHENTICATE) != 0) {
			return ClientAuthenticationSSLSocketFactory.create(keyStore, trustStore);
		}
		return SSLSocketFactory.getSocketFactory();
	}

	public DefaultHttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * Scheme, host and port of the server; request URIs are paths relative to it.
	 */
	public HttpHost getHttpHost() {
		return httpHost;
	}

	public String getDomain() {
		return domain;
	}

	/**
	 * Paths given to the FileManager "R" methods are already domain-relative, and WebDavManager
	 * prepends the domain itself, so the path is returned unchanged.
	 */
	public String getAbsolutePath(String path) {
		return path;
	}

	/**
	 * The Referer sent with every request: the URL of the domain root, e.g.
	 * "http://host:8080/alice/".
	 */
	public String getRef() {
		return ref;
	}

	public Locale getLang() {
		return lang;
	}

	/**
	 * The user name of the login; lock owners are compared with it.
	 */
	public String getLoginid() {
		return loginid;
	}

	/**
	 * The X-NG-Proself-Version header of the login response, or null when the server sent none.
	 */
	public String getProselfServerVersion() {
		return proselfServerVersion;
	}

	/**
	 * "proself.download.resume" of the property map as a number; 1 means resuming downloads is
	 * on. A missing or non-numeric value gives 0.
	 */
	public Integer getDownloadredume() {
		try {
			return Integer.valueOf(propertyMap.get(USER_PROPERTY_DOWNLOAD_REDUME).trim());
		} catch (Exception e) {
			return Integer.valueOf(0);
		}
	}

	/**
	 * Caches the folder type of a path. The version-control type is not kept: no caller reads it.
	 */
	public void addAbsoluteFolderTypeCache(String path, String folderType, String versionType) {
		folderTypeCache.put(path, new FolderNameSet(folderType, path));
	}

	/**
	 * The cached folder type of the path, or null when it has not been looked up yet.
	 */
	public FolderNameSet getAbsoluteFolderTypeCache(String path) {
		return folderTypeCache.get(path);
	}

	public void setProxy_host(String proxy_host) {
		this.proxy_host = proxy_host;
	}

	public void setProxy_port(int proxy_port) {
		this.proxy_port = proxy_port;
	}

	public void setProxy_user(String proxy_user) {
		this.proxy_user = proxy_user;
	}

	public void setProxy_password(String proxy_password) {
		this.proxy_password = proxy_password;
	}
}
