package jp.prisalio.sakurapocket.util;

import java.util.regex.Pattern;

import jp.prisalio.sakurapocket.R;

/**
 * Checks of the server settings input.
 */
public class InputCheckUtils {

    /**
     * http or https, a host without spaces, slashes or colons, an optional port of 1 to 5 digits,
     * then nothing or a path starting with "/".
     */
    private static final Pattern SERVER_URL = Pattern.compile("(?i)https?://[^/:\\s]+(:[0-9]{1,5})?(/\\S*)?");

    /**
     * Checks a server URL such as "https://example.com/alice". Returns 0 when it is valid,
     * otherwise the string resource id of the message.
     */
    public static int CheckServerPath(String url) {
        if (url == null || !SERVER_URL.matcher(url).matches()) {
            return R.string.invalid_server_url;
        }
        return 0;
    }
}
