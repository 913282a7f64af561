/*
 * Encrypts and decrypts strings and byte arrays with AES. The string methods turn a key string
 * into a 16-byte AES key, encrypt with AES/GCM under a fresh random 12-byte nonce that is appended
 * to the output, and return Base64 text. Decryption splits the nonce off again. If the input is
 * too short, or GCM fails, it retries the data with a plain "AES" cipher so that data in the older
 * format still decodes.
 */
package jp.prisalio.sakurapocket.util.encryptor;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryptor {

	/**
	 * The tag is 128 bits, so GCM output is the message plus 16 bytes, and new-format data is at
	 * least 16 + 12 = 28 bytes long.
	 */
	public static final int GCM_TAG_BIT_LENGTH = 128;
	public static final int GCM_NONCE_LENGTH = 12;

	private final static int KEY_LENGTH_BYTES = 16;

	private final static int KEY_LENGTH_BITS = 128;

	private static final String ENCRYPTION_ALGORITHM = "AES/GCM/NoPadding";

	/**
	 * Any provider error is rethrown as an unchecked RuntimeException, so callers get no checked
	 * exception.
	 */
	public static Key generateKey() {
		try {

			final KeyGenerator keyGen = KeyGenerator.getInstance("AES");
			final SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
			keyGen.init(KEY_LENGTH_BITS, random);

			return keyGen.generateKey();

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Takes exactly the first 16 bytes of b: longer input is cut off and shorter input is filled
	 * with zero bytes. For example, a 5-byte array gives those 5 bytes followed by 11 zeros.
	 */
	public static Key getKey(byte[] b) {
		byte[] buf = new byte[KEY_LENGTH_BYTES];
		for (int i = 0; i < KEY_LENGTH_BYTES; i++) {
			buf[i] = (i < b.length) ? b[i] : 0x00;
		}
		return new SecretKeySpec(buf, "AES");
	}

	public static IvParameterSpec getIV(byte[] param) {
		return new IvParameterSpec(param);
	}

	protected static byte[] encrypt(byte[] message, byte[] key) throws GeneralSecurityException {
		return encrypt(message, Encryptor.getKey(key));
	}

	protected static byte[] decrypt(byte[] message, byte[] key) throws GeneralSecurityException {
		return decrypt(message, Encryptor.getKey(key));
	}

	/**
	 * The output is the ciphertext with its tag, followed by the nonce, and decrypt(byte[], Key)
	 * relies on the nonce being the last 12 bytes. Because each call draws a new nonce, equal
	 * messages give different output.
	 */
	protected static byte[] encrypt(byte[] message, Key key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
		byte[] nonce = new byte[GCM_NONCE_LENGTH];
		new SecureRandom().nextBytes(nonce);
		AlgorithmParameterSpec spec = new GCMParameterSpec(GCM_TAG_BIT_LENGTH,
				nonce);
		cipher.init(Cipher.ENCRYPT_MODE, key, spec);
		byte[] enc = cipher.doFinal(message);
		// 暗号文の後ろに nonce を付加する
		byte[] answer = new byte[enc.length + GCM_NONCE_LENGTH];
		System.arraycopy(enc, 0, answer, 0, enc.length);
		System.arraycopy(nonce, 0, answer, enc.length, GCM_NONCE_LENGTH);
		return answer;
	}

	protected static byte[] decrypt(byte[] message, Key key) throws GeneralSecurityException {
		try {
			// Input of 12 bytes or fewer cannot hold a nonce plus GCM data, so it goes straight to
			// the old format.
			if (message.length <= GCM_NONCE_LENGTH) {
				return oldDecrypt(message, key);
			}
			byte[] enc = new byte[message.length - GCM_NONCE_LENGTH];
			byte[] nonce = new byte[GCM_NONCE_LENGTH];
			System.arraycopy(message, 0, enc, 0, enc.length);
			System.arraycopy(message, enc.length, nonce, 0, GCM_NONCE_LENGTH);

			Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
			// 復号モードで Cipher を初期化
			AlgorithmParameterSpec spec = new GCMParameterSpec(GCM_TAG_BIT_LENGTH,
					nonce);
			cipher.init(Cipher.DECRYPT_MODE, key, spec);
			return cipher.doFinal(enc);
		} catch (GeneralSecurityException e) {
			// 旧形式(AES)で暗号化されたデータとして再試行する
			try {
				return oldDecrypt(message, key);
			} catch (GeneralSecurityException ee) {
				// When the old format also fails, the first GCM error is the one reported.
				throw e;
			}
		}
	}

	private static byte[] oldDecrypt(byte[] message, Key key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(message);
	}

	protected static Key generateKey(String message) throws UnsupportedEncodingException {
		return getKey(message.getBytes("UTF-8"));
	}

	public static String encrypt(String target, String key) throws UnsupportedEncodingException, GeneralSecurityException {
		if (target == null) return null;
		// The key must be at least two characters long, or substring throws. Its first and last
		// characters are dropped. The rest is UTF-8 encoded, Base64 encoded (DEFAULT adds line
		// breaks, including a trailing newline) and UTF-8 encoded again, then passed to getKey, so
		// only the first 16 bytes of that Base64 text count.
		String keyBody = key.substring(1, key.length() - 1);
		return Base64.encodeToString(encrypt(target.getBytes("UTF-8"),
				generateKey(Base64.encodeToString(keyBody.getBytes("UTF-8"), Base64.DEFAULT))),
				Base64.DEFAULT);
	}

	public static String decrypt(String target, String key) throws UnsupportedEncodingException, GeneralSecurityException {
		if (target == null) return null;
		// The key must be derived exactly as in encrypt(String, String), or both the GCM attempt
		// and the old-format retry fail.
		String keyBody = key.substring(1, key.length() - 1);
		byte[] dec = decrypt(
				Base64.decode(target, Base64.DEFAULT),
				generateKey(Base64.encodeToString(keyBody.getBytes("UTF-8"), Base64.DEFAULT)));
		return new String(dec, "UTF-8");
	}
}
