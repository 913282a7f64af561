/*
 * Keys for the proxy host, port, user name and password, all under the proself.client.proxy
 * prefix. The explicit final repeats what an interface field already is.
 */
package jp.prisalio.sakurapocket.synctool.webdav.constants;

public interface ProxyPropertiesConstants {
	
	/** プロキシサーバ ホスト */
	public static final String USER_PROPERTY_PROXY_HOST = "proself.client.proxy.host";

	/** プロキシサーバ ポート */
	public static final String USER_PROPERTY_PROXY_PORT = "proself.client.proxy.port";

	/** プロキシサーバ ユーザ名 */
	public static final String USER_PROPERTY_PROXY_USER = "proself.client.proxy.user";

	/** プロキシサーバ パスワード */
	public static final String USER_PROPERTY_PROXY_PASSWORD = "proself.client.proxy.password";
	
}
