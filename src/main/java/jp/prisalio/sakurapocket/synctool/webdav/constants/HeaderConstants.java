package jp.prisalio.sakurapocket.synctool.webdav.constants;

/** HTTPヘッダの独自定義値 */
public interface HeaderConstants {
	/** PROPFINDに対する最大取得件数指定用ヘッダ */
	public static String HEADER_RESULT_COUNT = "X-NG-RESULT-COUNT";

	/** PROPFINDのindexPath指定用ヘッダ */
	public static String HEADER_INDEX_PATH = "X-NG-INDEX-PATH";

	/** PROPFINDの登録ユーザ指定用ヘッダ */
	public static String HEADER_CREATIONUSER = "X-NG-CreationUser";

	/** PROPFINDの同時接続数を確認するヘッダ */
	public static String HEADER_MAX_CONNECTIONS = "X-NG-MAX-CONNECTIONS";

	/** PROPFINDのディレクトリに対する書き込み権限保持者の有無を調べるヘッダ */
	public static String HEADER_CHECK_WRITABLE = "X-NG-CHECK-WRITABLE";
}
