/*
 * Creates a WebDavRepository and logs it in, choosing the login mode from the connection
 * properties. The shorter overloads fill in null for the property map, stores and options, and all
 * of them reach the seven-argument version. That version reads proxy settings and
 * "proself.server.protocol" from the map. It picks the proxy or direct path, adds mode flags for
 * HTTPS, client certificates or no verification, and calls login. A false result and any other
 * exception both surface as FailedProselfLoginException.
 */
package jp.prisalio.sakurapocket.synctool.util;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;

import jp.prisalio.sakurapocket.synctool.util.excption.FailedProselfLoginException;
import jp.prisalio.sakurapocket.synctool.webdav.WebDavRepository;
import jp.prisalio.sakurapocket.synctool.webdav.constants.ProxyPropertiesConstants;
import jp.prisalio.sakurapocket.synctool.webdav.constants.UserPropertiesConstants;

import org.apache.log4j.Logger;

/**
 * リポジトリログインユーティリティ
 *
 */
public class RepositoryUtil implements UserPropertiesConstants,
                                ProxyPropertiesConstants {
    private static Logger logger = Logger.getLogger(RepositoryUtil.class);

    /**
     * リポジトリログインユーティリティ
     *
     * @param username PROSELFのユーザID
     * @param password PROSELFのユーザパスワード
     * @param hostname PROSELFのホスト名
     * @return WebDavRepositoryのインスタンス
     * @throws IOException 例外
     * @throws KeyManagementException 例外
     * @throws UnrecoverableKeyException 例外
     * @throws NoSuchAlgorithmException 例外
     * @throws KeyStoreException 例外
     * @throws FailedProselfLoginException
     */
    public static WebDavRepository getRepository(String username, String password, String hostname)
            throws IOException, KeyManagementException, UnrecoverableKeyException,
                   NoSuchAlgorithmException, KeyStoreException ,
                   FailedProselfLoginException {

        // Without a property map the defaults from UserPropertiesPropertyMap are used.
        return getRepository(username, password, null, hostname);
    }

    /**
     * リポジトリログインユーティリティ (ProselfユーザID，Proselfパスワードのset)
     *
     * @param username PROSELFのユーザID
     * @param password PROSELFのユーザパスワード
     * @param propertyMap ProSelfサーバの接続に必要なProperty情報を保持する<br>
     *            （*.sync.propertiesの場合はnullを指定すること）
  * @param hostname PROSELFのホスト名
     * @return WebDavRepositoryのインスタンス
     * @throws FailedProselfLoginException
     */
    public static WebDavRepository getRepository(String username, String password,
            AbstPropertyMap propertyMap, String hostname)
            throws FailedProselfLoginException {
        return getRepository(username, password, propertyMap, hostname, null, null);
    }

    /**
     * リポジトリログインユーティリティ (ProselfユーザID，Proselfパスワードのset)
     *
     * @param username PROSELFのユーザID
     * @param password PROSELFのユーザパスワード
     * @param propertyMap ProSelfサーバの接続に必要なProperty情報を保持する
     * （*.sync.propertiesの場合はnullを指定すること）
     * @param hostname PROSELFのホスト名
     * @param keyStore クライアント証明書のキーストア
     * @param trustStore サーバ証明書のトラストストア
     * @return WebDavRepositoryのインスタンス
     * @throws FailedProselfLoginException
     */
    public static WebDavRepository getRepository(String username, String password,
            AbstPropertyMap propertyMap, String hostname, KeyStore keyStore, KeyStore trustStore)
            throws FailedProselfLoginException {
        return getRepository(username, password,
                propertyMap, hostname, keyStore, trustStore, null);
    }

    /**
     * Entry point for all overloads; options is passed unchanged to the login calls that take it.
     */
    public static WebDavRepository getRepository(String username, String password,
            AbstPropertyMap propertyMap, String hostname, KeyStore keyStore, KeyStore trustStore,
            HashMap options)
            throws FailedProselfLoginException {
        try {
            // Null means the defaults from UserPropertiesPropertyMap are used.
            if (propertyMap == null) {
                propertyMap = new UserPropertiesPropertyMap();
            }
            HashMap<String, String> propertyHashMap = propertyMap.getPropertyMap();

            final String proxy_host = propertyHashMap.get("proself.client.proxy.host");
            final String proxy_port = propertyHashMap.get("proself.client.proxy.port");
            final String proxy_user = propertyHashMap.get("proself.client.proxy.user");
            final String proxy_password = propertyHashMap.get("proself.client.proxy.password");

            // nullの場合は空文字とする
            final String _proxy_host = proxy_host == null ? "" : proxy_host;
            final String _proxy_port = proxy_port == null ? "" : proxy_port;
            final String _proxy_user = proxy_user == null ? "" : proxy_user;
            final String _proxy_password = proxy_password == null ? "" : proxy_password;

            final WebDavRepository repository;
            boolean isLogin = false;

            // The repository is created before the login result is known; it is returned only when
            // login succeeds.
            repository = new WebDavRepository(propertyHashMap, hostname);

            int loginMode = WebDavRepository.LOGIN_MODE_NORMAL;
            // The direct path is taken only when both host and port are empty; if either is set,
            // the proxy path is used.
            if (_proxy_host.isEmpty() && _proxy_port.isEmpty()) {
                String protocol = propertyHashMap.get("proself.server.protocol");
                if (protocol == null) {
                    // With no protocol property, the three-argument login is used with mode 0, and
                    // no stores or options are passed.
                    isLogin = repository.login(username, password, 0);
                }
                else if (protocol.equals("https")) {
                    // HTTPS adds LOGIN_MODE_HTTPS; client authentication is added only when both
                    // stores are given, otherwise NOVERIFY is added and null stores are passed.
                    loginMode += WebDavRepository.LOGIN_MODE_HTTPS;

                    if (keyStore != null && trustStore != null) {
                        loginMode += WebDavRepository.LOGIN_MODE_HTTPS_CLIENT_AUTHENTICATE;

                        isLogin = repository.login(username, password, loginMode, keyStore, trustStore,
                                options);
                    }
                    else {
                        loginMode += WebDavRepository.LOGIN_MODE_HTTPS_NOVERIFY;

                        isLogin = repository.login(username, password, loginMode, null, null,
                                options);
                    }
                }
                else if (protocol.equals("http")) {
                    // Plain http and any other protocol value both log in with the normal mode and
                    // no stores.
                    isLogin = repository.login(username, password, loginMode, null, null, options);
                }
                else {
                    isLogin = repository.login(username, password, loginMode, null, null, options);
                }
            }
            else {
                repository.setProxy_host(_proxy_host);
                // An empty or non-numeric port throws NumberFormatException here, which the catch
                // below turns into a login failure.
                repository.setProxy_port(Integer.parseInt(_proxy_port));

                repository.setProxy_user(_proxy_user);
                repository.setProxy_password(_proxy_password);

                final String protocol = propertyHashMap.get("proself.server.protocol");

                // The proxy flag is added only when a protocol is set; with no protocol the mode-0
                // login runs, while the proxy fields are already set on the repository.
                if (protocol != null) {
                    loginMode += WebDavRepository.LOGIN_MODE_PROXY;
                }

                if (protocol == null) {
                    isLogin = repository.login(username, password, 0);
                }
                else if (protocol.equals("https")) {
                    // Same HTTPS and client-certificate choice as the direct path, now on top of
                    // LOGIN_MODE_PROXY.
                    loginMode += WebDavRepository.LOGIN_MODE_HTTPS;

                    if (keyStore != null && trustStore != null) {
                        loginMode += WebDavRepository.LOGIN_MODE_HTTPS_CLIENT_AUTHENTICATE;

                        isLogin = repository.login(username, password, loginMode, keyStore, trustStore,
                                options);
                    }
                    else {
                        loginMode += WebDavRepository.LOGIN_MODE_HTTPS_NOVERIFY;

                        isLogin = repository.login(username, password, loginMode, null, null, options);
                    }
                }
                else if (protocol.equals("http")) {
                    isLogin = repository.login(username, password, loginMode, null, null, options);
                }
                else {
                    isLogin = repository.login(username, password, loginMode, null, null, options);
                }
            }

            // A false login result is turned into an exception, so callers never receive a
            // repository that is not logged in.
            if(!isLogin) {
                throw new FailedProselfLoginException("Login failed.");
            }

            return repository;
        }
        catch (FailedProselfLoginException e) {
            // FailedProselfLoginExceptionはラップせずそのままthrowする
            throw e;
        }
        catch (Exception e) {
            // Any other failure, including the port parse and the login calls, is wrapped with its
            // cause kept.
            throw new FailedProselfLoginException("Login failed. Exception occurred.", e);
        }
    }
}
