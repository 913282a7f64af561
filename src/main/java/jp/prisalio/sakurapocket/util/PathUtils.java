package jp.prisalio.sakurapocket.util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import jp.prisalio.sakurapocket.synctool.util.AbstPropertyMap;
import jp.prisalio.sakurapocket.util.consts.CustomizeConstants;

/**
 * Helpers for slash-separated paths, used for server paths ("/<user>/sakura_pocket/...") and
 * local paths alike. The root is written as "" after normalization, so the parent of "/a" is ""
 * and a path equal to the domain becomes "" once the domain is removed.
 */
public class PathUtils {

    /**
     * Gives a path with one leading slash, no repeated slashes and no trailing slash. A null path,
     * "" and "/" all give "" (the root). Example: "a//b/" gives "/a/b".
     */
    public static String getNormalizedPath(String path) {
        if (path == null) {
            return "";
        }
        // Runs are collapsed first, so a trailing "//" becomes one slash that the single removal
        // below strips.
        String normalized = path.replaceAll("/{2,}", "/");
        if (!normalized.startsWith("/")) {
            // "" becomes "/" here, and that slash is removed below, leaving the root "".
            normalized = "/" + normalized;
        }
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * The last segment of the path. One trailing slash is ignored, so "/a/b/" and "/a/b" both give
     * "b"; a path without a slash is returned as it is.
     */
    public static String getResourceName(String path) {
        // Only one slash is removed, so "/a/b//" gives the empty name "".
        String target = removeLastSlash(path);
        // When there is no slash, lastIndexOf gives -1 and substring starts at 0, returning the
        // whole string.
        return target.substring(target.lastIndexOf("/") + 1);
    }

    /**
     * The parent of the path, without a trailing slash. One trailing slash is ignored, so "/a/b/"
     * and "/a/b" both give "/a"; "/a" gives "" (the root) and a path without a slash gives "".
     */
    public static String getResourcePath(String path) {
        String target = removeLastSlash(path);
        int index = target.lastIndexOf("/");
        if (index == -1) {
            return "";
        }
        return target.substring(0, index);
    }

    /**
     * Removes one trailing slash, so "/a/b/" gives "/a/b" and "/" gives "". A null path gives "".
     */
    public static String removeLastSlash(String path) {
        if (path == null) {
            return "";
        }
        if (path.endsWith("/")) {
            return path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * Strips the domain ("/<user>") from the front of a path, giving the domain-relative path that
     * the file manager expects: removeDomain("/alice", "/alice/sakura_pocket/a.txt") gives
     * "/sakura_pocket/a.txt" and removeDomain("/alice", "/alice") gives "". Leading slashes are
     * ignored on both sides when matching, so "alice/x" also gives "/x". The domain must match whole
     * segments ("/alice2/x" is not inside "/alice"). A path outside the domain, or a null or empty
     * domain, leaves the path unchanged.
     */
    public static String removeDomain(String domain, String path) {
        if (path == null || domain == null) {
            return path;
        }
        // Slashes are trimmed at both ends, so "/alice/", "/alice" and "alice" match the same
        // paths.
        String bareDomain = trimSlashes(domain);
        if (bareDomain.isEmpty()) {
            return path;
        }
        String barePath = path;
        while (barePath.startsWith("/")) {
            barePath = barePath.substring(1);
        }
        // Matching the whole domain or the domain plus "/" keeps to segment boundaries.
        if (barePath.equals(bareDomain) || barePath.startsWith(bareDomain + "/")) {
            // The cut keeps the slash after the domain, so the result is "" or starts with "/".
            return barePath.substring(bareDomain.length());
        }
        // With no match, the original path is returned, leading slashes included.
        return path;
    }

    /**
     * Whether a (decoded) href denotes the given path: trailing slashes are ignored, so
     * "/alice/sakura_pocket/" and "/alice/sakura_pocket" are the same resource.
     */
    public static boolean isSelfPath(String href, String path) {
        if (href == null || path == null) {
            return false;
        }
        // Only trailing slashes are ignored; leading slashes and letter case must match exactly.
        return trimTrailingSlashes(href).equals(trimTrailingSlashes(path));
    }

    /**
     * Whether the list holds exactly the same name (case-sensitive). A null list holds nothing.
     */
    public static boolean existsSameName(String name, ArrayList<String> nameList) {
        if (name == null || nameList == null) {
            return false;
        }
        return nameList.contains(name);
    }

    /**
     * A file is hidden when its name starts with "." (dot files, including the app's own
     * ".sakurapocket" folder) or ends with the temporary-file extension ".part". A path is judged
     * by its last segment.
     */
    public static boolean isHiddenFile(String name) {
        if (name == null) {
            return false;
        }
        String fileName = getResourceName(name);
        return fileName.startsWith(".")
                || fileName.endsWith(CustomizeConstants.APP_HIDDEN_EXTENSIONS);
    }

    /**
     * Hidden by name (see isHiddenFile(String)), or hidden for the file system.
     */
    public static boolean isHiddenFile(File file) {
        return isHiddenFile(file.getName()) || file.isHidden();
    }

    /**
     * The part of a public-link URL that comes before the key the server returns: the base URL
     * and "/public/". The base URL is the "proself.public.host" setting when one is given (with
     * "<protocol>://" added if it has no scheme), otherwise "<protocol>://<host>" with ":<port>"
     * unless the port is the default of the protocol. Example: http, example.com, 8080 gives
     * "http://example.com:8080/public/". A null map gives "".
     */
    public static String getPublicUrlPrefix(AbstPropertyMap propertyMap) {
        if (propertyMap == null || propertyMap.getPropertyMap() == null) {
            return "";
        }
        HashMap<String, String> map = propertyMap.getPropertyMap();
        String protocol = map.get(AbstPropertyMap.USER_PROPERTY_PROTOCOL);
        if (protocol == null || protocol.isEmpty()) {
            protocol = "http";
        }
        String base;
        String publicHost = map.get(AbstPropertyMap.USER_PROPERTY_PUBLIC_HOST);
        // A blank setting counts as unset.
        if (publicHost != null && !publicHost.trim().isEmpty()) {
            // Trailing slashes are removed so that "/public/" is joined with exactly one slash.
            base = trimTrailingSlashes(publicHost.trim());
            if (!base.contains("://")) {
                base = protocol + "://" + base;
            }
        } else {
            String host = map.get(AbstPropertyMap.USER_PROPERTY_HOST);
            String port = map.get(AbstPropertyMap.USER_PROPERTY_PORT);
            // A missing host still gives "<protocol>://" with an empty host.
            base = protocol + "://" + (host == null ? "" : host);
            // A port is dropped only when it is the default of this protocol: https with "80"
            // keeps ":80". The port is compared as exact text.
            boolean defaultPort = ("https".equalsIgnoreCase(protocol) && "443".equals(port))
                    || ("http".equalsIgnoreCase(protocol) && "80".equals(port));
            if (port != null && !port.isEmpty() && !defaultPort) {
                base = base + ":" + port;
            }
        }
        return base + "/public/";
    }

    private static String trimTrailingSlashes(String path) {
        String trimmed = path;
        // Removes every trailing slash, unlike removeLastSlash, which removes only one.
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    private static String trimSlashes(String path) {
        String trimmed = trimTrailingSlashes(path);
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        return trimmed;
    }
}
