package jp.prisalio.sakurapocket.synctool.filedownload;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * ダウンロードしたファイルを処理するクラスの基本クラスです.
 * 
 */
public abstract class FileDownLoadProcessor {
	/** ダウンロードしたファイルのETag */
	protected String eTag = null;

	/** ダウンロードしたファイルの最終更新日時 */
	protected String lastModified = null;

	/** レスポンスのステータスコード */
	protected int responseCode = HttpURLConnection.HTTP_OK;

	/** Content-Rangeヘッダの内容* */
	protected String contentRange = null;

	/**
	 * ETagを設定するメソッドです.
	 * 
	 * @param eTag
	 *            ETag
	 */
	public void setETag(String eTag) {
		// Stored as given. Null is allowed and is also the initial value.
		this.eTag = eTag;
	}

	/**
	 * ETagを取得するメソッドです.
	 * 
	 * @return ETag
	 */
	public String getETag() {
		return eTag;
	}

	/**
	 * ダウンロードしたファイルを処理するメソッドです.
	 * 
	 * @param is
	 *            ファイルの入力ストリーム
	 * @param cl
	 *            ファイルのサイズ
	 * @throws IOException
	 *             ダウンロード処理例外
	 */
	public abstract void downLoad(InputStream is, long cl) throws IOException;

	/**
	 * ファイルの最終更新日時を設定するメソッドです.
	 * 
	 * @param lastModified
	 *            ファイルの最終更新日時
	 */
	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * ファイルの最終更新日時を取得するメソッドです.
	 * 
	 * @return ファイルの最終更新日時
	 */
	public String getLastModified() {
		return lastModified;
	}

	/**
	 * レスポンスのステータスコードを設定するメソッドです.
	 * 
	 * @param code
	 *            レスポンスのステータスコード
	 */
	public void setResponseCode(int code) {
		// Replaces the default of HTTP_OK (200), which stays in effect until a code is set here.
		responseCode = code;
	}

	/**
	 * レスポンスのステータスコードを取得するメソッドです.
	 * 
	 * @return レスポンスのステータスコード
	 */
	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * Content-Rangeヘッダを設定するメソッドです.
	 * 
	 * @param range
	 *            Content-Rangeヘッダの内容
	 */
	public void setContentRange(String range) {
		// Kept as the raw header text. Nothing here parses it.
		contentRange = range;
	}

	/**
	 * ダウンロードしたファイルを処理するメソッドです.
	 * 
	 * @param body
	 *            ファイル
	 * @throws IOException
	 *             ダウンロード処理例外
	 */
	public abstract void downLoad(byte[] body) throws IOException;

	/**
	 * ダウンロードファイルの処理初期設定を行う抽象メソッドです.
	 * 
	 * @return 設定が正常に行われたらtrue
	 */
	protected abstract boolean setting();

	/**
	 * ダウンロードしたファイルのサイズを取得する抽象メソッドです.
	 * 
	 * @return ダウンロードしたファイルのサイズ
	 */
	public abstract long getDownloadsize();
}
