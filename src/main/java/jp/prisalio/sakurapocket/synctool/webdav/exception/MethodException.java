/*
 * Carries a failed WebDAV method's status code and message lookup from ProselfException, together
 * with the request and response XML to be logged. It also gathers per-resource Multi-Status
 * results, each pairing a status, a file path and a nested MethodException. Callers add entries
 * through addMultiStatus and then read them back in insertion order, either as two parallel arrays
 * (files and statuses) or as MultiStatusSet objects.
 */
package jp.prisalio.sakurapocket.synctool.webdav.exception;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * WebDAVメソッド対応例外
 * <p>各WebDAVメソッド固有の例外と処理をここに実装する。
 * 例外クラスは、<code>[メソッド名]Exception.java</code>の命名規則に
 * したがっていること。
 */
public class MethodException extends ProselfException {
	private String requestXML;
	private String responseXML;
	private Logger logger = Logger.getLogger(MethodException.class);
	/**
	 * Only addMultiStatus adds to this raw list, and it adds only MultiStatusSet objects, so the
	 * casts in the getters succeed.
	 */
	private ArrayList multiStatusList = new ArrayList();
	/**
	 * コンストラクタ
	 * @param lang 言語
	 * @param statusCode ステータスコード
	 */
	public MethodException(Locale lang, int statusCode) {
		super(lang, statusCode);
	}
	/**
	 * コンストラクタ
	 * @param lang 言語
	 * @param statusCode ステータスコード
	 * @param param 問題のパス
	 */
	public MethodException(Locale lang, int statusCode, String[] param) {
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
	 * requestXML、responseXMLなどをログに出力します。404、507は除外します。
	 */
	public void logging() {
		// Statuses 404 and 507 are never logged. A 500, for example, is logged as request XML,
		// status and response XML; if a setter was never called, that part prints as "null".
		if( super.getNumber()!=404 && super.getNumber()!=507 ) {
			logger.error( 
					requestXML+
					"\r\nStatus Code:"+super.getNumber()+
					"\r\n"+responseXML,
					this );
		}
	}
	/**
	 * Multi-Statusの例外ファイル一覧を取得します。
	 * @return String[] 例外ファイルリスト
	 */	
	public String[] getErrorFiles() {
		// Index i here matches index i in getErrorStatuses. An empty list gives a zero-length
		// array.
		String[] files = new String[multiStatusList.size()];
		for(int i=0; i<multiStatusList.size(); i++) {
			MultiStatusSet set = (MultiStatusSet)multiStatusList.get(i);
			files[i] = set.getFile();
		}
		return files;
	}
	/**
	 * Multi-Statusの例外ステータス一覧を取得します。（intとして）
	 * @return int[] 例外ステータスリスト
	 */	
	public int[] getErrorStatuses() {
		int[] stats = new int[multiStatusList.size()];
		for(int i=0; i<multiStatusList.size(); i++) {
			MultiStatusSet set = (MultiStatusSet)multiStatusList.get(i);
			stats[i] = set.getNumber();
		}
		return stats;
	}
	public void addMultiStatus(int status, String file, MethodException exc) {
		multiStatusList.add( new MultiStatusSet(status, file, exc) );
	}
	public MultiStatusSet[] getMultiStatusArray() {
		MultiStatusSet[] sets = new MultiStatusSet[multiStatusList.size()];
		for(int i=0; i<multiStatusList.size(); i++) {
			sets[i] = ((MultiStatusSet)multiStatusList.get(i));
		}
		return sets;
	}
	/**
	 * Returns the first entry added. On an empty list, ArrayList.get(0) throws
	 * IndexOutOfBoundsException, so check getErrorFiles().length first.
	 */
	public MultiStatusSet getMultiStatus() {
		return ((MultiStatusSet)multiStatusList.get(0));
	}
	/**
	 * Stops at the first 403 or 423. For statuses [409, 423] it returns true at the second entry,
	 * and an empty list returns false.
	 */
	public boolean isMultiStatusInFobbidenOrLocked() {
		boolean flg = false;
		for(int i=0; i<multiStatusList.size(); i++) {
			MultiStatusSet set = ((MultiStatusSet)multiStatusList.get(i));
			if( set.getNumber()==403 || set.getNumber()==423 ) {
				flg = true;
				break;
			}
		}
		return flg;
	}
}
