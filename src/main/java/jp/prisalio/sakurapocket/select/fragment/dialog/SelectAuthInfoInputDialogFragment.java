/*
 * Dialog that asks for login information: newInstance fills in its title, message and layout, and
 * getResult reports the user and password fields as a two-element array.
 */
package jp.prisalio.sakurapocket.select.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;

public class SelectAuthInfoInputDialogFragment extends AbstDialogFragment<String[]> {

    public static SelectAuthInfoInputDialogFragment newInstance(){
        SelectAuthInfoInputDialogFragment fragment = new SelectAuthInfoInputDialogFragment();
        fragment.setArguments(R.string.auth_setting, R.string.input_login_info, R.layout.view_fragment_dialog_auth_info_input);
        return fragment;
    }
    @Override
    protected void initView(View v, Bundle savedInstanceState, LayoutInflater inflater) {

    }

    @Override
    protected String[] getResult(boolean isPositive) {
        // Index 0 holds the user field and index 1 the password; both stay null unless the
        // positive button closed the dialog.
        String[] userInfo = new String[]{null, null};
        if(isPositive){

            userInfo[0] = getStringFromEditText(R.id.user);
            userInfo[1] = getStringFromEditText(R.id.password);
        }
        return userInfo;
    }
}
