/*
 * Names the commands the drawer menu can show, and gives each one an int id, a title string
 * resource and an icon resource. Callers get the menu list from getAllMenuArray and look up each
 * entry's label and image through getTitle and getIcon. The ids are not all single bits: EXPORT is
 * 544 (512 | 32), which sets the bits of both DELETE and WEBPUB. LOGOUT is 524310 (524288 | 16 | 4
 * | 2), and UNKNOWN is 16777215, which sets all of the low 24 bits.
 */
package jp.prisalio.sakurapocket.data;

import jp.prisalio.sakurapocket.R;

/**
 * ドロワーに表示するメニューの種類
 */
public enum DrawerMenuType {

	/** ダウンロード */
	DOWNLOAD(1 << 0),
	/** 詳細 */
	DETAIL(1 << 1),
	/** コピー */
	COPY(1 << 2),
	/** 移動 */
	MOVE(1 << 3),
	/** 名前の変更 */
	RENAME(1 << 4),
	/** ウェブ公開 */
	WEBPUB(1 << 5),
	/** ウェブ公開解除 */
	CANCEL_WEBPUB(1 << 6),
	/** お届け状態 */
	DELIVERY(1 << 7),
	/** お届け解除 */
	CANCEL_DELIVERY(1 << 8),
	/** 削除 */
	DELETE(1 << 9),
	/** 書き出し */
	EXPORT(1 << 9 | 1 << 5),
	/** ロック */
	LOCK(1 << 10),
	/** アンロック */
	UNLOCK(1 << 11),
	/** 読み取り専用 */
	READONLY(1 << 12),
	/** 読み取り専用解除 */
	CANCEL_READONLY(1 << 13),
	/** アップロード */
	UPLOAD(1 << 14),
	/** 新しいフォルダ */
	CREATE_NEW_FOLDER(1 << 16),
	/** アプリケーション設定 */
	SETTINGS(1 << 17),
	/** 選択 */
	SELECT(1 << 18),
	/** フォトギャラリー */
	GALLERY_UPLOAD(1 << 19),
	/** ログアウト */
	LOGOUT(1 << 19 | 1 << 4 | 1 << 2 | 1 << 1),
	/** 存在しないメニュー */
	UNKNOWN((1 << 24) - 1);
	
	/**
	 * The bit value passed in for each constant; getId returns it without change.
	 */
	private int menuTypeId;

	private DrawerMenuType(final int singleTypeRessource) {
		this.menuTypeId = singleTypeRessource;
	}

	public int getId() {
		return this.menuTypeId;
	}
	
	/**
	 * 全てのメニュータイプを取得する
	 */
	public static DrawerMenuType[] getAllMenuArray() {
		// Builds a new array on every call, in an order that differs from declaration order:
		// UPLOAD comes second, and GALLERY_UPLOAD comes before SELECT and SETTINGS.
		return new DrawerMenuType[] { 
				DOWNLOAD, UPLOAD, DETAIL, COPY, MOVE, RENAME, WEBPUB, CANCEL_WEBPUB, 
				DELIVERY, CANCEL_DELIVERY, DELETE, EXPORT, LOCK, UNLOCK, READONLY, 
				CANCEL_READONLY, CREATE_NEW_FOLDER, GALLERY_UPLOAD, SELECT, SETTINGS, LOGOUT, UNKNOWN
		};
	}

	/**
	 * メニューのタイトルを取得
	 */
	public int getTitle() {
		
		// UPLOAD and UNKNOWN have no case below, so they keep this no_string default.
		int ret = R.string.no_string;
		
		switch (this) {
			case DOWNLOAD:
				ret = R.string.download;
				break;
			case DETAIL:
				ret = R.string.drawer_detail;
				break;
			case COPY:
				ret = R.string.drawer_copy;
				break;
			case MOVE:
				ret = R.string.drawer_move;
				break;
			case RENAME:
				ret = R.string.drawer_rename;
				break;
			case WEBPUB:
				ret = R.string.web_publication;
				break;
			case CANCEL_WEBPUB:
				ret = R.string.cancel_webpub;
				break;
			case DELIVERY:
				ret = R.string.delivery_folder;
				break;
			case CANCEL_DELIVERY:
				ret = R.string.cancel_delivery;
				break;
			case DELETE:
				ret = R.string.drawer_delete;
				break;
			case EXPORT:
				ret = R.string.drawer_export;
				break;
			case LOCK:
				ret = R.string.lock;
				break;
			case UNLOCK:
				ret = R.string.unlock;
				break;
			case READONLY:
				ret = R.string.set_readonly;
				break;
			case CANCEL_READONLY:
				ret = R.string.cancel_readonly;
				break;
			case CREATE_NEW_FOLDER:
				ret = R.string.create_folder;
				break;
			case SETTINGS:
				ret = R.string.application_settings;
				break;
			case SELECT:
				ret = R.string.select;
				break;
			// GALLERY_UPLOAD shares the plain upload title, while UPLOAD itself falls through to
			// no_string.
			case GALLERY_UPLOAD:
				ret = R.string.upload;
				break;
			case LOGOUT:
				ret = R.string.logout;
				break;
		}
		
		return ret;
		
	}
	
	/**
	 * タイプに合わせたアイコンを取得
	 */
	public int getIcon() {
		
		// Only UNKNOWN has no case below, so it is the only constant that returns 0 instead of a
		// drawable id.
		int ret = 0;
		
		switch (this) {
			case DOWNLOAD:
				ret = R.drawable.new_menu_download;
				break;
			case DETAIL:
				ret = R.drawable.menu_detail;
				break;
			case COPY:
				ret = R.drawable.menu_copy;
				break;
			case MOVE:
				ret = R.drawable.menu_move;
				break;
			case RENAME:
				ret = R.drawable.menu_rename;
				break;
			case WEBPUB:
				ret = R.drawable.menu_webpublic;
				break;
			case CANCEL_WEBPUB:
				ret = R.drawable.menu_webpubliccancel;
				break;
			case DELIVERY:
				ret = R.drawable.menu_deliveryfolder;
				break;
			case CANCEL_DELIVERY:
				ret = R.drawable.menu_deliveryfoldercancel;
				break;
			case DELETE:
				ret = R.drawable.menu_delete;
				break;
			case EXPORT:
				ret = R.drawable.menu_export;
				break;
			case LOCK:
				ret = R.drawable.menu_lock;
				break;
			case UNLOCK:
				ret = R.drawable.menu_unlock;
				break;
			case READONLY:
				ret = R.drawable.menu_readonly;
				break;
			case CANCEL_READONLY:
				ret = R.drawable.menu_readonlycancel;
				break;
			case UPLOAD:
				ret = R.drawable.menu_upload;
				break;
			case CREATE_NEW_FOLDER:
				ret = R.drawable.snewfolder;
				break;
			case SETTINGS:
				ret = R.drawable.setting;
				break;
			case SELECT:
				ret = R.drawable.check;
				break;
			case GALLERY_UPLOAD:
				ret = R.drawable.upload;
				break;
			case LOGOUT:
				ret = R.drawable.logout;
				break;
		}
		
		return ret;
		
	}
	
}
