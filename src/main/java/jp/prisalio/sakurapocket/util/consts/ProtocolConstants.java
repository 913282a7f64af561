/*
 * Scheme names and default ports, with ports held as strings.
 */
package jp.prisalio.sakurapocket.util.consts;

public interface ProtocolConstants {
    String HTTP = "http";
    String HTTPS = "https";

    String DEFAULT_HTTP_PORT = "80";
    String DEFAULT_HTTPS_PORT = "443";
}
