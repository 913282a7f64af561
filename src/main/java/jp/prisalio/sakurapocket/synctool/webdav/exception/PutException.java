package jp.prisalio.sakurapocket.synctool.webdav.exception;

import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * PUTメソッド固有例外
 * @see MethodException#setRequestXML(String)
 * @see MethodException#setResponseXML(String)
 * @see MethodException#logging()
*/
public class PutException extends MethodException {
/**
 * These fields hide the parent's, so only this class's setters feed this logging.
 */
private String requestXML;
	private String responseXML;
	private Logger logger = Logger.getLogger(PutException.class);
	/**
	 * コンストラクタ
	 * @see ProselfException#ProselfException(Locale, int)
	 */
	public PutException(Locale lang, int statusCode) {
		super(lang, statusCode);
	}
	/**
	 * コンストラクタ
	 * @see ProselfException#ProselfException(Locale, int, String[])
	 */
	public PutException(Locale lang, int statusCode, String[] param) {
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
		// Always logs, whatever the status; unset bodies print as "null".
		logger.error( 
				requestXML+
				"\r\nStatus Code:"+super.getNumber()+
				"\r\n"+responseXML,
				this );
	}
}
