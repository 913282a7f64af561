/*
 * Shows the extension settings screen. Its one row shows whether moving to the parent folder is
 * allowed, and a tap on it sends the event that AppPreferenceManageFragment turns into the parent
 * folder select screen. initView runs on each resume, so the label is read again after the user
 * returns from that select screen. The back menu item sends the manager's back code instead of
 * finishing the activity.
 */
package jp.prisalio.sakurapocket.fragment.config;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.activity.AppConfigActivity;
import jp.prisalio.sakurapocket.fragment.base.AbstFragment;
import jp.prisalio.sakurapocket.pref.AppPreferences;
import jp.prisalio.sakurapocket.widget.layout.FragmentMenu;

/**
 * 拡張機能の設定画面フラグメント
 *
 */
public class ExtensionFunctionFragment extends AbstFragment {

	private static final int MIN_AUTH_LIMIT = 2;

	public static ExtensionFunctionFragment newInstance() {
		ExtensionFunctionFragment fragment = new ExtensionFunctionFragment();
		Bundle b = new Bundle();
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();
		initView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	// Viewの準備
	public void initView() {
		// フラグメントメニュー初期化
		setFragmentMenuTitle(R.string.extension_menu_title);

		TextView view = ((TextView) findViewById(R.id.move_upper_folder_content));

        try {
            int upperFolderAllow = AppPreferences.getCanMoveUpperFolder(context);
            // A stored value other than 0 or 1 leaves the label with whatever text the layout
            // gives it.
            if (upperFolderAllow == 0) {
                view.setText(R.string.setting_move_upper_folder_unavailable);
            } else if (upperFolderAllow == 1) {
                view.setText(R.string.setting_move_upper_folder_available);
            }
        } catch (Exception e) {}
		// 親フォルダ移動許可
		findViewById(R.id.move_upper_folder_row)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        sendFragmentEvent(1073741831);
					}
				});
	}

	/**
	 * フラグメントメニューの設定
	 */
	@Override
	public void initFragmentMenu() {
		super.initFragmentMenu();

		if (getActivity() instanceof AppConfigActivity) {
			// 戻る
			setMenuItem(R.id.action_go_parent, true, R.string.back);
		}
	}

	/**
	 * フラグメントメニューが選択されたときの処理
	 */
	@Override
	public boolean onFragmentMenuItemSelected(FragmentMenu fragmentMenu, View v) {

		requestFocus();
		getActivity();

		switch (v.getId()) {
		// 戻る
		case R.id.action_go_parent:
			// There is no break, so the case falls through to default, and the method returns
			// false even after it sends the back event.
			sendFragmentEvent(268435462);
		default:
			break;
		}
		return false;
	}

	@Override
	public int getLayoutId() {
		return R.layout.view_fragment_extension_function;
	}
}
