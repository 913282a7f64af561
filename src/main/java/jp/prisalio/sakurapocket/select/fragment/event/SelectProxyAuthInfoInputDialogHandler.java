/*
 * Handles the proxy login dialog. A confirmed proxy username and password are stored on the task
 * fragment and sent to listeners as a SELECT_SEND_PROXY_AUTH_INFO event with proxy_user and
 * proxy_password extras. The fragment is then told that input is finished. Declining or cancelling
 * reports the input as cancelled.
 */
package jp.prisalio.sakurapocket.select.fragment.event;

import android.content.Intent;

import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import jp.prisalio.sakurapocket.select.fragment.base.AbstSelectTaskFragment;

public class SelectProxyAuthInfoInputDialogHandler extends AbstSelectTaskFragmentHandler implements AbstDialogFragment.DialogListener<String[]> {

    public SelectProxyAuthInfoInputDialogHandler(AbstSelectTaskFragment fragment) {
        super(fragment);
    }

    @Override
    public void onPositiveClick(String[] user) {
        // Unlike the server login handler, this leaves the fragment path unchanged. user[0] and
        // user[1] must both exist.
        fragment.setProxyUser(user[0]);
        fragment.setProxyPassword(user[1]);

        Intent intent = new Intent();
        intent.putExtra("proxy_user", user[0]);
        intent.putExtra("proxy_password", user[1]);
        fragment.sendFragmentEvent(SelectFragmentEvent.SELECT_SEND_PROXY_AUTH_INFO, intent);
        fragment.onProxyAuthInfoInput();
    }

    @Override
    public void onNegativeClick(String[] user) {
        fragment.onProxyAuthInfoInputCancel();
    }

    @Override
    public void onCancel() {
        fragment.onProxyAuthInfoInputCancel();
    }

}
