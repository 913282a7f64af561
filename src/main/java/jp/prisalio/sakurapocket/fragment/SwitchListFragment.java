/*
 * Offers two choices, the device folders and the upload server list, as preference rows, and turns
 * the chosen row into a fragment event for the listener.
 */
package jp.prisalio.sakurapocket.fragment;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.data.PreferenceContent;
import jp.prisalio.sakurapocket.fragment.base.AbstSelectPreferenceFragment;
import jp.prisalio.sakurapocket.pref.AppPreferences;

/**
 * SwitchManageFragmentの最初の画面。端末のフォルダとアップロード先のサーバーのどちらを表示するかを選択します。
 */
public class SwitchListFragment extends AbstSelectPreferenceFragment {
	/** 端末のフォルダ */
	private static final int VALUE_LOCAL = 0;
	/** サーバー一覧 */
	private static final int VALUE_SERVER = 1;

	public static SwitchListFragment newInstance() {
		SwitchListFragment f = new SwitchListFragment();
		f.setArguments(R.string.select, new PreferenceContent[0]);
		return f;
	}

	@Override
	public void initView() {
		// The empty array set in newInstance is replaced here, before super.initView runs.
		contents = new PreferenceContent[] {
				new PreferenceContent(context.getString(R.string.local_storage), VALUE_LOCAL, false),
				new PreferenceContent(context.getString(R.string.server_list), VALUE_SERVER, false),
		};
		super.initView();
	}

	@Override
	public void sendFragmentEvent(PreferenceContent content) {
		// Any value other than VALUE_LOCAL takes the server branch. The local branch sends the
		// boot local path under the key "path".
		if (content.getValue() == VALUE_LOCAL) {
			// 端末のフォルダ一覧へ
			sendStrFragmentEvent(805306369, "path", AppPreferences.getBootLocalPath(context));
		} else {
			// アップロード先のサーバー一覧へ
			sendFragmentEvent(268435458);
		}
	}
}
