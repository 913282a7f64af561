package jp.prisalio.sakurapocket.synctool.webdav.constants;

import jp.prisalio.sakurapocket.synctool.webdav.FileManager;
import jp.prisalio.sakurapocket.synctool.webdav.WebDavRepository;

/**
 * 外部で使用するクラスの定数クラス
 */
public class ClassConstants {
	/** ファイルコントロール用 */
	public static String CLASS_FILEMANAGER = FileManager.class.getName();
	/** WebDAV制御用 */
	public static String CLASS_WEBDAVREPOSITORY = WebDavRepository.class.getName();
	/** パスの補正 */
	public static String CLASS_PUBLICPROCESSOR_PATCHER = "jp.prisalio.sakurapocket.webdav.PublicProccessorPatcher";
}
