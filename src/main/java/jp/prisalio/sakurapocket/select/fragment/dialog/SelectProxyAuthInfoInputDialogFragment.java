/*
 * Proxy-authorization variant of the credential dialog: it reuses the same input layout with its
 * own title and message, prefills the user field through setProxyStringToEditText when the view is
 * built, and returns user and password as a two-element array.
 */
package jp.prisalio.sakurapocket.select.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;

public class SelectProxyAuthInfoInputDialogFragment extends AbstDialogFragment<String[]> {

    public static SelectProxyAuthInfoInputDialogFragment newInstance(){
        SelectProxyAuthInfoInputDialogFragment fragment =
                new SelectProxyAuthInfoInputDialogFragment();
        fragment.setArguments(R.string.proxy_authorization,
                R.string.input_proxy_authorization_info,
                R.layout.view_fragment_dialog_auth_info_input);
        return fragment;
    }

    @Override
    protected void initView(View v, Bundle savedInstanceState, LayoutInflater inflater) {
        setProxyStringToEditText(R.id.user);
    }

    @Override
    protected String[] getResult(boolean isPositive) {
        // Both slots stay null unless the positive button closed the dialog; index 0 is the user,
        // index 1 the password.
        String[] userInfo = new String[]{null, null};
        if(isPositive){

            userInfo[0] = getStringFromEditText(R.id.user);
            userInfo[1] = getStringFromEditText(R.id.password);
        }
        return userInfo;
    }

}
