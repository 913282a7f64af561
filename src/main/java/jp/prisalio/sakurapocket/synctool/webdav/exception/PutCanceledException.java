package jp.prisalio.sakurapocket.synctool.webdav.exception;

import java.util.Locale;

/**
 * Thrown when a PUT is cancelled; its logging method prints nothing.
 */
public class PutCanceledException extends ProselfException {
	/**
	 * コンストラクタ
	 * @see ProselfException#ProselfException(Locale, int)
	 */
	public PutCanceledException(Locale lang, int statusCode) {
		super(lang, statusCode);
	}
	/**
	 * コンストラクタ
	 * @see ProselfException#ProselfException(Locale, int, String[])
	 */
	public PutCanceledException(Locale lang, int statusCode, String[] param) {
		super(lang, statusCode, param);
	}
	/**
	 * ログ出力
	 * キャンセル時は何も出力しません。
	 */
	public void logging() {
	}

}
