/*
 * Builds the two-option select screen for what tapping a file on the device does, with values 0
 * and 1 checked against the stored setting. It writes the chosen value with setOnLocalFileTap
 * before the base class sends the event.
 */
package jp.prisalio.sakurapocket.fragment.config;

import android.content.Context;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.data.PreferenceContent;
import jp.prisalio.sakurapocket.fragment.base.AbstSelectPreferenceFragment;
import jp.prisalio.sakurapocket.pref.AppPreferences;

/**
 * 端末ファイルのタップ選択画面のフラグメント
 *
 */
public class SelectOnLocalFileTapFragment extends AbstSelectPreferenceFragment {


	public static SelectOnLocalFileTapFragment newInstance(Context context) {

		SelectOnLocalFileTapFragment f = new SelectOnLocalFileTapFragment();

		PreferenceContent contents[] = new PreferenceContent[2];

		// A stored value other than 0 or 1 leaves neither option checked.
		int onServerFileTap = AppPreferences.getOnLocalFileTap(context);

		String browse = context
				.getString(R.string.browse);
		String openOnApp = context.getString(R.string.open_on_app);

		contents[0] = new PreferenceContent(browse,
				0, onServerFileTap == 0);
		contents[1] = new PreferenceContent(openOnApp,
				1, onServerFileTap == 1);

		f.setArguments(R.string.app_setting_tap_on_file_local, contents);

		return f;
	}

	@Override
	public void sendFragmentEvent(PreferenceContent content) {
		int value = content.getValue();
		// The setting is written first, so it is already stored when super.sendFragmentEvent sends
		// the selection on.
		AppPreferences.setOnLocalFileTap(context, value);

		super.sendFragmentEvent(content);
	}

}
