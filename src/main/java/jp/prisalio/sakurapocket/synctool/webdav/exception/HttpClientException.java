package jp.prisalio.sakurapocket.synctool.webdav.exception;

import java.util.Locale;

/**
*
* WebDav固有自作例外。メッセージはエラークラス名とステータスコードを元に取得する。
*/
public class HttpClientException extends ProselfException {
	/**
	 * コンストラクタ
	 * @param lang 言語
	 * @param statusCode ステータスコード
	 */
	public HttpClientException(Locale lang, int statusCode) {
		// The message comes from ResourceMessage, keyed by this class name and the status code.
		super(lang, statusCode);
	}
	/**
	 * コンストラクタ
	 * @param lang 言語
	 * @param statusCode ステータスコード
	 * @param param 問題のパス
	 */
	public HttpClientException(Locale lang, int statusCode, String[] param) {
		super(lang, statusCode, param);
	}
	/**
	 * コンストラクタ
	 * @param lang 言語
	 * @param statusCode ステータスコード
	 * @param e 情報を取得するexception
	 */
	public HttpClientException(Locale lang, int statusCode, Throwable e) {
		// The cause is kept by Exception, so getCause returns it; param stays null.
		super(lang, statusCode, e);
	}
	/**
	 * コンストラクタ
	 * @param lang 言語
	 * @param statusCode ステータスコード
	 * @param param 問題のパス
	 * @param e 情報を取得するexception
	 */
	public HttpClientException(Locale lang, int statusCode, String[] param, Throwable e) {
		// Both the path array and the cause are kept; the message still comes from the class name
		// and status code.
		super(lang, statusCode, param, e);
	}

}
