package jp.prisalio.sakurapocket.synctool.webdav.exception;

import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * MKCOLメソッド固有例外
 * @see MethodException#setRequestXML(String)
 * @see MethodException#setResponseXML(String)
 * @see MethodException#logging()
*/
public class MkcolException extends MethodException {
/**
 * These fields hide the parent's, so this class's setters and logging use separate copies.
 */
private String requestXML;
	private String responseXML;
	private Logger logger = Logger.getLogger(MkcolException.class);
	/**
	 * コンストラクタ
	 * @see ProselfException#ProselfException(Locale, int)
	 */
	public MkcolException(Locale lang, int statusCode) {
		super(lang, statusCode);
	}
	/**
	 * コンストラクタ
	 * @see ProselfException#ProselfException(Locale, int, String[])
	 */
	public MkcolException(Locale lang, int statusCode, String[] param) {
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
	 * requestXML、responseXMLなどをログに出力します。405は除外します。
	 * @see jp.prisalio.sakurapocket.synctool.webdav.exception.MethodException#logging()
	 */
	public void logging() {
		// 405 is not logged; every other status is logged with both XML bodies.
		if( super.getNumber()!=405 ) {
			logger.error( 
					requestXML+
					"\r\nStatus Code:"+super.getNumber()+
					"\r\n"+responseXML,
					this );
		}
	}
}
