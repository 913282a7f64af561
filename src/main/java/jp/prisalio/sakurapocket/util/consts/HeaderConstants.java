/*
 * Names of HTTP headers and short specifier strings, added to the WebDAV header constants this
 * interface extends so implementers see both sets under one name.
 */
package jp.prisalio.sakurapocket.util.consts;

public interface HeaderConstants extends jp.prisalio.sakurapocket.synctool.webdav.constants.HeaderConstants {

    /**
     * Every header name here starts with X-NG- except GET_LASTMODIFIED, the standard Last-Modified
     * header.
     */
    String HEADER_QUERY_DEFAULT_PROP = "X-NG-QUERY-DEFAULT-PROP";

    // PUT用最終更新日時HTTPヘッダ名
    String PUT_LASTMODIFIED = "X-NG-LastModified";

    // 作成日時HTTPヘッダ名
    String CREATION_DATE = "X-NG-CreationDate";

    // 最終更新日時取得用HTTPヘッダ名
    String GET_LASTMODIFIED = "Last-Modified";

    // リモートワイプの情報のHTTPヘッダ名
    String HEADER_REMOTE_WIPE = "X-NG-Device-Config";

    // デバイスIDのHTTPヘッダ名
    String HEADER_DEVICE_ID = "X-NG-Device-ID";
    String HEADER_PROSELF_ENABLE = "X-NG-Proself-Enable";
    String HEADER_PUBLICWEB_ENABLE = "X-NG-Publicweb-Enable";
    String HEADER_READONLY_ENABLE = "X-NG-Readonly-Enable";
    String HEADER_SENDMAIL_ENABLE = "X-NG-Sendmail-Enable";
    String HEADER_HOST = "X-NG-Host";


    // 配送要求時の指定子
    String DELIVERY = "u";
    /**
     * Specifiers share one pattern: a leading letter, u for delivery and w for WebPublishing, then
     * the same suffix per variant (xu, xa, x, m), with the bare letter as the plain form.
     */
    String DELIVERY_MAILAUTH = "uxu";
    String DELIVERY_MAILAUTH_ANONYMOUS = "uxa";
    String DELIVERY_MAILAUTH_FORCE = "ux";
    String DELIVERY_SENDMAIL = "um";

    // WebPublishingの指定子
    String WEBPUB = "w";
    String WEBPUB_MAILAUTH = "wxu";
    String WEBPUB_MAILAUTH_ANONYMOUS = "wxa";
    String WEBPUB_MAILAUTH_FORCE = "wx";
    String WEBPUB_SENDMAIL = "wm";
}
