/*
 * Names for web publishing: three X-NG- headers to set, change and cancel a public key, the
 * property names of a published item, and two groups of server-side setting keys, SYSTEM_ and
 * SYSTEM_DEFAULT_.
 */
package jp.prisalio.sakurapocket.util.consts;

public interface PropWebpubConstants {
    // Webpublicプロパティ
    // 公開キーを指定するヘッダ名
    String WEBPUBLIC_HEADER = "X-NG-SET-PUBLIC";
    // 公開キーを指定するヘッダ名(変更時)
    String WEBPUBLIC_CHANGE_HEADER = "X-NG-CHANGE-PUBLIC";
    // 公開キーを廃止するヘッダ名
    String WEBPUBLIC_CANCEL_HEADER = "X-NG-CANCEL-PUBLIC";
    // プロパティ名 publicaddress
    String WEBPUBLIC_PROP_ADDRESS = "publicaddress";
    // プロパティ名 publicexpireid
    String WEBPUBLIC_PROP_EXPIRE_ID = "publicexpireid";
    // プロパティ名 publictype
    String WEBPUBLIC_PROP_PUBLICTYPE = "publictype";
    // プロパティ名 publicexpire
    String WEBPUBLIC_PROP_EXPIRE = "publicexpire";
    // プロパティ名 foldertype
    String WEBPUBLIC_PROP_FOLDERTYPE = "foldertype";
    // プロパティ名 password
    String WEBPUBLIC_PROP_PASSWORD = "password";
    // プロパティ名 publiccomment
    String WEBPUBLIC_PROP_COMMENT = "publiccomment";
    // プロパティ名 publicmode
    String WEBPUBLIC_PROP_PUBLICMODE = "publicmode";
    // publicmodeのアップロードモードを表す値
    String WEBPUBLIC_PUBLICMODE_UPLOAD = "upload";
    // 更新フラグプロパティ
    String WEBPUBLIC_PROP_UPDATEFLG = "_updateflg";
    // サブフォルダ非公開フラグ
    String WEBPUBLIC_PROP_SUBFOLDER_NOTVISIBLE = "publicsubfoldernotvisible";
    // ファイル非公開フラグ
    String WEBPUBLIC_PROP_NOT_VISIBLE = "publicfilenotvisible";
    // メール認証プロパティ
    String WEBPUBLIC_PROP_MAILAUTH = "public_mailauth";
    String WEBPUBLIC_PROP_MAILAUTH_ANONYMOUS = "public_mailauth_anonymous";
    String WEBPUBLIC_PROP_MAILAUTH_MAILADDRESS_SET = "public_mailauth_mailaddress_set";
    // 「ダウンロード後削除」指定時のダウンロード可能回数
    String WEBPUBLIC_PROP_DOWNLOAD_COUNT = "deleteafterdownload";
    // プロパティ名 sendmailafterdownload
    String WEBPUBLIC_PROP_SENDMAIL = "sendmailafterdownload";

    // サーバ側のデフォルト設定
    String SYSTEM_WEBPUB_PASSWORD_HIDDEN = "system_webpubpassword_hidden";
    String SYSTEM_USE_WEBPUB_PASSWORD = "system_usewebpubpassword";
    String SYSTEM_WEBPUB_EXPIREDAYS = "system_webpubexpiredays";
    String SYSTEM_PUBLIC_EXPIRE = "system_publicexpire";
    String SYSTEM_WEBPUB_SUBFOLDER_NOT_VISIBLE = "system_webpubsubfoldernotvisible";
    String SYSTEM_DELIVERY_FILE_NOT_VISIBLE = "system_deliveryfilenotvisible";
    /**
     * This key and the next hold the same strings as SYSTEM_DEFAULT_PUBLIC_DELIVERY_MAILAUTH_USE
     * and SYSTEM_DEFAULT_PUBLIC_DELIVERY_MAILAUTH_ONYMOUS_USE below, so each pair of names refers
     * to one entry.
     */
    String SYSTEM_DEFAULT_PUBLIC_MAILAUTH_USE = "system_default_public_mailauth_webpub_use";
    String SYSTEM_DEFAULT_PUBLIC_MAILAUTH_ONYMOUS_USE = "system_default_public_mailauth_webpub_onymous";
    String SYSTEM_DELETE_AFTER_DOWNLOAD = "system_deleteafterdownload";
    String SYSTEM_SEND_MAIL_AFTER_DOWNLOAD = "system_sendmailafterdownload";

    // サーバ側のデフォルト有効フラグ
    String SYSTEM_DEFAULT_USE_WEBPUB_PASSWORD = "system_default_usewebpubpassword";
    /**
     * Several keys in this group are the matching SYSTEM_ key with default_ inserted after
     * system_, e.g. system_webpubexpiredays becomes system_default_webpubexpiredays; the two _FLG
     * keys have no SYSTEM_ counterpart.
     */
    String SYSTEM_DEFAULT_WEBPUB_EXPIRE_FLG = "system_default_webpubexpireflg";
    String SYSTEM_DEFAULT_WEBPUB_EXPIREDAYS = "system_default_webpubexpiredays";
    String SYSTEM_DEFAULT_WEBPUB_SUBFOLDER_NOT_VISIBLE = "system_default_webpubsubfoldernotvisible";
    String SYSTEM_DEFAULT_DELIVERY_FILE_NOT_VISIBLE = "system_default_deliveryfilenotvisible";
    /**
     * Same values as SYSTEM_DEFAULT_PUBLIC_MAILAUTH_USE and
     * SYSTEM_DEFAULT_PUBLIC_MAILAUTH_ONYMOUS_USE above; reading either name gets the same entry.
     */
    String SYSTEM_DEFAULT_PUBLIC_DELIVERY_MAILAUTH_USE = "system_default_public_mailauth_webpub_use";
    String SYSTEM_DEFAULT_PUBLIC_DELIVERY_MAILAUTH_ONYMOUS_USE = "system_default_public_mailauth_webpub_onymous";
    String SYSTEM_DEFAULT_DELETE_AFTER_DOWNLOAD_FLG = "system_default_deleteafterdownloadflg";
    String SYSTEM_DEFAULT_DELETE_AFTER_DOWNLOAD = "system_default_deleteafterdownload";
    String SYSTEM_DEFAULT_SEND_MAIL_AFTER_DOWNLOAD = "system_default_sendmailafterdownload";
}
