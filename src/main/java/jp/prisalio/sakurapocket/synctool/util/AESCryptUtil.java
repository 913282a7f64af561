/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, and wraps the result as
 * Base64 text. A constructor fixes a 16-byte key and creates one Cipher. Each call to
 * getAESEncodeStream or getAESDecodeStream re-initialises that same Cipher and returns an inner
 * stream that feeds data through it. So one stream must be finished before another is obtained
 * from the same instance. encode and decode are the string-level entry points built on these
 * streams.
 */
package jp.prisalio.sakurapocket.synctool.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Cipher for AES. JCE must be installed.
 * 
 */
public class AESCryptUtil {
	/**
	 * AES-128 key material; the same bytes also serve as the IV in both stream factories, so
	 * encode and decode agree.
	 */
	protected byte[] keyBytes = new byte[16];
	/**
	 * Shared by both inner stream classes; its mode is whatever the most recent get...Stream call
	 * set.
	 */
	protected Cipher cipher = null;

	/**
	 * コンストラクタ
	 * 
	 * @param keyBytes
	 *            鍵ファイルのbyte配列
	 * @throws Exception
	 *             例外
	 */
	public AESCryptUtil(byte[] keyBytes) throws NoSuchAlgorithmException,
			NoSuchPaddingException, UnsupportedEncodingException {
		// Only the first 16 bytes are copied, so a longer key is cut to its first 16 bytes.
		int len = keyBytes.length;
		System.arraycopy(keyBytes, 0, this.keyBytes, 0,
				len > this.keyBytes.length ? this.keyBytes.length : len);

		cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

	}

	/**
	 * コンストラクタ
	 * 
	 * @param keyString
	 *            鍵
	 * @throws Exception
	 *             例外
	 */
	public AESCryptUtil(String keyString) throws NoSuchAlgorithmException,
			NoSuchPaddingException, UnsupportedEncodingException {
		// The key string is turned into UTF-8 bytes before the 16-byte copy, so the limit counts
		// bytes, not characters.
		this(keyString.getBytes("UTF-8"));
	}

	/**
	 * 文字列の暗号化を行う
	 * 
	 * @param input
	 *            文字列
	 * @return 暗号化した文字列
	 * @throws Exception
	 *             例外
	 */
	public String encode(String input) throws NoSuchAlgorithmException,
			InvalidKeyException, InvalidAlgorithmParameterException,
			IOException {
		// 平文は UTF-8 に変換しておく
		byte[] plainText = input.getBytes("UTF-8");

		// 暗号化
		ByteArrayOutputStream bos0 = new ByteArrayOutputStream();
		OutputStream aesos = getAESEncodeStream(bos0);
		aesos.write(plainText);
		// close runs doFinal, which writes the last padded block and closes bos0; without it the
		// output would lack its final block.
		aesos.close();

		// Base64 変換
		byte[] base64Bytes = new Base64().encode(bos0.toByteArray());

		// Copies the Base64 bytes into a stream only to turn them into a UTF-8 string below.
		ByteArrayOutputStream bos1 = new ByteArrayOutputStream();
		bos1.write(base64Bytes);
		bos1.close();

		return bos1.toString("UTF-8");
	}

	/**
	 * 文字列の復号化を行う
	 * 
	 * @param input
	 *            文字列
	 * @return 復号化した文字列
	 * @throws Exception
	 *             例外
	 */
	public String decode(String input) throws NoSuchAlgorithmException,
			InvalidKeyException, InvalidAlgorithmParameterException,
			IOException {
		// Base64の変換
		byte[] base64Bytes = new Base64().decode(input.getBytes("UTF-8"));
		ByteArrayInputStream bais0 = new ByteArrayInputStream(base64Bytes);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		// AES
		InputStream aesis = getAESDecodeStream(bais0);
		// Reads in 128-byte chunks; a read may return 0 while the cipher buffers a partial block,
		// and the loop keeps going until the stream reports -1.
		byte[] buf = new byte[128];
		int len;
		while ((len = aesis.read(buf)) != -1) {
			bos.write(buf, 0, len);
		}
		aesis.close();

		bos.close();

		return bos.toString("UTF-8");
	}

	/**
	 * 暗号化を行う出力ストリームの作成
	 * 
	 * @param out
	 *            出力先
	 * @return 暗号化を行う出力ストリーム
	 * @throws Exception
	 */
	public OutputStream getAESEncodeStream(OutputStream out)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
		IvParameterSpec iv = new IvParameterSpec(keyBytes);

		// Resets the shared Cipher; any encode stream still open from this instance is affected.
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);

		return new AESEncodeStream(out);
	}

	/**
	 * 復号化を行う入力ストリームの作成
	 * 
	 * @param in
	 *            入力先
	 * @return 復号化を行う入力ストリーム
	 * @throws Exception
	 */
	public InputStream getAESDecodeStream(InputStream in)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
		IvParameterSpec iv = new IvParameterSpec(keyBytes);

		cipher.init(Cipher.DECRYPT_MODE, key, iv);

		return new AESDecodeStream(in);
	}

	/**
	 * Passes written bytes through Cipher.update as they arrive and emits the padded tail on
	 * close.
	 */
	public class AESEncodeStream extends OutputStream {
		OutputStream out;

		public AESEncodeStream(OutputStream out) {
			this.out = out;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// The output buffer is the size of the whole input array, and ciphertext is placed at
			// the same offset as the input.
			byte[] encrypted = new byte[b.length];
			try {
				int done = cipher.update(b, off, len, encrypted, off);
				out.write(encrypted, off, done);
			} catch (ShortBufferException e) {
				throw new IOException(e.getMessage());
			}
		}

		@Override
		public void write(byte[] b) throws IOException {
			write(b, 0, b.length);
		}

		@Override
		public void write(int b) throws IOException {
			// Single-byte writes are rejected; callers must use the array forms.
			throw new IOException("Not implemented");
		}

		@Override
		public void close() throws IOException {
			try {
				// Produces the final block including PKCS5 padding, then closes the underlying
				// stream.
				byte[] result = cipher.doFinal();
				out.write(result);
				out.close();

			} catch (IllegalBlockSizeException e) {
				throw new IOException(e.getMessage());
			} catch (BadPaddingException e) {
				throw new IOException(e.getMessage());
			}
		}

	}

	/**
	 * Pulls ciphertext from the wrapped stream and returns plaintext, switching to doFinal when
	 * the input ends.
	 */
	public class AESDecodeStream extends InputStream {
		InputStream in;
		/**
		 * Set once doFinal has run, so every later read reports end of stream.
		 */
		boolean streamTerminated = false;

		public AESDecodeStream(InputStream in) {
			this.in = in;
		}

		@Override
		public int read() throws IOException {
			throw new IOException("Not implemented");
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (streamTerminated)
				return -1;

			byte[] encrypted = new byte[b.length];

			// The chunk is read into the same offset it is later decrypted into b.
			int done = in.read(encrypted, off, len);
			if (done == -1) {
				try {
					streamTerminated = true;
					// At input end, doFinal removes the padding and writes the remaining
					// plaintext; its count is returned, and the next call returns -1.
					return cipher.doFinal(b, off);
				} catch (ShortBufferException e) {
					throw new IOException(e.getMessage());
				} catch (IllegalBlockSizeException e) {
					throw new IOException(e.getMessage());
				} catch (BadPaddingException e) {
					throw new IOException(e.getMessage());
				}
			} else {
				try {
					// May return 0 when fewer than 16 bytes are buffered, because update emits
					// only whole blocks.
					return cipher.update(encrypted, off, done, b, off);
				} catch (ShortBufferException e) {
					throw new IOException(e.getMessage());
				}
			}
		}

		@Override
		public int read(byte[] b) throws IOException {
			return read(b, 0, b.length);
		}

		@Override
		public void close() throws IOException {
			in.close();
		}
	}

}
