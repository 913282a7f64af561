/*
 * Plugs DeliveryPreferenceFragment into WebpubActivity's newFragment hook; the superclass keeps
 * reading the path from the intent and running the passcode flow.
 */
package jp.prisalio.sakurapocket.activity;

import jp.prisalio.sakurapocket.fragment.base.AbstFragment;
import jp.prisalio.sakurapocket.fragment.server.DeliveryPreferenceFragment;

/**
 * DeliveryFolderActivityクラス
 * <p>
 * インテントの"path"で指定された受け取りフォルダの設定画面(DeliveryPreferenceFragment)を表示します。
 * パスの受け取りとパスコードの扱いはWebpubActivityと同じです。
 */
public class DeliveryFolderActivity extends WebpubActivity {
	/* (非 Javadoc)
	 * @see jp.prisalio.sakurapocket.activity.WebpubActivity#newFragment(java.lang.String)
	 */
	@Override
	protected AbstFragment newFragment(String path) {
		return DeliveryPreferenceFragment.newInstance(path);
	}
}
