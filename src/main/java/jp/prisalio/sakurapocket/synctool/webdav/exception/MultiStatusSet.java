package jp.prisalio.sakurapocket.synctool.webdav.exception;

/**
 * Multi-Status各要素のステータス情報
 * @see MethodException
 */
public class MultiStatusSet {
/**
 * Status of one Multi-Status entry, separate from the status of the exception that holds it.
 */
protected int number;
	protected String file;
	/**
	 * Package-private, so code outside this package reaches it only through the getter and setter.
	 */
	MethodException methodException;
	/**
	 * コンストラクタ
	 * MethodExceptionオブジェクトにファイルとステータスを上乗せしたもの
	 */
	protected MultiStatusSet(int status, String file, MethodException methodException) {
		this.number = status;
		this.file = file;
		this.methodException = methodException;
	}
/**
	 * ファイルパスを取得します。
	 * @return エラーの対象となったファイルのパス
	 */
	public String getFile() {
		return file;
	}
	/**
	 * ファイルパスを格納します。
	 * @param file エラーの対象となったファイルのパス
	 */
	public void setFile(String file) {
		this.file = file;
	}
	/**
	 * ステータス固有の例外を取得します。
	 * @return ステータス固有の例外
	 */
	public MethodException getMethodException() {
		return methodException;
	}
	/**
	 * ステータス固有の例外を格納します。
	 * @param methodException ステータス固有の例外
	 */
	public void setMethodException(MethodException methodException) {
		this.methodException = methodException;
	}
	/**
	 * ステータスコードを取得します。
	 * @return ステータスコード
	 */
	public int getNumber() {
		return number;
	}
	/**
	 * ステータスコードを格納します。
	 * @param statusCode ステータスコード
	 */
	public void setNumber(int statusCode) {
		this.number = statusCode;
	}

}
