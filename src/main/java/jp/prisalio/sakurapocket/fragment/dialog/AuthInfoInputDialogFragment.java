/*
 * Shows a login-info input dialog built from the auth-info layout and hands back the typed user
 * name and password as a two-element String array through the base dialog's result mechanism.
 */
package jp.prisalio.sakurapocket.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;

public class AuthInfoInputDialogFragment extends AbstDialogFragment<String[]> {

    public static AuthInfoInputDialogFragment newInstance() {
        AuthInfoInputDialogFragment newFragment = new AuthInfoInputDialogFragment();
        newFragment.setArguments(R.string.auth_setting, R.string.input_login_info, R.layout.view_fragment_dialog_auth_info_input);
        return newFragment;
    }

    @Override
    protected void initView(View rootView, Bundle savedInstanceState, LayoutInflater inflater) {
    }

    // position 0: user, position 1: password
    @Override
    protected String[] getResult(boolean yesOrNo) {
        String[] result = new String[2];
        result[0] = null;
        result[1] = null;

        // Only a positive answer reads the edit boxes; otherwise both slots stay null, so callers
        // always get a two-element array.
        if (yesOrNo) {
            result[0] = getStringFromEditText(R.id.user);
            result[1] = getStringFromEditText(R.id.password);
        }
        return result;
    }

}
