/*
 * Builds the select screen for the parent folder permission, with two options valued 0 and 1, and
 * saves the chosen value with setCanMoveUpperFolder before it passes the event on. Unlike the
 * other select screens, it overrides initAdapter to use a comment-style list adapter and to add a
 * footer item after the options.
 */
package jp.prisalio.sakurapocket.fragment.config;

import android.content.Context;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.adapter.SelectPreferenceListCommentAdapter;
import jp.prisalio.sakurapocket.data.PreferenceContent;
import jp.prisalio.sakurapocket.data.RepositoryListItemFooter;
import jp.prisalio.sakurapocket.fragment.base.AbstSelectPreferenceFragment;
import jp.prisalio.sakurapocket.pref.AppPreferences;

/**
 * 親フォルダ移動許可の選択画面のフラグメント
 *
 */
public class SelectMoveUpperFolderFragment extends AbstSelectPreferenceFragment {


	public static SelectMoveUpperFolderFragment newInstance(Context context) {
		SelectMoveUpperFolderFragment f = new SelectMoveUpperFolderFragment();
		PreferenceContent contents[] = new PreferenceContent[2];
		int moveUpperFolderAllow = AppPreferences.getInfoDeletion(context);
		String unavailable = context
				.getString(R.string.setting_move_upper_folder_unavailable);
		String available = context
				.getString(R.string.setting_move_upper_folder_available);

		contents[0] = new PreferenceContent(unavailable,
				0, moveUpperFolderAllow == 0);
		contents[1] = new PreferenceContent(available,
				1, moveUpperFolderAllow == 1);

		// 選択状態は親フォルダ移動許可の設定値で決める
		if (AppPreferences.getCanMoveUpperFolder(context) == 0) {
			contents[0].setChecked(true);
			contents[1].setChecked(false);
		} else {
			contents[0].setChecked(false);
			contents[1].setChecked(true);
		}

		f.setArguments(R.string.setting_move_upper_folder, contents);
		return f;
	}

	@Override
	public void sendFragmentEvent(final PreferenceContent content) {
		final int value = content.getValue();
		AppPreferences.setCanMoveUpperFolder(context, value);
		super.sendFragmentEvent(content);
	}

    /**
     * アダプターの初期化
     */
    @Override
    protected void initAdapter() {
        releaseAdapter();

        adapter = new SelectPreferenceListCommentAdapter(context);

        // Options are added in array order, so the unavailable option is listed above the
        // available one, and the footer is added last.
        for (int index = 0, size = contents.length; index < size; ++index) {
            PreferenceContent entity = contents[index];
            adapter.addItem(entity);
        }
        adapter.addItem(new RepositoryListItemFooter());
        setListAdapter(adapter);
    }
}
