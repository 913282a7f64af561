package jp.prisalio.sakurapocket.synctool.webdav.exception;

import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * PROPFINDメソッド固有例外
 * @see MethodException#setRequestXML(String)
 * @see MethodException#setResponseXML(String)
 * @see MethodException#logging()
*/
public class PropfindException extends MethodException {
/**
 * These fields hide the parent's, so only this class's setters feed this logging.
 */
private String requestXML;
	private String responseXML;
	private Logger logger = Logger.getLogger(PropfindException.class);
	/**
	 * コンストラクタ
	 * @see ProselfException#ProselfException(Locale, int)
	 */
	public PropfindException(Locale lang, int statusCode) {
		super(lang, statusCode);
	}
	/**
	 * コンストラクタ
	 * @see ProselfException#ProselfException(Locale, int, String[])
	 */
	public PropfindException(Locale lang, int statusCode, String[] param) {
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
	 * requestXML、responseXMLなどをログに出力します。404、403は除外します。
	 * @see jp.prisalio.sakurapocket.synctool.webdav.exception.MethodException#logging()
	 */
	public void logging() {
		// 404 and 403 are not logged; a PROPFIND on a missing or forbidden path does not reach the
		// error log.
		if( super.getNumber()!=404 && super.getNumber()!=403 ) {
			logger.error( 
					requestXML+
					"\r\nStatus Code:"+super.getNumber()+
					"\r\n"+responseXML,
					this );
		}
	}
}
