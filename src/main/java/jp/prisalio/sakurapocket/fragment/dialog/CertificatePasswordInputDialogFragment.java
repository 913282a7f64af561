/*
 * Asks for a certificate's password in a dialog and returns the typed text, or null on a negative
 * answer. It stores only the layout id in its arguments, sets the title itself and leaves the
 * message step empty.
 */
package jp.prisalio.sakurapocket.fragment.dialog;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;

public class CertificatePasswordInputDialogFragment extends AbstDialogFragment<String> {

    public static CertificatePasswordInputDialogFragment newInstance() {
        CertificatePasswordInputDialogFragment newFragment = new CertificatePasswordInputDialogFragment();
        Bundle args = new Bundle();
        // Only "view_id" is put in the bundle, so no "title_id" or "message_id" is supplied;
        // initTitle sets the title directly instead.
        args.putInt("view_id", R.layout.view_fragment_dialog_certificate_password_input);
        newFragment.setArguments(args);
        return newFragment;
    }


    @Override
    protected void initView(View rootView, Bundle savedInstanceState, LayoutInflater inflater) {
    }

    @Override
    protected String getResult(boolean yesOrNo) {
        if (yesOrNo) {
            return getStringFromEditText(R.id.password);
        }
        return null;
    }

    @Override
    protected void initTitle(AlertDialog.Builder builder, Bundle savedInstanceState) {
        builder.setTitle(R.string.input_password_of_certificate);
    }

    @Override
    protected void initMessage(AlertDialog.Builder builder, Bundle bundle) {
        // Do nothing!
    }

}
