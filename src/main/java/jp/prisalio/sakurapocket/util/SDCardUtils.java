package jp.prisalio.sakurapocket.util;

import java.io.File;

/**
 * Lists local folders.
 */
public class SDCardUtils {

    /**
     * The full paths of the entries of a local folder ("&lt;dirPath&gt;/&lt;name&gt;", one trailing
     * slash of dirPath ignored; "" stands for the root "/"), in the order File.list gives them. A
     * null, missing or unreadable folder gives an empty array.
     */
    public static String[] getLocalResourceList(String dirPath) {
        if (dirPath == null) {
            return new String[0];
        }
        // "/" becomes "" here, so "" and "/" both list the root, with entries like "/name".
        String parent = PathUtils.removeLastSlash(dirPath);
        String[] names = new File(parent.isEmpty() ? "/" : parent).list();
        // File.list returns null for a path that is not a readable folder.
        if (names == null) {
            return new String[0];
        }
        String[] paths = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            paths[i] = parent + "/" + names[i];
        }
        return paths;
    }
}
