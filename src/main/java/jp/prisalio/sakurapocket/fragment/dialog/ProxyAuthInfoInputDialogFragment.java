/*
 * Asks for a proxy user name and password and returns them as a two-element array, using
 * proxy-specific title and message texts. While the fragment exists it is registered with
 * ProgressReceiver, so a broadcast carrying the dismiss action can close it from elsewhere.
 */
package jp.prisalio.sakurapocket.fragment.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import jp.prisalio.sakurapocket.receiver.ProgressReceiver;
import jp.prisalio.sakurapocket.receiver.event.BroadcastListener;

public class ProxyAuthInfoInputDialogFragment extends AbstDialogFragment<String[]> implements BroadcastListener {

    public static ProxyAuthInfoInputDialogFragment newInstance() {
        ProxyAuthInfoInputDialogFragment newFragment = new ProxyAuthInfoInputDialogFragment();
        newFragment.setArguments(R.string.proxy_authorization, R.string.input_proxy_authorization_info, R.layout.view_fragment_dialog_auth_info_input);
        return newFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here is matched by removal in onDestroy, so the receiver drops this
        // fragment once it is destroyed; both calls pass getActivity() as the context.
        ProgressReceiver.addBroadcastListener(getActivity(), this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ProgressReceiver.removeBroadcastListener(getActivity(), this);
    }

    @Override
    protected void initView(View rootView, Bundle savedInstanceState, LayoutInflater inflater) {
        setProxyStringToEditText(R.id.user);
    }

    @Override
    protected String[] getResult(boolean yesOrNo) {
        String[] result = new String[2];
        result[0] = null;
        result[1] = null;

        // Index 0 holds the user field and index 1 the password field; a negative answer leaves
        // both null.
        if (yesOrNo) {
            result[0] = getStringFromEditText(R.id.user);
            result[1] = getStringFromEditText(R.id.password);
        }
        return result;
    }

    @Override
    public void onBroadcast(Intent intent, String action) {
        // 他でダイアログを閉じる指示を受けた場合に、自身も閉じる。
        if (action.equals("dismiss_auth_info_input_dialog")) {
            dismiss();
        }
    }

}
