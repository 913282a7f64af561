/*
 * Builds the two-option select screen for what tapping a server file does, either browse (0) or
 * download (1), and checks the option that matches the stored setting. It writes the chosen value
 * with setOnServerFileTap before the base class sends the event.
 */
package jp.prisalio.sakurapocket.fragment.config;

import android.content.Context;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.data.PreferenceContent;
import jp.prisalio.sakurapocket.fragment.base.AbstSelectPreferenceFragment;
import jp.prisalio.sakurapocket.pref.AppPreferences;

/**
 * サーバーのファイルのタップ選択画面のフラグメント
 *
 */
public class SelectOnServerFileTapFragment extends AbstSelectPreferenceFragment {


	public static SelectOnServerFileTapFragment newInstance(Context context) {

		SelectOnServerFileTapFragment f = new SelectOnServerFileTapFragment();

		PreferenceContent contents[] = new PreferenceContent[2];

		// A stored value other than 0 or 1 leaves neither option checked.
		int onServerFileTap = AppPreferences.getOnServerFileTap(context);

		String browse = context
				.getString(R.string.browse);
		String downlooad = context.getString(R.string.download);

		contents[0] = new PreferenceContent(browse,
				0, onServerFileTap == 0);
		contents[1] = new PreferenceContent(downlooad,
				1, onServerFileTap == 1);

		f.setArguments(R.string.app_setting_tap_on_file_server, contents);

		return f;
	}

	@Override
	public void sendFragmentEvent(PreferenceContent content) {
		int value = content.getValue();
		// The setting is written first, so it is already stored when super.sendFragmentEvent sends
		// the selection on.
		AppPreferences.setOnServerFileTap(context, value);

		super.sendFragmentEvent(content);
	}

}
