package jp.prisalio.sakurapocket.synctool.webdav.exception;

import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * DELETEメソッド固有例外
 * @see MethodException#setRequestXML(String)
 * @see MethodException#setResponseXML(String)
 * @see MethodException#logging()
*/
public class DeleteException extends MethodException {
/**
 * These fields hide the ones in MethodException; this class's setters and logging use only these
 * copies.
 */
private String requestXML;
	private String responseXML;
	private Logger logger = Logger.getLogger(DeleteException.class);
	/**
	 * コンストラクタ
	 * @see ProselfException#ProselfException(Locale, int)
	 */
	public DeleteException(Locale lang, int statusCode) {
		super(lang, statusCode);
	}
	/**
	 * コンストラクタ
	 * @see ProselfException#ProselfException(Locale, int, String[])
	 */
	public DeleteException(Locale lang, int statusCode, String[] param) {
		super(lang, statusCode, param);
	}
	/**
	 * リクエストXMLを格納します。ロギングをする際にここで保持したXMLが出力されます。
	 * @param xml XML文字列
	 */
	public void setRequestXML(String xml) {
		this.requestXML = xml;
	}
	/**
	 * レスポンスXMLを格納します。ロギングをする際にここで保持したXMLが出力されます。
	 * @param xml XML文字列
	 */
	public void setResponseXML(String xml) {
		this.responseXML = xml;
	}
	/**
	 * ログ出力
	 * requestXML、responseXMLなどをログに出力します。
	 * @see jp.prisalio.sakurapocket.synctool.webdav.exception.MethodException#logging()
	 */
	public void logging() {
		// Always logs, whatever the status. An unset request or response prints as "null".
		logger.error( 
				requestXML+
				"\r\nStatus Code:"+super.getNumber()+
				"\r\n"+responseXML,
				this );
	}
}
