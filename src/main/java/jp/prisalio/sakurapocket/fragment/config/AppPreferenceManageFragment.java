/*
 * Routes the integer event codes sent by the settings screens to the screen that each code opens,
 * and runs the passcode entry flow. onFragmentEvent is the single dispatcher: most codes call
 * startFragment with a new select or setting fragment, code 268435462 pops the back stack, and
 * codes it does not list go to the superclass. The passcode flow keeps state in the passcode and
 * passcodeConfirm fields across events. onPressPasscode opens the input screen, and each finished
 * entry comes back as an event to onInputPasscode, which either clears the stored passcode or
 * collects two entries and saves them when they match.
 */
package jp.prisalio.sakurapocket.fragment.config;

import android.content.Intent;
import android.os.Bundle;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.PasscodeInputFragment;
import jp.prisalio.sakurapocket.fragment.base.AbstFragment;
import jp.prisalio.sakurapocket.fragment.base.AbstManageFragment;
import jp.prisalio.sakurapocket.fragment.event.FragmentEvent;
import jp.prisalio.sakurapocket.pref.AppPreferences;

/**
 * アプリ設定の画面遷移を管理するフラグメント
 *
 *
 */
public class AppPreferenceManageFragment extends AbstManageFragment {
	/**
	 * Holds the first entry of a new passcode between the two input events; while no passcode is
	 * stored, null means the next entry counts as the first one.
	 */
	String passcode;
	/**
	 * Second entry, which must equal passcode for the new passcode to be saved.
	 */
	String passcodeConfirm;

	/**
	 * 初期のフラグメント作成
	 */
	@Override
	public AbstFragment createFirstFragment() {
		// The top settings screen is the first child this manager shows.
		return AppPreferenceFragment.newInstance();
	}

	public static AppPreferenceManageFragment newInstance () {
		AppPreferenceManageFragment fragment = new AppPreferenceManageFragment();
		Bundle b = new Bundle();
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public int getLayoutId() {
		return R.layout.view_fragment_manage;
	}

	@Override
	public boolean isDroppable() {
		return false;
	}

	/**
	 * Resetting both fields restarts the two-entry flow at its first entry.
	 */
	protected void initPasscode(){
		passcode = null;
		passcodeConfirm = null;
	}

	@Override
	public boolean onFragmentEvent(FragmentEvent event) {

		event.getSource();
		// consumed starts true, so each listed case needs only a break, and default clears it to
		// hand the event to the superclass.
		boolean consumed = true;
		int type = event.getEventType();
		Intent data = event.getEventData();

		switch(type){

	    // パスコード
		case 1073741825:
			onPressPasscode();
			break;
		// パスコード入力完了
		case 268435460:
			// The entered text comes back in the event's Intent under the "passcode" extra.
			onInputPasscode(data.getStringExtra("passcode"));
			break;
	    // パスコード入力キャンセル
		case 268435461:
			onCancelInputPasscode();
			break;

		// 機能拡張
		case 1342177281:
			onPressExtensionFunction();
			break;

		//削除情報
        case 1073741826:
               onPressInfoDeletion();
               break;

        //サーバーファイルのタップ
        case 1073741827:
        	onPressOnServerFileTap();
        	break;

        //端末ファイルのタップ
        case 1073741830:
        	onPressOnLocalFileTap();
        	break;

        //縦表示のレイアウト
        case 1073741828:
        	onPressPortraitLayout();
        	break;

        //横表示のレイアウト
        case 1073741829:
        	onPressLandscapeLayout();
        	break;

		//親フォルダ移動許可
        case 1073741831:
               onPressMoveUpperFolder();
               break;

        // パスコードロックの設定
        case 1073741832:
        	transitionPasscodeLock();
        	break;

        // サムネイルの使用設定
        case 1073741833:
        	transitionSettingThumbnail();
        	break;

        // サムネイルの詳細設定（有効/無効）
        case 1073741840:
        	transitionSettingLeaveThumbnail();
        	break;

        // サムネイルの詳細設定（自動削除）
        case 1073741841:
        	transitionSettingDeleteThumbnail();
        	break;

	    // 戻る
		case 268435462:
			// Child screens send this back code, for example from ExtensionFunctionFragment's back
			// menu item, to close the current child.
			popBackStack();
			break;

		default:
			consumed = false;
			break;
		}

		// For codes not listed above, the result of super.onFragmentEvent decides whether the
		// event counts as handled.
		return (!consumed) ? super.onFragmentEvent(event):consumed;
	}

	/**
	 * パスコードのイベント
	 */
	public void onPressPasscode() {
		initPasscode();

		// The field is loaded with the stored passcode; when none is stored the input screen opens
		// in mode 1, otherwise in mode 4.
		passcode = AppPreferences.getPasscode(context);
		if (passcode == null) {
			startFragment(PasscodeInputFragment.newInstance(1));
		}else{
			startFragment(PasscodeInputFragment.newInstance(4));
		}
	}

	/**
	 * パスコード入力完了イベント
	 */
	public void onInputPasscode(String passcode) {

		String nowPasscode = AppPreferences.getPasscode(context);

		// パスコード入力
		if(AppPreferences.isPasscodeInputNeeded(context) || nowPasscode!= null){//パスコード設定済の場合
			AppPreferences.setLocking(context, false);
			AppPreferences.setPasscode(context, null);
			popBackStack();
		}else{//パスコードを未設定の場合
			// First entry: keep it, close the finished input screen and open a second one in mode
			// 2 for confirmation.
			if(this.passcode == null){//１週目の入力の場合
				this.passcode = passcode;
				popBackStack();
				startFragment(PasscodeInputFragment.newInstance(2));
			}else{
				this.passcodeConfirm = passcode;
				// For example, entries "1234" then "1234" are saved as the passcode, while "1234"
				// then "1243" fail this check.
				if(this.passcode.equals(passcodeConfirm)){
					if (AppPreferences.getPasscode(context) == null) {
						AppPreferences.setPasscode(context, this.passcode);
					} else {
						AppPreferences.setPasscode(context, null);
					}
					popBackStack();
				}else{
					// After a mismatch both fields are reset, so the screen reopened in mode 16
					// starts a fresh first entry.
					initPasscode();
					popBackStack();
					if (AppPreferences.getPasscode(context) == null) {
						startFragment(PasscodeInputFragment.newInstance(16));
					}
				}
			}
		}
	}

	/**
	 * パスコードキャンセルイベント
	 */
	private void onCancelInputPasscode() {
		// Cancelling only closes the input screen, and the passcode fields keep their values until
		// the next onPressPasscode resets them.
		popBackStack();
	}

	/**
	 * 削除情報のイベント
	 */
	private void onPressInfoDeletion() {
		// Each select screen reads its current value through context when it is created, so the
		// checked option matches the stored setting.
		startFragment(SelectInfoDeletionFragment
				.newInstance(context));
	}

	/**
	 * 親フォルダ移動許可のイベント
	 */
	private void onPressMoveUpperFolder() {
		startFragment(SelectMoveUpperFolderFragment
				.newInstance(context));
	}


	/**
	 * 機能拡張のイベント
	 */
	private void onPressExtensionFunction() {
		startFragment(ExtensionFunctionFragment
				.newInstance());
	}


    private void onPressOnServerFileTap() {
    	startFragment(SelectOnServerFileTapFragment
				.newInstance(context));
	}


	private void onPressOnLocalFileTap() {
		startFragment(SelectOnLocalFileTapFragment.newInstance(context));
	}


    private void onPressPortraitLayout() {
    	startFragment(SelectPortraitLayoutFragment.newInstance(context));

    }


    private void onPressLandscapeLayout() {
    	startFragment(SelectLandscapeLayoutFragment.newInstance(context));
    }

    private void transitionPasscodeLock() {
        startFragment(SettingPasscodeLockFragment.newInstance());
    }

	private void transitionSettingThumbnail() {
		startFragment(SettingUseThumbnailFragment.newInstance());
	}

	private void transitionSettingLeaveThumbnail() {
		startFragment(SettingLeaveThumbnailFragment.newInstance());
	}

	private void transitionSettingDeleteThumbnail() {
		startFragment(SettingDeleteThumbnailFragment.newInstance());
	}
}
