/*
 * Gathers constants that several classes share: fragment container view ids, request and result
 * codes, string keys, name formats, dialog tags, broadcast action names and the preference-row
 * background types. Classes reach them unqualified by implementing the interface, as ViewUtils
 * does.
 */
package jp.prisalio.sakurapocket.util.consts;

import jp.prisalio.sakurapocket.R;

public interface AppConstants {
    int CONTAINER_ID = R.id.fragment_container;
    int PASSCODE_CONTAINER_ID = R.id.passcode_fragment_container;
    int THUMBNAIL_CONTAINER_ID = R.id.view_large_thumbnail_fragment_container;
    String SELECT_CONTAINER_TAG = "select_container_tag";
    String SELECT_TOP_CONTAINER_TAG = "select_top_container_tag";

    /**
     * The four request codes step by 16 from 272 and are all distinct, so a result handler can
     * switch on them without overlap.
     */
    int REQUEST_EDIT_REPOSITORY_PREF = 272;
    int REQUEST_WITH_NO_LOCK = 288;
    int REQUEST_GET_CERTIFICATE = 304;
    int REQUEST_CHOOSE_MULTI_FILE = 320;

    String TYPE_FILE = "file/*.p12";

    /**
     * The limit counts bytes, not characters; when a name is encoded as UTF-8 (UTF_8 below), a
     * character that takes three bytes uses three of the 248.
     */
    int MAX_FOLDER_NAME_BYTE_LENGTH = 248;
    String LOCAL_PATH = "/Sakura Pocket";
    String UTF_8 = "UTF-8";
    /**
     * The three formats turn one int into a fixed-width name: %1$010d pads the first argument with
     * zeros to ten digits, so String.format(PREF_NAME_FORMAT, 42) gives "repo_0000000042", and the
     * same id gives matching ks_ and ts_ names. A negative id keeps the width by counting its
     * sign: -42 gives "repo_-000000042".
     */
    String PREF_NAME_FORMAT = "repo_%1$010d";
    String PREF_KEY_STORE_NAME_FORMAT = "ks_%1$010d";
    String PREF_TRUST_STORE_NAME_FORMAT = "ts_%1$010d";
    /**
     * Result codes start at 2, so they stay clear of the platform's RESULT_OK (-1),
     * RESULT_CANCELED (0) and RESULT_FIRST_USER (1).
     */
    int RESULT_SHOW_TOUR = 2;
    int RESULT_APP_CONFIG = 3;
    int RESULT_FORCE_LOGOUT = 4;
    int RESULT_MEDIA_OR_AUDIO_PREPARE_FAILED = 5;

    int LOGIN_SUCCESS = 0;
    int LOGIN_FAILED = -1;

    /**
     * Mode values are distinct powers of two, so they can be OR-ed into one int and tested with
     * AND: MODE_COPY | MODE_UPLOAD is 5, and 5 & MODE_MOVE is 0.
     */
    int MODE_COPY = 1;
    int MODE_MOVE = 2;
    int MODE_UPLOAD = 4;

    // ファイルタップ時の動作
    int ON_FILE_TAP_BROWSE = 0;
    int ON_FILE_TAP_DOWNLOAD = 1;

    // 上位フォルダ移動可能
    int MOVE_UPPER_FOLDER_DISACTIVE = 0;
    int MOVE_UPPER_FOLDER_ACTIVE = 1;

    // ローカルフォルダ一覧の相対パス
    String KEY_LOCAL_PATH = "local_path";

    String KEY_PATH = "path";
    // サーバーフォルダ一覧のパス
    String KEY_PATHS = "paths";
    // サーバー上のフォルダのパス
    String KEY_REMOTE_PATH = "remote_path";
    // 選択すべきアイテムの元パス
    String KEY_SRC_PATH = "src_path";

    // ファイル名重複時のダイアログを開く際に、転送モード(copy,move,up load)を保持しておくのに用いる
    String KEY_MODE = "mode";

    // サムネイル拡大画像の位置を保持しておくのに用いる
    String KEY_INDEX = "index";

    // 「新規フォルダ作成」や「リソース名を変更」の画面リソースを構成するのに、フラグとして選択
    String KEY_RENAME_MODE = "rename_mode";

    // ファイルタップ時の動作の設定キー
    String KEY_ON_FILE_TAP_SERVER = "on_file_tap_server";
    String KEY_ON_FILE_TAP_LOCAL = "on_file_tap_local";

    // タイトル以外の表示情報のキー
    String KEY_URL = "url";
    String KEY_PUBLIC_ADDRESS = "public_address";
    String KEY_SHARE_NAMES = "share_names";

    String KEY_VIEW_ID = "view_id";
    String KEY_PROGRESS = "progress";
    String KEY_MESSAGE_ID = "message_id";
    String KEY_TITLE_ID = "title_id";

    String KEY_NAME = "name";
    String KEY_USER = "user";
    String KEY_DISPLAY_NAME = "displayname";

    String KEY_PASSWORD = "password";

    String KEY_MESSAGE = "message";
    String KEY_TITLE = "title";

    // 共有モードの取得・設定に使用
    String KEY_PUBLIC_MODE = "public_mode";
    String KEY_IS_COLLECTION = "is_collection";

    // シェアフラグの複数設定
    String KEY_SHARE_FLGS = "share_flgs";

    // アプリ設定キー
    String KEY_HOST = "host";
    String KEY_DOMAIN = "domain";
    String KEY_AUTH_LIMIT = "auth_limit";

    // 証明書・認証情報・プロキシ関連
    String KEY_CERTIFICATE_NAME = "certificate_name";
    String KEY_CRYPTED_CERTIFICATE_PASSWORD = "crypted_certificate_password";
    String KEY_CERTIFICATE_PASSWORD = "certificate_password";
    String KEY_SAVE_AUTH_INFO = "save_auth_info";
    String KEY_CRYPTED_PASSWORD = "crypted_password";
    String KEY_PROXY_HTTPS = "proxy_https";
    String KEY_PROXY_HOST = "proxy_host";
    String KEY_PROXY_PORT = "proxy_port";
    String KEY_PROXY_USER = "proxy_user";
    String KEY_SAVE_PROXY_AUTH_INFO = "save_proxy_auth_info";
    String KEY_CRYPTED_PROXY_PASSWORD = "crypted_proxy_password";
    String KEY_PROXY_PASSWORD = "proxy_password";
    String KEY_TRUST_STORE = "trust_store";
    String KEY_KEY_STORE = "key_store";

    String KEY_LAST_PATH_FLAG = "last_path_flag";

    String KEY_CRYPTED_PASSCODE = "crypted_passcode";
    String KEY_INFO_DELETION = "info_deletion";
    int INFO_DELETION_ACTIVE = 1;
    int INFO_DELETION_DISACTIVE = 0;
    String KEY_PASSCODE = "passcode";

    String KEY_SORT_ORDER = "path";

    String KEY_EXIT_PROSESS = "exit_prosess";

    String KEY_SETTING_PROXY = "setting_proxy";

    String KEY_LANDSCAPE_LAYOUT = "landscape_layout";
    String KEY_PORTRAIT_LAYOUT = "portrait_layout";

    // Receiverのアクション
    String ACTION_NOTIFY_UPLOAD_PROGRESS = "jp.co.northgrid.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS";
    /**
     * Each action string, like the one above, must match exactly between the sender of a broadcast
     * and the intent filter that receives it, since filters compare actions as whole strings.
     */
    String ACTION_NOTIFY_UPLOAD_END = "jp.co.northgrid.proself.client.android.action.NOTIFY_UPLOAD_END";
    String ACTION_NOTIFY_DOWNLOAD_PROGRESS = "jp.co.northgrid.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS";
    String ACTION_NOTIFY_DOWNLOAD_END = "jp.co.northgrid.proself.client.android.action.NOTIFY_DOWNLOAD_END";
    String ACTION_NOTIFY_DOWNLOAD_FAILURE = "jp.co.northgrid.hiqzen.client.android.action.NOTIFY_DOWNLOAD_FAILURE";
    String ACTION_GET_FILE_END = "jp.co.northgrid.proself.client.android.action.NOTIFY_GET_FILE_END";

    // FragmentDialog用タグ
    String TAG_ERROR_DIALOG = "error_dialog";
    /**
     * Every string in this group, including the one above, has a different value, so a lookup by
     * tag tells the dialogs apart.
     */
    String TAG_SUCCESS_DIALOG = "success_dialog";
    String TAG_REPOSITORY_PREF_DELETE_DIALOG = "repository_pref_delete_confirm_dialog";
    String TAG_NEW_FOLDER_NAME_INPUT_DIALOG = "new_folder_name_input_dialog";
    String TAG_NEW_RESOURCE_NAME_INPUT_DIALOG = "new_resource_name_input_dialog";
    String TAG_DELETE_CONFIRM_DIALOG = "delete_confirm_dialog";
    String TAG_OVERWRITE_CONFIRM_DIALOG = "overwrite_confirm_dialog";
    String TAG_CANCEL_DELIVERY_CONFIRM_DIALOG = "cancel_delivery_confirm_dialog";
    String TAG_CANCEL_WEBPUB_CONFIRM_DIALOG = "cancel_webpub_confirm_dialog";
    String TAG_DELETE_THUMBNAIL_CONFIRM_DIALOG = "delete_thumbnail_confirm_dialog";
    String TAG_BACK_CONFIRM_DIALOG = "back_confirm_dialog";
    String DISMISS_AUTH_INFO_INPUT_DIALOG = "dismiss_auth_info_input_dialog";
    String TAG_AUTH_INFO_INPUT_DIALOG = "auth_info_input_dialog";
    String TAG_PROXY_AUTH_INFO_INPUT_DIALOG = "proxy_auth_info_input_dialog";
    String TAG_CERTIFICATE_PASSWORD_INPUT_DIALOG = "certificate_password_input_dialog";
    String TAG_INVALID_NAME_DIALOG = "invalid_name_dialog";
    String TAG_INVALID_INPUT_DIALOG = "invalid_input_dialog";

    // リソースまたはフォルダ　エントリー用キー
    String KEY_DATA = "data";
    String KEY_POSITION = "position";
    String KEY_HEIGHT = "height";
    String KEY_WIDTH = "width";
    String KEY_TOP = "top";
    String KEY_LEFT = "left";
    String KEY_SIZE = "size";

    String KEY_BACK_PATH = "back_path";
    String KEY_PROPERTY_NAME_LIST = "property_name_list";
    String KEY_PROPERTY_VALUE_LIST = "property_value_list";
    String KEY_RESOURCE_NAMES = "resource_names";
    String KEY_PARENT_CONTAINER_ID = "parent_container_id";

    String ACTION_NO_LOCK = "jp.prisalio.sakurapocket.action.NO_LOCK";

    // 設定項目の背景の種類
    int TOP_CONTENT = 2;
    int MIDDLE_CONTENT = 3;
    int BOTTOM_CONTENT = 4;
    /**
     * Together with TOP_CONTENT, MIDDLE_CONTENT and BOTTOM_CONTENT above, these are the four cases
     * ViewUtils.setPreferenceContentBg switches on; any other int given there keeps the old
     * background and only reapplies padding.
     */
    int NORMAL_CONTENT = 1;

    int VALID = 0;
}
