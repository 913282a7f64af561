/*
 * Takes the user name and password from a credentials dialog. It sends them as a SET_AUTH_INFO
 * fragment event, stores them on the fragment and in the app-wide store keyed by container id,
 * then lets the fragment continue. The negative button and dismissal both lead to
 * onAuthInfoInputCancel.
 */
package jp.prisalio.sakurapocket.fragment.event;

import android.content.Intent;
import android.os.Bundle;

import jp.prisalio.sakurapocket.ProselfApp;
import jp.prisalio.sakurapocket.fragment.base.AbstTaskFragment;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;

public class AuthInfoInputDialogHandler extends AbstTaskFragmentHandler implements AbstDialogFragment.DialogListener<String[]> {

    public AuthInfoInputDialogHandler(AbstTaskFragment fragment) {
        super(fragment);
    }

    /**
     * strings must hold the user at index 0 and the password at index 1; a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public void onPositiveClick(String[] strings) {
        Intent data = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("user_auth_info", strings[0]);
        bundle.putString("password_auth_info", strings[1]);
        data.putExtras(bundle);
        fragment.sendFragmentEvent(FragmentEvent.SET_AUTH_INFO, data);
        fragment.setUser(strings[0]);
        fragment.setPassword(strings[1]);
        ProselfApp app = (ProselfApp)fragment.getActivity().getApplication();
        app.setRepositoryUser(fragment.getParentContainerId(), strings[0]);
        app.setRepositoryPassword(fragment.getParentContainerId(), strings[1]);
        // Called last, so the credentials are already stored on both the fragment and the app when
        // it runs.
        fragment.onAuthInfoInput();
    }

    @Override
    public void onNegativeClick(String[] strings) {
        fragment.onAuthInfoInputCancel();
    }

    @Override
    public void onCancel() {
        fragment.onAuthInfoInputCancel();
    }
}
