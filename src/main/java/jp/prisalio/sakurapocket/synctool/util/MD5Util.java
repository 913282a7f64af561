/*
 * Provides MD5 helpers: a digest of a string, a digest of a length-bounded stream rendered as
 * lowercase hex, and hex-string-to-byte conversion.
 */
package jp.prisalio.sakurapocket.synctool.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
    /**
     * バッファサイズ定義.
     */
    protected static final int MD5_BUFSIZE = 1024;

    /**
     * 文字列のMD5ダイジェストを得る
     *
     * @param str ダイジェストを得る文字列
     * @return MD5ダイジェストのバイト列
     * @throws IOException IO関係の例外
     * @throws NoSuchAlgorithmException MessageDigestにMD5が含まれない例外（MD5が含まれないJavaが存在しないと思われる）
     */
    public static byte[] getMD5Digest(String str) throws IOException, NoSuchAlgorithmException {
        // String.getBytes() uses the platform default charset, so the digest of non-ASCII text
        // depends on that setting.
        DigestInputStream r = new DigestInputStream(new ByteArrayInputStream(str.getBytes()), MessageDigest.getInstance("MD5"));
        byte[] buf = new byte[MD5_BUFSIZE];
        // Reading through the DigestInputStream is what feeds the digest; the data itself is
        // discarded.
        while (r.read(buf) > 0) {
            // nop
        }
        return r.getMessageDigest().digest();
    }

    /**
     * 16進数によるデータの文字列を二進データに変換する
     *
     * @param hexString
     *            16進数で羅列されたデータ
     * @return byte配列。文字列の長さが奇数の場合はnull
     */
    public static byte[] hexStringtoByte ( String hexString ) {
        // An odd length returns null instead of a partial last byte.
        if ( hexString.length() % 2 != 0 ) {
            return null;
        }
        byte[] value = new byte[hexString.length() / 2];
        int bytesData = 0;
        // Each pair forms one byte: for "a1", 'a' gives 10, shifted to 160; '1' adds 1, giving 161
        // stored as (byte)0xA1. A character outside 0-9, a-f and A-F adds 0.
        for ( int i = 0; i < hexString.length(); i++ ) {
            int hexData = hexString.charAt( i );
            if ( '0' <= hexData && hexData <= '9' ) {
                hexData -= '0';
                bytesData += hexData;
            }
            else if ( 'a' <= hexData && hexData <= 'f' ) {
                hexData += ( 0x0a - 'a' );
                bytesData += hexData;
            }
            else if ( 'A' <= hexData && hexData <= 'F' ) {
                hexData += ( 0x0a - 'A' );
                bytesData += hexData;
            }
            if ( i % 2 == 0 ) {
                bytesData <<= 4;
            }
            else {
                value[ i / 2 ] = ( byte ) bytesData;
                bytesData = 0;
            }
        }
        return value;
    }

    /**
     * InputStreamからMD5を計算する
     * @param is HTTPレスポンスのボディ（InputStream）
     * @param cl Content-Length（レスポンスの長さ）
     * @return MD5
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    public static String calcMD5(InputStream is, long cl) throws IOException, NoSuchAlgorithmException {
        String ret = null;
        DigestInputStream dis = new DigestInputStream(is, MessageDigest.getInstance("MD5"));
        long readLength = 0L;
        byte[] buf = new byte[MD5_BUFSIZE];
        // Reads at most cl bytes, so bytes past the Content-Length are not digested; it stops
        // early if the stream ends.
        while (readLength < cl) {
            int n = dis.read(buf, 0, (int) Math.min(MD5_BUFSIZE, cl - readLength));
            if (n < 0) {
                break;
            }
            readLength += n;
        }
        dis.read(buf, 0, (int) (cl - readLength));
        byte[] md5Byte = dis.getMessageDigest().digest();
        StringBuffer md5sb = new StringBuffer();
        for (int i = 0; i < md5Byte.length; i++) {
            // A negative byte such as 0xA1 becomes "ffffffa1" and is cut to "a1"; a small value
            // such as 0x0f becomes "f" and is padded to "0f".
            String s = Integer.toHexString(md5Byte[i]);
            if (s.length() == 8) {
                s = s.substring(6);
            }
            if (s.length() == 1) {
                md5sb.append("0");
            }
            md5sb.append(s);
        }
        ret = md5sb.toString();
        return ret;
    }
}
