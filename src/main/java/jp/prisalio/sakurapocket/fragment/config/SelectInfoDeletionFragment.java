/*
 * Builds the two-option select screen for the info deletion setting and checks the option whose
 * value equals the stored setting. When an option is chosen, it saves that value and then passes
 * the selection on to the base class.
 */
package jp.prisalio.sakurapocket.fragment.config;

import android.content.Context;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.data.PreferenceContent;
import jp.prisalio.sakurapocket.fragment.base.AbstSelectPreferenceFragment;
import jp.prisalio.sakurapocket.pref.AppPreferences;

/**
 * 削除情報の選択画面のフラグメント
 *
 */
public class SelectInfoDeletionFragment extends AbstSelectPreferenceFragment {


	public static SelectInfoDeletionFragment newInstance(Context context) {
		SelectInfoDeletionFragment f = new SelectInfoDeletionFragment();

		PreferenceContent contents[] = new PreferenceContent[2];

		int infoDeletion = AppPreferences.getInfoDeletion(context);


		String unavailable = context
				.getString(R.string.unavailable);
		String available = context.getString(R.string.available);

		// The option values are 0 and 1, so a stored value outside these leaves both options
		// unchecked.
		contents[0] = new PreferenceContent(unavailable,
				0, infoDeletion == 0);
		contents[1] = new PreferenceContent(available,
				1, infoDeletion == 1);

		f.setArguments(R.string.app_setting_delete_information, contents);

		return f;
	}

	@Override
	public void sendFragmentEvent(PreferenceContent content) {
		int value = content.getValue();
		// The preference is written before super.sendFragmentEvent, so the new value is already
		// stored when the event leaves this screen.
		AppPreferences.setInfoDeletion(context, value);

		super.sendFragmentEvent(content);
	}
}
