/*
 * Handles the password typed for a certificate file. A null password, or one that cannot open the
 * file as a key store, raises an error dialog, while a working one is handed to the preference
 * fragment. Closing that error dialog with its positive button or by cancelling reopens the
 * password prompt for another try; a negative answer to the prompt itself ends the flow.
 */
package jp.prisalio.sakurapocket.fragment.dialog.event;

import android.os.Handler;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import jp.prisalio.sakurapocket.fragment.server.RepositoryPreferenceFragment;
import jp.prisalio.sakurapocket.util.CertificateUtils;

public class CertificatePasswordInputDialogHandler implements AbstDialogFragment.DialogListener<String> {
    private final RepositoryPreferenceFragment fragment;
    private final String filePath;

    public CertificatePasswordInputDialogHandler(RepositoryPreferenceFragment fragment, String filePath) {
        this.fragment = fragment;
        this.filePath = filePath;
    }

    @Override
    public void onPositiveClick(String result) {

        if (result == null) {
            onInvalidResult(R.string.invalid_password);
        } else {
            // validate returns 0 on success or the string resource id of the error message, which
            // onInvalidResult passes on.
            int errorCode = validate(result);
            if (errorCode == 0) {
                onValidResult(result);
            } else {
                onInvalidResult(errorCode);
            }
        }
    }

    private int validate(String result) {
        String pw = result;
        // The password counts as correct only if CertificateUtils can build a key store from the
        // file with it.
        if (CertificateUtils.getKeyStore(filePath, pw) == null) {
            return R.string.import_failure;
        } else {
            return 0;
        }
    }

    protected void onValidResult(String result) {
        fragment.onInputPassword(result);
    }

    protected void onInvalidResult(int errorCode) {
        fragment.showErrorDialog(errorCode, new ReInputCertificatePasswordHandler(),
                "error_dialog");
    }


    @Override
    public void onNegativeClick(String result) {
        // Do nothing
    }

    @Override
    public void onCancel() {
        // Do nothing
    }

    class ReInputCertificatePasswordHandler implements AbstDialogFragment.DialogListener<Void> {

        @Override
        public void onPositiveClick(Void result) {
            // 再入力のためもう一度ダイアログを表示する
            onClose();
        }

        @Override
        public void onNegativeClick(Void result) {
        }

        @Override
        public void onCancel() {
            onClose();
        }

        private void onClose() {
            // Posting defers reopening the prompt to a later message on this thread's looper,
            // after the error dialog's callback returns, as the base dialog class asks for
            // FragmentManager use.
            new Handler().post(new Runnable() {
                public void run() {
                    fragment.showCertificatePasswordInputDialog();
                }
            });
        }
    }
}
