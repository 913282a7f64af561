/*
 * Builds a random identifier mixed with the clock. Eight rounds each write two random bytes and
 * then one byte of the current millisecond timestamp, highest byte first. Six more random bytes
 * follow, for 30 bytes that Base64-encode to 40 characters with no padding. '/' and '+' become '_'
 * and '-', and a result that starts or ends with either of those is thrown away and rebuilt. The
 * method is synchronized, so callers take turns on the shared Random.
 */
package jp.prisalio.sakurapocket.synctool.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

public class UniqueStringUtil {
    private static Logger logger = Logger.getLogger(UniqueStringUtil.class);

    private static Random random = new Random();

    public static synchronized String getUniqueString() {
        String uniqueString = null;
        do {
            long timestamp = Calendar.getInstance().getTimeInMillis();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] bytes = new byte[2];
            for (int i = 7; i >= 0; --i) {
                random.nextBytes(bytes);
                try {
                    out.write(bytes);
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
                // Shifting by i*8 with i counting down from 7 to 0 emits the timestamp bytes in
                // order; i=7 takes bits 56 to 63 and i=0 takes the lowest byte.
                out.write((int) ((timestamp >> (i * 8)) & 0xff));
            }
            bytes = new byte[6];
            random.nextBytes(bytes);
            try {
                out.write(bytes);
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }

            bytes = new Base64().encode(out.toByteArray());
            uniqueString = new String(bytes).replace('/', '_').replace('+', '-');
        } while (uniqueString.startsWith("_") || uniqueString.startsWith("-") 
                || uniqueString.endsWith("_") || uniqueString.endsWith("-"));

        return uniqueString;
    }
}
