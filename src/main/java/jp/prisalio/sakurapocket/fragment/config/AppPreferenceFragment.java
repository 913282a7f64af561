/*
 * Builds the top app settings screen, where each row's click listener sends an integer event code
 * through sendFragmentEvent, and AppPreferenceManageFragment.onFragmentEvent turns each code into
 * the matching select or setting screen. initView runs on every onResume, so the title, the
 * listeners and the version label are set again each time the screen comes back to the front. The
 * help row and the back menu item act only when the host activity is an AppConfigActivity. The
 * privacy row opens a browser view.
 */
package jp.prisalio.sakurapocket.fragment.config;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import jp.prisalio.sakurapocket.ProselfApp;
import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.activity.AppConfigActivity;
import jp.prisalio.sakurapocket.fragment.base.AbstFragment;
import jp.prisalio.sakurapocket.widget.layout.FragmentMenu;

/**
 * アプリ設定画面のフラグメント
 *
 */
public class AppPreferenceFragment extends AbstFragment {

	/**
	 * Arguments start as an empty Bundle because this screen takes no parameters.
	 */
	public static AppPreferenceFragment newInstance() {
		AppPreferenceFragment fragment = new AppPreferenceFragment();
		Bundle b = new Bundle();
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Running initView on each resume is harmless, because setOnClickListener replaces any
		// earlier listener rather than adding another one.
		initView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	// Viewの準備
	public void initView() {
		// フラグメントメニュー初期化
		setFragmentMenuTitle(R.string.config);

		// パスコードロック
		findViewById(R.id.passcode_lock_row)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        // The manager sends this code to transitionPasscodeLock, which opens the
                        // passcode lock setting screen.
                        sendFragmentEvent(1073741832);
					}
				});

		// 親フォルダ表示許可
		findViewById(R.id.setting_move_upper_folder_row)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        // The manager opens the parent folder permission select screen for this
                        // code, and ExtensionFunctionFragment sends the same code.
                        sendFragmentEvent(1073741831);
					}
				});

        // サムネイル表示
        findViewById(R.id.setting_thumbnail_row)
        .setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
                sendFragmentEvent(1073741833);
    		}
    	});

        // 情報削除・ファイルのタップ（サーバー/端末）・縦/横画面のレイアウト・拡張機能
        // (the codes AppPreferenceManageFragment.onFragmentEvent opens the select screens for)
        final int[][] selectRows = {
                { R.id.setting_info_deletion_row, 1073741826 },
                { R.id.setting_on_server_file_tap_row, 1073741827 },
                { R.id.setting_on_local_file_tap_row, 1073741830 },
                { R.id.setting_portrait_layout_row, 1073741828 },
                { R.id.setting_landscape_layout_row, 1073741829 },
                { R.id.setting_extension_function_row, 1342177281 } };
        // Each pair is {row view id, event code}, and the loop variable is final, so every
        // listener captures its own pair; for example, a tap on the info deletion row sends
        // 1073741826.
        for (final int[] row : selectRows) {
            findViewById(row[0]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendFragmentEvent(row[1]);
                }
            });
        }

        // 操作方法の表示
        findViewById(R.id.help_layout_row)
        .setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
                FragmentActivity activity = getActivity();
                // The tour starts only from an AppConfigActivity host, and in any other activity
                // the tap does nothing.
                if (activity instanceof AppConfigActivity) {
                    ((AppConfigActivity)activity).startTourActivity();
                }
            }
    	});

        // プライバシーポリシーの表示
        findViewById(R.id.privacy_policy_row)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/pocket/privacy.html"));
                        // Starting an activity from a non-activity Context requires
                        // FLAG_ACTIVITY_NEW_TASK, so the flag keeps the call valid whatever kind
                        // of Context the context field holds.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                });

        // バージョンの表示
        ((TextView)findViewById(R.id.version))
                .setText(ProselfApp.getVersionName());
    }

	/**
	 * フラグメントメニューの設定
	 */
	@Override
	public void initFragmentMenu() {
		super.initFragmentMenu();

		// The back item is shown only when this screen is hosted by AppConfigActivity.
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
		Activity activity = getActivity();

		switch (v.getId()) {
		// 戻る
		case R.id.action_go_parent:
			// Outside AppConfigActivity the case falls through to default and the method returns
			// false, so the selection is left unhandled.
			if (activity instanceof AppConfigActivity) {
				activity.finish();
				return true;
			}
		default:
			break;
		}
		return false;
	}

	@Override
	public int getLayoutId() {
		return R.layout.view_fragment_app_preference;
	}
}
