/*
 * Builds a dialog from the auth-setting title, login-info message and auth-info layout, and
 * returns the user and password fields as a two-element String array.
 */
package jp.prisalio.sakurapocket.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;

public class ConfirmDialogFragment extends AbstDialogFragment<String[]> {

    public static ConfirmDialogFragment newInstance() {
        ConfirmDialogFragment newFragment = new ConfirmDialogFragment();
        newFragment.setArguments(R.string.auth_setting, R.string.input_login_info, R.layout.view_fragment_dialog_auth_info_input);
        return newFragment;
    }

    @Override
    protected void initView(View rootView, Bundle savedInstanceState, LayoutInflater inflater) {
    }

    @Override
    protected String[] getResult(boolean yesOrNo) {
        String[] result = new String[2];
        result[0] = null;
        result[1] = null;

        // A negative answer leaves both entries null; a positive one fills index 0 from the user
        // field and index 1 from the password field.
        if (yesOrNo) {
            result[0] = getStringFromEditText(R.id.user);
            result[1] = getStringFromEditText(R.id.password);
        }
        return result;
    }

}
