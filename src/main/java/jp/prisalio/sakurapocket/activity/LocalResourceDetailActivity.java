/*
 * Supplies LocalResourceDetailFragment through WebpubActivity's newFragment hook, so the
 * device-side detail screen reuses the superclass's path handling and passcode flow.
 */
package jp.prisalio.sakurapocket.activity;

import jp.prisalio.sakurapocket.fragment.base.AbstFragment;
import jp.prisalio.sakurapocket.fragment.local.LocalResourceDetailFragment;

/**
 * LocalResourceDetailActivityクラス
 * <p>
 * インテントの"path"で指定された端末のファイル・フォルダの詳細画面(LocalResourceDetailFragment)を表示します。
 * パスの受け取りとパスコードの扱いはWebpubActivityと同じです。
 */
public class LocalResourceDetailActivity extends WebpubActivity {
	/* (非 Javadoc)
	 * @see jp.prisalio.sakurapocket.activity.WebpubActivity#newFragment(java.lang.String)
	 */
	@Override
	protected AbstFragment newFragment(String path) {
		return LocalResourceDetailFragment.newInstance(path);
	}
}
