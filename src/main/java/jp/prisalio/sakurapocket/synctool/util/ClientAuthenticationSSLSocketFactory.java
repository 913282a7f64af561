/*
 * Builds TLS sockets from an SSLContext that holds a client key store and a trust store, for
 * servers that require client certificates. create builds the context from both stores, and the
 * two createSocket overrides take their sockets from it.
 */
package jp.prisalio.sakurapocket.synctool.util;

import com.belladati.httpclientandroidlib.conn.ssl.SSLSocketFactory;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * HTTPクライアント証明書が必要な場合のLayeredSocketFactory
 * 
 */
public class ClientAuthenticationSSLSocketFactory extends SSLSocketFactory {

	private final SSLContext sslcontext;

	/**
	 * コンストラクタ
	 * 
	 * @param keyStore
	 *            SSLアクセスに用いるキーストア
	 * @throws KeyManagementException
	 *             キーストア関係の例外
	 * @throws UnrecoverableKeyException
	 *             キーストア関係の例外
	 * @throws NoSuchAlgorithmException
	 *             キーストア関係の例外
	 * @throws KeyStoreException
	 *             キーストア関係の例外
	 */
	public ClientAuthenticationSSLSocketFactory(final KeyStore keyStore,
			final SSLContext sslcontext) throws KeyManagementException,
			UnrecoverableKeyException, NoSuchAlgorithmException,
			KeyStoreException {
		// The base class is given the key store too, but the overridden createSocket methods use
		// the context passed in here.
		super(keyStore);

		this.sslcontext = sslcontext;

		// Hostnames are checked with the library's browser-compatible verifier.
		setHostnameVerifier(BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	}

	public static ClientAuthenticationSSLSocketFactory create(KeyStore keyStore,
			KeyStore trustStore) throws NoSuchAlgorithmException,
			KeyManagementException, UnrecoverableKeyException,
			KeyStoreException {
		KeyManagerFactory kmf = KeyManagerFactory
				.getInstance("X509");
		// No key password is passed, so the store's private key must be usable with a null
		// password.
		kmf.init(keyStore, null);
		TrustManagerFactory tmf = TrustManagerFactory
				.getInstance("X509");
		tmf.init(trustStore);

		// Key managers present the client certificate and trust managers check the server; null
		// selects the default SecureRandom.
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(),
				null);

		return new ClientAuthenticationSSLSocketFactory(keyStore,
				sslContext);
	}

	@Override
	public Socket createSocket() throws IOException {
		// Unconnected sockets and layered sockets over an existing connection both come from the
		// same context.
		return sslcontext.getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException, UnknownHostException {
		return sslcontext.getSocketFactory().createSocket(socket, host, port,
				autoClose);
	}

}
