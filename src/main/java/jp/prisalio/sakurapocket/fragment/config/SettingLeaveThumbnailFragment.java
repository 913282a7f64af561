/*
 * Offers two choices, off and on, for using thumbnails, and checks the one matching the stored
 * preference. The chosen value is saved before the selection is passed on to the base class.
 */
package jp.prisalio.sakurapocket.fragment.config;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.data.PreferenceContent;
import jp.prisalio.sakurapocket.fragment.base.AbstSelectPreferenceFragment;
import jp.prisalio.sakurapocket.pref.AppPreferences;

/**
 * サムネイルの詳細設定（有効/無効）の選択画面のフラグメント
 *
 */
public class SettingLeaveThumbnailFragment extends AbstSelectPreferenceFragment {

	public static SettingLeaveThumbnailFragment newInstance() {
		SettingLeaveThumbnailFragment f = new SettingLeaveThumbnailFragment();
		// 選択肢は表示のたびに現在の設定値から作る
		f.setArguments(R.string.pref_thumbnail, new PreferenceContent[0]);
		return f;
	}

	@Override
	public void initView() {
		boolean useThumbnail = AppPreferences.isUseThumbnail(context);
		// Value 0 means off and 1 means on; exactly one entry is checked, depending on the stored
		// flag.
		contents = new PreferenceContent[] {
				new PreferenceContent(context.getString(R.string.unavailable), 0, !useThumbnail),
				new PreferenceContent(context.getString(R.string.available), 1, useThumbnail),
		};
		super.initView();
	}

	@Override
	public void sendFragmentEvent(PreferenceContent content) {
		// 選択された値を保存してから前の画面へ戻る
		AppPreferences.setUseThumbnail(context, content.getValue() == 1);
		super.sendFragmentEvent(content);
	}
}
