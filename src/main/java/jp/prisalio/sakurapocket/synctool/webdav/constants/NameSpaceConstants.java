package jp.prisalio.sakurapocket.synctool.webdav.constants;

/** NameSpaceに関する定数インタフェース */
public interface NameSpaceConstants {
	/** ProSelf用 */
	public static String NORTHGRID_NAMESPACE = "http://www.northgrid.co.jp/proself/";

	/** DavPropertyNameSetの取り込み用 */
	public static String DAV_NAMESPACE = "DAV:";

	/** 特別対応用 Slide */
	public static String SLIDE_NAMESPACE = "http://jakarta.apache.org/slide/";
}
