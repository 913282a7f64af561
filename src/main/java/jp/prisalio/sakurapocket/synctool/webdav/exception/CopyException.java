package jp.prisalio.sakurapocket.synctool.webdav.exception;

import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * COPYメソッド固有例外
 * @see MethodException#setRequestXML(String)
 * @see MethodException#setResponseXML(String)
 * @see MethodException#logging()
*/
public class CopyException extends MethodException {
/**
 * These fields hide the ones in MethodException, so the inherited setters and logging work on
 * separate copies; only this class's logging prints these.
 */
private String requestXML;
	private String responseXML;
	private Logger logger = Logger.getLogger(CopyException.class);
	/**
	 * コンストラクタ
	 * @see ProselfException#ProselfException(Locale, int)
	 */
	public CopyException(Locale lang, int statusCode) {
		super(lang, statusCode);
	}
	/**
	 * コンストラクタ
	 * @see ProselfException#ProselfException(Locale, int, String[])
	 */
	public CopyException(Locale lang, int statusCode, String[] param) {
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
		// Always logs, whatever the status; unlike the parent, no code is skipped. Null XML prints
		// as "null".
		logger.error( 
				requestXML+
				"\r\nStatus Code:"+super.getNumber()+
				"\r\n"+responseXML,
				this );
	}
}
