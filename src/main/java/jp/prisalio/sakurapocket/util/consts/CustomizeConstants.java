/*
 * Build customization values: a feature flag, default folder name, user-agent string, and names
 * for hidden and temporary files.
 */
package jp.prisalio.sakurapocket.util.consts;

public interface CustomizeConstants {
    boolean SAKURA_CUSTOMIZE = true;

    String DEFAULT_FOLDER_NAME = "sakura_pocket";

    String USER_AGENT = "Sakura-Pocket-for-Android";

    /**
     * 隠しファイルとして扱う拡張子。
     */
    String APP_HIDDEN_EXTENSIONS = ".part";

    /**
     * アプリ用の隠しフォルダ
     */
    String HIDDEN_FOLDER = "/.sakurapocket";

    /**
     * Same string as APP_HIDDEN_EXTENSIONS above.
     */
    String EXTENSION_OF_TEMP_FILE = ".part";
}
