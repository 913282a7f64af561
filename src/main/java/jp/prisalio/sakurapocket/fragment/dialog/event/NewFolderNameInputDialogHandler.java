/*
 * Supplies the result hooks for the new-folder name prompt. A valid name creates a directory in
 * the owning list fragment. An invalid one shows an error dialog whose inner handler reopens the
 * empty prompt, posted to a Handler so it runs after the error dialog's callback returns.
 */
package jp.prisalio.sakurapocket.fragment.dialog.event;

import android.os.Handler;

import jp.prisalio.sakurapocket.fragment.base.AbstResourceListFragment;
import jp.prisalio.sakurapocket.fragment.base.AbstTaskFragment;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import jp.prisalio.sakurapocket.fragment.dialog.event.base.AbstResourceNameInputDialogHandler;

public class NewFolderNameInputDialogHandler extends
                                                    AbstResourceNameInputDialogHandler {

    public NewFolderNameInputDialogHandler(AbstTaskFragment fragment) {
        // No starting name is passed, unlike the rename handler, which passes the resource's
        // current name.
        super(fragment, null);
    }

    @Override
    protected void onValidResult(String input) {
        ((AbstResourceListFragment) fragment).makeDirectory(input);
    }

    @Override
    protected void onInvalidResult(int errorCode) {
        // The error code goes to showErrorDialog together with the handler that reopens the
        // prompt.
        fragment.showErrorDialog(errorCode, new ReInputNewFolderNameHandler(),
                "invalid_name_dialog");
    }

    // -----------------------------------------------------------------
    // inner classes
    // -----------------------------------------------------------------
    class ReInputNewFolderNameHandler implements AbstDialogFragment.DialogListener<Void> {

        @Override
        public void onPositiveClick(Void result) {
            // 再入力のためもう一度ダイアログを表示する
            onClose();
        }

        /**
         * A negative answer on the error dialog does not reopen the prompt.
         */
        @Override
        public void onNegativeClick(Void result) {
        }

        @Override
        public void onCancel() {
            onClose();
        }

        private void onClose() {
            new Handler().post(new Runnable() {
                public void run() {
                    ((AbstResourceListFragment) fragment).showNewFolderNameInputDialog();
                }
            });
        }
    }
}
