package jp.prisalio.sakurapocket.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.prisalio.sakurapocket.R;

/**
 * Input checks by regular expression. The validate methods return 0 when the value is valid, and
 * otherwise the string resource id of the message to show.
 */
public class RegExpUtils {

    /**
     * Characters a file or folder name may not contain: \ / : * ? " < > | and control characters.
     */
    private static final Pattern INVALID_NAME_CHARACTERS = Pattern.compile("[\\\\/:*?\"<>|\\x00-\\x1F\\x7F]");

    /**
     * Printable ASCII without spaces.
     */
    private static final Pattern WEBPUB_PASSWORD = Pattern.compile("[\\x21-\\x7E]+");

    /**
     * local-part@domain, where the domain has at least one dot and no empty label.
     */
    private static final Pattern MAIL_ADDRESS = Pattern.compile(
            "[A-Za-z0-9!#$%&'*+/=?^_`{|}~.-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+");

    /**
     * The last segment of a principal href ("/users/alice/" gives "alice"); a value without a
     * slash is the user name itself.
     */
    private static final Pattern USER = Pattern.compile("([^/]+)/*$");

    /**
     * The maximum length of a resource name.
     */
    private static final int MAX_NAME_LENGTH = 255;

    /**
     * Extracts the user name from a server property value (creationuser, modificationuser,
     * lockowner, readonlyowner). Surrounding spaces are dropped; null or a value with no name gives
     * null.
     */
    public static String getUser(String value) {
        if (value == null) {
            return null;
        }
        Matcher matcher = USER.matcher(value.trim());
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Checks a new file or folder name: it must not be empty or only spaces, must not be "." or
     * "..", must not contain \ / : * ? " < > | or control characters, and must have at most 255
     * characters.
     */
    public static int validateResourceName(String name) {
        // The trim is used only for this emptiness test. The checks below see the name untrimmed,
        // so a name with leading or trailing spaces is valid.
        if (name == null || name.trim().isEmpty()) {
            return R.string.name_is_empty;
        }
        // The length is counted in UTF-16 chars, so a character outside the BMP counts as two.
        if (".".equals(name) || "..".equals(name)
                || name.length() > MAX_NAME_LENGTH
                || INVALID_NAME_CHARACTERS.matcher(name).find()) {
            return R.string.name_is_invalid;
        }
        return 0;
    }

    /**
     * Checks a web publication password: non-empty printable ASCII without spaces.
     */
    public static int validateWebPubPassword(String password) {
        // matches() tests the whole string, so one space or one non-ASCII character anywhere
        // rejects it. The + rejects "".
        if (password == null || !WEBPUB_PASSWORD.matcher(password).matches()) {
            return R.string.invalid_password;
        }
        return 0;
    }

    /**
     * Checks a mail address for mail authentication of a web publication.
     */
    public static int validateWebPubMailAddress(String mailAddress) {
        // The whole value must match. "a@b" fails for lack of a dot, and "a@b..c" fails for its
        // empty label.
        if (mailAddress == null || !MAIL_ADDRESS.matcher(mailAddress).matches()) {
            return R.string.invalid_mail_address;
        }
        return 0;
    }
}
