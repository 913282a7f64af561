/*
 * Handles the result of the new-folder name dialog: a valid name is passed to the fragment's
 * makeDirectory, while an invalid one shows an error dialog, and closing that error dialog reopens
 * the name dialog so the user can enter another name.
 */
package jp.prisalio.sakurapocket.select.fragment.dialog.event;

import android.os.Handler;

import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import jp.prisalio.sakurapocket.select.fragment.base.AbstSelectResourceListFragment;
import jp.prisalio.sakurapocket.select.fragment.base.AbstSelectTaskFragment;
import jp.prisalio.sakurapocket.select.fragment.dialog.event.base.AbstSelectResourceNameInputDialogHandler;

/**
 * 新規フォルダ作成ダイアログイベントハンドラ
 */
public class SelectNewFolderNameInputDialogHandler extends AbstSelectResourceNameInputDialogHandler {


    /**
     * 新規フォルダ作成ダイアログイベントハンドラ
     * @param fragment ハンドラを持つフラグメント
     */
    public SelectNewFolderNameInputDialogHandler(AbstSelectTaskFragment fragment) {
        super(fragment, null);
    }

    /**
     * The fragment must be an AbstSelectResourceListFragment, since it is cast both here and in
     * the retry handler.
     */
    @Override
    protected void onValidResult(String name){//入力されたフォルダ名が正しい時
        ((AbstSelectResourceListFragment)fragment).makeDirectory(name);
    }

    @Override
    protected void onInvalidResult(int resultType){//フォルダ名が不正な時
        fragment.showErrorDialog(resultType, new ReInputNewFolderNameHandler(), "invalid_name_dialog");
    }


    /**
     * エラーダイアログの結果を処理する
     */
    class ReInputNewFolderNameHandler implements AbstDialogFragment.DialogListener<Void>{

        @Override
        public void onPositiveClick(Void resultId) {
            onClose();
        }

        @Override
        public void onNegativeClick(Void resultId) {

        }

        @Override
        public void onCancel() {
            onClose();
        }

        /**
         * エラーダイアログを閉じる際に処理を行う
         */
        private void onClose(){
            // Posting defers reopening the name dialog until the error dialog's callback has
            // returned, running on the looper of the thread that created the Handler.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    ((AbstSelectResourceListFragment)fragment).showNewFolderNameInputDialog();
                }
            });
        }

    }
}
