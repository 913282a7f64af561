/*
 * Offers two choices for the passcode lock, "unavailable" (0) and "available" (1), and checks the
 * one that matches whether a passcode is stored. When the tapped choice differs from the stored
 * state, the base class's plain selection handling is skipped and event 1073741825 is sent
 * instead.
 */
package jp.prisalio.sakurapocket.fragment.config;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.data.PreferenceContent;
import jp.prisalio.sakurapocket.fragment.base.AbstSelectPreferenceFragment;
import jp.prisalio.sakurapocket.pref.AppPreferences;

/**
 * パスコードロックの設定画面のフラグメント
 *
 */
public class SettingPasscodeLockFragment extends AbstSelectPreferenceFragment {

	public static SettingPasscodeLockFragment newInstance() {
		SettingPasscodeLockFragment f = new SettingPasscodeLockFragment();
		// 選択肢は表示のたびにパスコードの設定状態から作る
		f.setArguments(R.string.pref_passcode_lock, new PreferenceContent[0]);
		return f;
	}

	@Override
	public void initView() {
		// A passcode counts as set when getPasscode returns non-null.
		boolean enabled = AppPreferences.getPasscode(context) != null;
		contents = new PreferenceContent[] {
				new PreferenceContent(context.getString(R.string.unavailable), 0, !enabled),
				new PreferenceContent(context.getString(R.string.available), 1, enabled),
		};
		super.initView();
	}

	@Override
	public void sendFragmentEvent(PreferenceContent content) {
		boolean enabled = AppPreferences.getPasscode(context) != null;
		// For example, with a passcode set, picking 0 gives false != true, so the event is sent.
		// Picking the already-checked choice goes to super.
		if ((content.getValue() == 1) != enabled) {
			// パスコードの設定・解除（AppPreferenceManageFragmentがパスコード入力画面を開く）
			sendFragmentEvent(1073741825);
		} else {
			super.sendFragmentEvent(content);
		}
	}
}
