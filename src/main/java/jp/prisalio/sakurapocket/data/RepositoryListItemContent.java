/*
 * Holds one saved server's name and URL as a list row; both stay null until their setters are
 * called.
 */
package jp.prisalio.sakurapocket.data;

import jp.prisalio.sakurapocket.adapter.row.RowContent;

/**
 * サーバ一覧の1行（保存されたサーバ設定の名前とURL）を表します。
 */
public class RepositoryListItemContent extends RowContent {

	private String name;

	private String url;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
