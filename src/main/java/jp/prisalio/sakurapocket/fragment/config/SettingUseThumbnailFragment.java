/*
 * Lists two unchecked choices, one for the thumbnail setting and one for deleting thumbnails. Each
 * choice maps to its own event code, and the base class's selection handling is never called.
 */
package jp.prisalio.sakurapocket.fragment.config;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.data.PreferenceContent;
import jp.prisalio.sakurapocket.fragment.base.AbstSelectPreferenceFragment;

/**
 * サムネイル表示の設定画面のフラグメント
 * （有効/無効の設定と、サムネイルの削除へ進む）
 */
public class SettingUseThumbnailFragment extends AbstSelectPreferenceFragment {
	/** サムネイルの詳細設定（有効/無効） */
	private static final int VALUE_LEAVE_THUMBNAIL = 0;
	/** サムネイルの削除 */
	private static final int VALUE_DELETE_THUMBNAIL = 1;

	public static SettingUseThumbnailFragment newInstance() {
		SettingUseThumbnailFragment f = new SettingUseThumbnailFragment();
		f.setArguments(R.string.pref_thumbnail, new PreferenceContent[0]);
		return f;
	}

	@Override
	public void initView() {
		contents = new PreferenceContent[] {
				new PreferenceContent(context.getString(R.string.pref_thumbnail), VALUE_LEAVE_THUMBNAIL, false),
				new PreferenceContent(context.getString(R.string.setting_delete_thumbnail), VALUE_DELETE_THUMBNAIL, false),
		};
		super.initView();
	}

	@Override
	public void sendFragmentEvent(PreferenceContent content) {
		// Any value other than 0 falls to the delete event 1073741841.
		if (content.getValue() == VALUE_LEAVE_THUMBNAIL) {
			sendFragmentEvent(1073741840);
		} else {
			sendFragmentEvent(1073741841);
		}
	}
}
