/*
 * Supplies RepositoryResourceDetailFragment through WebpubActivity's newFragment hook, so the
 * server-side detail screen reuses the superclass's path handling and passcode flow unchanged.
 */
package jp.prisalio.sakurapocket.activity;

import jp.prisalio.sakurapocket.fragment.base.AbstFragment;
import jp.prisalio.sakurapocket.fragment.server.RepositoryResourceDetailFragment;

/**
 * GetRepositoryResourceDetailActivityクラス
 * <p>
 * インテントの"path"で指定されたサーバーのファイル・フォルダの詳細画面(RepositoryResourceDetailFragment)を表示します。
 * パスの受け取りとパスコードの扱いはWebpubActivityと同じです。
 */
public class GetRepositoryResourceDetailActivity extends WebpubActivity {
	/* (非 Javadoc)
	 * @see jp.prisalio.sakurapocket.activity.WebpubActivity#newFragment(java.lang.String)
	 */
	@Override
	protected AbstFragment newFragment(String path) {
		return RepositoryResourceDetailFragment.newInstance(path);
	}
}
